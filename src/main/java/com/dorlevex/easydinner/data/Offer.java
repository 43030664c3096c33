/*
 * Holds one offer's data: restaurant id, dates kept as strings, prices, rating, discount, link,
 * event date and a few optional fields that only setters fill. It implements Parcelable so an
 * offer can be passed between Android components. writeToParcel writes the fields in a fixed
 * sequence, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * sequence. The distance value lives only in memory and is not carried through a parcel.
 */
package com.dorlevex.easydinner.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class Offer implements Parcelable{

	private int id;
	private int restaurant_id;
	private String title;
	private String imgurl;
	private String submitDate;
	private String fromDate;
	private String toDate;
	private String text;
	private String cuisine;
	/**
	 * tipoOfferta, offertaSpeciale, validDays and validMoment are not set by the 15-argument
	 * constructor; they stay null until their setters run, yet they are still written to and read
	 * from the parcel.
	 */
	private String tipoOfferta;
	private String offertaSpeciale;
	private float price;
	private float oldprice;
	private float rating;
	private int sconto;
	
	
	private String link;
	
	private String eventDate;
	private String validDays;
	private String validMoment;
	
	/**
	 * Distance is not part of writeToParcel, so an Offer rebuilt from a Parcel has a null distance
	 * until setDistance is called.
	 */
	private BigDecimal bddistance;
	

	
	/**
	 * Argument order differs from field order: text comes before title, and sconto follows
	 * cuisine; since neighbouring String arguments share a type, swapping two of them still
	 * compiles.
	 */
	public Offer(int id, int restaurant_id, String submitDate, String fromDate,
			String toDate, String text, String title, String imgurl, float price, float oldprice, float rating, String cuisine, int sconto, String link, String eventDate) {
		this.id = id;
		this.restaurant_id = restaurant_id;
		this.submitDate = submitDate;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.text = text;
		this.title = title;
		this.imgurl = imgurl;
		this.price = price;
		this.oldprice = oldprice;
		this.sconto = sconto;
		this.cuisine = cuisine;
		this.rating = rating;
		this.link = link;
		this.eventDate= eventDate;
	}



	public String getValidMoment() {
		return validMoment;
	}



	public void setValidMoment(String validMoment) {
		this.validMoment = validMoment;
	}



	public String getValidDays() {
		return validDays;
	}



	public void setValidDays(String validDays) {
		this.validDays = validDays;
	}



	//Creating Offer from Parcel; the read order matches writeToParcel
	public Offer(Parcel parcel) {
		// Adding a field means adding it at the same position here and in writeToParcel; a
		// mismatch shifts every later read and corrupts the rest of the object.
		id =parcel.readInt();
		restaurant_id =parcel.readInt();
		submitDate =parcel.readString(); 
		fromDate =parcel.readString();
		toDate = parcel.readString(); 
		text =parcel.readString(); 
		title =parcel.readString(); 
		imgurl =parcel.readString();
		price =parcel.readFloat();
		oldprice =parcel.readFloat();
		sconto =parcel.readInt();
		cuisine =parcel.readString();
		rating =parcel.readFloat();
		link =parcel.readString();
		tipoOfferta= parcel.readString();
		validDays= parcel.readString();
		validMoment= parcel.readString();
		offertaSpeciale= parcel.readString();
		eventDate=  parcel.readString();
	}

	/**
	 * Leaves every field at its default (0, 0f or null), for callers that fill the offer through
	 * setters.
	 */
	public Offer() {
		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRestaurant_id() {
		return restaurant_id;
	}

	public void setRestaurant_id(int restaurant_id) {
		this.restaurant_id = restaurant_id;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(restaurant_id);
		dest.writeString(submitDate);
		dest.writeString(fromDate);
		dest.writeString(toDate);
		dest.writeString(text);
		dest.writeString(title);
		dest.writeString(imgurl);
		dest.writeFloat(price);
		dest.writeFloat(oldprice);
		dest.writeInt(sconto);
		dest.writeString(cuisine);
		dest.writeFloat(rating);
		dest.writeString(link);
		dest.writeString(tipoOfferta);
		dest.writeString(validDays);
		dest.writeString(validMoment);
		dest.writeString(offertaSpeciale);
		dest.writeString(eventDate);
	}
	
	/**
	 * Android looks up this static field by the name CREATOR when unparceling; newArray lets it
	 * build typed Offer arrays.
	 */
	public static final Creator CREATOR = new Creator() {
		public Offer createFromParcel(Parcel in) {
			return new Offer(in);
		}

		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getCuisine() {
		return cuisine;
	}

	public void setCuisine(String cuisine) {
		this.cuisine = cuisine;
	}

	public int getSconto() {
		return sconto;
	}

	public float getRating() {
		return rating;
	}

	
	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getOldPrice() {
		return oldprice;
	}

	public void setOldPrice(float oldprice) {
		this.oldprice = oldprice;
	}

	
	
	
	public void setSconto(int sconto) {
		this.sconto = sconto;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	/**
	 * Distance is kept as a BigDecimal, unlike the float prices and rating.
	 */
	public void setDistance(BigDecimal bddistance) {
		this.bddistance = bddistance;
		
	}
	
	public BigDecimal getDistance() {
		return this.bddistance;
		
	}
	
	
	public void setTipoOfferta(String tipoOfferta) {
		this.tipoOfferta = tipoOfferta;
	}



	public String getTipoOfferta() {
		return tipoOfferta;
	}



	public void setOffertaSpeciale(String offertaSpeciale) {
		this.offertaSpeciale = offertaSpeciale;
	}



	public String getOffertaSpeciale() {
		return offertaSpeciale;
	}

	public String getEventDate() {
		return eventDate;
	}



	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}

}
