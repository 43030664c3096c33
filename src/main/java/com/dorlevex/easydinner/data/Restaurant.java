/*
 * Plain data holder for one restaurant, filled by a constructor or by setters and passed between
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the sixteen
 * fields in the same order, and CREATOR lets Android rebuild single instances and arrays from a
 * Parcel.
 */
package com.dorlevex.easydinner.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Restaurant passed between Android components as a Parcelable; the update service puts single
 * ones and lists of them in Bundles. chiusura, gallery and services are arrays flattened by
 * Utility.convertArrayToString.
 */
public class Restaurant implements Parcelable {
	private int id;
	private String name;
	private String address;
	private String city;
	private double latitude;
	private double longitude;
	private String imgurl;
	private String mail;
	private String url;
	private String telephone;
	private String text;
	private String type;
	/**
	 * Each of these three fields is split back into its elements with
	 * Utility.convertStringToArray.
	 */
	private String chiusura;
	private String gallery;
	private String services;
	private String unlockCode;

	/**
	 * Empty instance meant to be filled through setters; every field starts as null or zero.
	 */
	public Restaurant() {
	}

	/**
	 * Leaves type, chiusura, gallery, services and unlockCode null until their setters run.
	 */
	public Restaurant(int id, String name, String address, String city, double latitude,
			double longitude, String imgurl, String mail, String url, String telephone, String text) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.city = city;
		this.latitude = latitude;
		this.longitude = longitude;
		this.imgurl = imgurl;
		this.mail = mail;
		this.url = url;
		this.telephone = telephone;
		this.text = text;
	}

	// The read order matches writeToParcel
	public Restaurant(Parcel parcel) {
		// A string written as null reads back as null, so optional fields survive the round trip.
		id = parcel.readInt();
		name = parcel.readString();
		address = parcel.readString();
		city = parcel.readString();
		latitude = parcel.readDouble();
		longitude = parcel.readDouble();
		imgurl = parcel.readString();
		mail = parcel.readString();
		url = parcel.readString();
		telephone = parcel.readString();
		text = parcel.readString();
		type = parcel.readString();
		chiusura = parcel.readString();
		gallery = parcel.readString();
		services = parcel.readString();
		unlockCode = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(city);
		// Doubles are written whole, so the coordinates come back unrounded.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(imgurl);
		dest.writeString(mail);
		dest.writeString(url);
		dest.writeString(telephone);
		dest.writeString(text);
		dest.writeString(type);
		dest.writeString(chiusura);
		dest.writeString(gallery);
		dest.writeString(services);
		dest.writeString(unlockCode);
	}

	@Override
	public int describeContents() {
		// 0: no file descriptors are written.
		return 0;
	}

	/**
	 * Android looks up this public static field by the name CREATOR to rebuild a Restaurant, or an
	 * array of them, from a Parcel.
	 */
	public static final Creator<Restaurant> CREATOR = new Creator<Restaurant>() {
		public Restaurant createFromParcel(Parcel in) {
			return new Restaurant(in);
		}

		public Restaurant[] newArray(int size) {
			// Returns a null-filled array of the requested size, used when reading typed arrays.
			return new Restaurant[size];
		}
	};

	public int getId() {
		return id;
	}

	/**
	 * Setters store the value as given, with no checks, so null strings pass through to the
	 * Parcel.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getChiusura() {
		return chiusura;
	}

	public void setChiusura(String chiusura) {
		this.chiusura = chiusura;
	}

	public String getGallery() {
		return gallery;
	}

	public void setGallery(String gallery) {
		this.gallery = gallery;
	}

	public String getServices() {
		return services;
	}

	public void setServices(String services) {
		this.services = services;
	}

	public String getUnlockCode() {
		return unlockCode;
	}

	public void setUnlockCode(String unlockCode) {
		this.unlockCode = unlockCode;
	}
}
