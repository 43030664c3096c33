/*
 * Turns XML streams into Restaurant and Offer objects with a pull parser, through three entry
 * points: one restaurant detail, a list of restaurants, or a list of offers. Each entry point
 * opens a parser on the stream, steps to the root element, and hands each child start tag to a
 * reader chosen by tag name, while unknown tags are passed over by skip. Every field reader checks
 * its opening tag, reads the body through a shared text or number helper, and checks its closing
 * tag, so control returns with the parser on that end tag. The detail parser lets parse errors
 * reach the caller, while the two list parsers log them and return what was read so far; all three
 * close the stream.
 */
package com.dorlevex.easydinner;

import android.util.Xml;

import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.data.Restaurant;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LastDinnerXmlParser {

	private static final String TAG = LastDinnerXmlParser.class.getName();
	// We don't use namespaces
	private static final String ns = null;

	/**
	 * Called with one restaurant detail document whose root is "root". Parse and I/O errors reach
	 * the caller, but the stream is closed in every case, including when parser setup fails, so
	 * the caller must not reuse it afterwards.
	 */
	public Restaurant parse(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the stream itself.
			parser.setInput(in, null);
			// Moves past the prolog and whitespace to the first start tag, which
			// readRestaurantDetail then requires to be named "root".
			parser.nextTag();
			return readRestaurantDetail(parser);
		} finally {
			in.close();
		}
	}

	/**
	 * Detail responses are read for image URL, id, phone, mail and site only. Any other child is
	 * skipped, so fields not listed here stay unset.
	 */
	private Restaurant readRestaurantDetail(XmlPullParser parser) throws XmlPullParserException, IOException {
		Restaurant resto = new Restaurant();
		parser.require(XmlPullParser.START_TAG, ns, "root");
		// Each reader called below consumes its element through its own end tag, so the first
		// END_TAG seen here is the closing root tag and ends the loop.
		while (parser.next() != XmlPullParser.END_TAG) {
			// Text, whitespace and other events between children are ignored.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("r_imgurl")) {
				resto.setImgurl(readRestaurantImgUrl(parser));
			} else if (name.equals("r_id")) {
				resto.setId(readRestaurantId(parser));
			} else if (name.equals("r_phone")) {
				resto.setTelephone(readRestaurantTelephone(parser));
			} else if (name.equals("r_mail")) {
				resto.setMail(readRestaurantMail(parser));
			} else if (name.equals("r_link")) {
				resto.setUrl(readRestaurantUrl(parser));
			} else {
				skip(parser);
			}
		}
		return resto;
	}

	/**
	 * Called with the parser on a "risto" start tag and returns with it on the matching end tag. A
	 * repeated child tag calls its setter again with the later value, and an absent one leaves
	 * that field as the constructor set it.
	 */
	private Restaurant readRestaurant(XmlPullParser parser) throws XmlPullParserException, IOException {
		Restaurant resto = new Restaurant();
		parser.require(XmlPullParser.START_TAG, ns, "risto");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("r_title")) {
				resto.setName(readRestaurantName(parser));
			} else if (name.equals("r_id")) {
				resto.setId(readRestaurantId(parser));
			} else if (name.equals("r_address")) {
				resto.setAddress(readRestaurantAddress(parser));
			} else if (name.equals("r_lat")) {
				resto.setLatitude(readRestaurantLat(parser));
			} else if (name.equals("r_lon")) {
				resto.setLongitude(readRestaurantLon(parser));
			} else if (name.equals("r_provincia")) {
				resto.setCity(readRestaurantCity(parser));
			} else if (name.equals("r_imgurl")) {
				resto.setImgurl(readRestaurantImgUrl(parser));
			} else if (name.equals("r_phone")) {
				resto.setTelephone(readRestaurantTelephone(parser));
			} else if (name.equals("r_text")) {
				resto.setText(readRestaurantText(parser));
			} else {
				skip(parser);
			}
		}
		return resto;
	}

	/**
	 * Like every field reader here, requires the named start tag, reads the body, then requires
	 * the matching end tag; a mismatch in either check throws XmlPullParserException.
	 */
	private String readRestaurantTelephone(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "r_phone");
		String tel = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_phone");
		return tel;
	}

	private String readRestaurantUrl(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "r_link");
		String url = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_link");
		return url;
	}

	private String readRestaurantMail(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "r_mail");
		String mail = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_mail");
		return mail;
	}

	private String readRestaurantImgUrl(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "r_imgurl");
		String imgurl = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_imgurl");
		return imgurl;
	}

	private String readRestaurantCity(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "r_provincia");
		String city = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_provincia");
		return city;
	}

	/**
	 * Coordinates go through readDouble, so an empty or unparsable value yields 0.0 rather than an
	 * error.
	 */
	private double readRestaurantLon(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "r_lon");
		double lon = readDouble(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_lon");
		return lon;

	}

	private double readRestaurantLat(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "r_lat");
		double lat = readDouble(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_lat");
		return lat;
	}

	private String readRestaurantAddress(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "r_address");
		String address = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_address");
		return address;
	}

	private String readRestaurantText(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "r_text");
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_text");
		return text;
	}

	/**
	 * A missing or non-numeric id comes back as 0, so callers cannot tell it apart from a real id
	 * of 0.
	 */
	private int readRestaurantId(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "r_id");
		int id = readInt(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_id");
		return id;
	}

	/**
	 * Expects the parser on a start tag. If the next event is text it is parsed and nextTag moves
	 * to the closing tag; for an empty element such as <r_id/>, next() already lands on the end
	 * tag, so 0 is returned without moving further. Either way the caller's END_TAG check then
	 * passes.
	 */
	private int readInt(XmlPullParser parser) throws NumberFormatException, XmlPullParserException,
			IOException {
		int result = 0;
		if (parser.next() == XmlPullParser.TEXT) {
			try {
				// A parse failure such as "12a" is logged and leaves result at 0; the parser still
				// advances past the text.
				result = Integer.parseInt(parser.getText());
			} catch (Exception e) {
				e.printStackTrace();
			}
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Same flow as readInt, used for prices and ratings; bad or empty text gives 0.0f.
	 */
	private float readFloat(XmlPullParser parser) throws NumberFormatException, XmlPullParserException,
			IOException {
		float result = 0;
		if (parser.next() == XmlPullParser.TEXT) {
			try {
				result = Float.parseFloat(parser.getText());
			} catch (Exception e) {
				e.printStackTrace();
			}
			parser.nextTag();
		}
		return result;
	}

	private String readRestaurantName(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "r_title");
		String name = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "r_title");
		return name;
	}

	private String readMName(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "rm_name");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "rm_name");
		return title;
	}

	private String readMPrice(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "rm_price");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "rm_price");
		return title;
	}

	private String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "rmi_name");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "rmi_name");
		return title;
	}

	private String readPrice(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "rmi_price");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "rmi_price");
		return title;
	}

	/**
	 * Returns "" for an empty element, otherwise the element text. If the text is followed by a
	 * child element instead of the closing tag, nextTag stops on that child and the caller's
	 * END_TAG check throws.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			try {
				// The parser already resolves character references. So this literal text only
				// appears when the source escaped the ampersand, e.g. "&amp;#39;" arrives as
				// "&#39;" and becomes "'".
				result = parser.getText().replaceAll("&#39;", "'");
			} catch (Exception e) {
				e.printStackTrace();
			}
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Same flow as readInt with Double.parseDouble: "45.07" gives 45.07, while empty or bad text
	 * gives 0.0.
	 */
	private double readDouble(XmlPullParser parser) throws IOException, XmlPullParserException {
		double result = 0;
		if (parser.next() == XmlPullParser.TEXT) {
			try {
				result = Double.parseDouble(parser.getText());
			} catch (Exception e) {
				e.printStackTrace();
			}
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Consumes the current element and everything inside it, leaving the parser on its end tag so
	 * the caller's loop continues with the next sibling. Must be called on a start tag.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Worked example: on <a><b/>x</a>, START b raises depth to 2, END b drops it to 1, the
		// text is ignored, END a drops it to 0 and the loop stops.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Called on an "offer" start tag. Dates stay as raw strings, ids and the discount are ints
	 * read through readInt, and prices and rating are floats read through readFloat; o_price_list
	 * is stored as the old price.
	 */
	private Offer readOffer(XmlPullParser parser) throws XmlPullParserException, IOException {
		Offer offer = new Offer();
		parser.require(XmlPullParser.START_TAG, ns, "offer");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("o_id")) {
				offer.setId(readOfferId(parser));
			} else if (name.equals("o_idristo")) {
				offer.setRestaurant_id(readOfferRestaurantId(parser));
			} else if (name.equals("o_submitdate")) {
				offer.setSubmitDate(readOfferSubmitDate(parser));
			} else if (name.equals("o_todate")) {
				offer.setToDate(readOfferToDate(parser));
			} else if (name.equals("o_fromdate")) {
				offer.setFromDate(readOfferFromDate(parser));
			} else if (name.equals("o_text")) {
				offer.setText(readOfferText(parser));
			} else if (name.equals("o_title")) {
				offer.setTitle(readOfferTitleText(parser));
			} else if (name.equals("o_imgurl")) {
				offer.setImgurl(readOfferImgUrl(parser));
			} else if (name.equals("o_price")) {
				offer.setPrice(readOfferPrice(parser));
			} else if (name.equals("o_price_list")) {
				offer.setOldPrice(readOfferOldPrice(parser));
			} else if (name.equals("o_cuisine")) {
				offer.setCuisine(readOfferCuisine(parser));
			} else if (name.equals("o_sconto")) {
				offer.setSconto(readOfferSconto(parser));
			} else if (name.equals("o_rating")) {
				offer.setRating(readOfferRating(parser));
			} else if (name.equals("o_link")) {
				offer.setLink(readOfferLink(parser));
			} else {
				skip(parser);
			}
		}
		return offer;
	}

	private float readOfferRating(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_rating");
		float rating = readFloat(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_rating");
		return rating;
	}

	private int readOfferSconto(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_sconto");
		int sconto = readInt(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_sconto");
		return sconto;
	}

	private String readOfferCuisine(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_cuisine");
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_cuisine");
		return text;
	}

	private String readOfferLink(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_link");
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_link");
		return text;
	}

	private String readOfferText(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_text");
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_text");
		return text;
	}

	private String readOfferToDate(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_todate");
		String toDate = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_todate");
		return toDate;
	}

	private String readOfferFromDate(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_fromdate");
		String fromDate = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_fromdate");
		return fromDate;
	}

	private String readOfferSubmitDate(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_submitdate");
		String submitDate = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_submitdate");
		return submitDate;
	}

	private int readOfferRestaurantId(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_idristo");
		int restid = readInt(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_idristo");
		return restid;
	}

	private int readOfferId(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_id");
		int id = readInt(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_id");
		return id;
	}

	private String readOfferImgUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "o_imgurl");
		String imgurl = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_imgurl");
		return imgurl;
	}

	private String readOfferTitleText(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_title");
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_title");
		return text;
	}

	private float readOfferPrice(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_price");
		float flo = readFloat(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_price");
		return flo;
	}

	private float readOfferOldPrice(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "o_price_list");
		float flo = readFloat(parser);
		parser.require(XmlPullParser.END_TAG, ns, "o_price_list");
		return flo;
	}

	/**
	 * Collects every "risto" child of the root in document order and skips other children. Parse
	 * or read errors are only logged, so the returned list holds the entries completed before the
	 * failure, possibly none; an entry being read when the error hits is not added. An IOException
	 * reaches the caller only from closing the stream.
	 */
	public ArrayList<Restaurant> parseRestaurantList(InputStream stream) throws IOException {
		ArrayList<Restaurant> restaurantList = new ArrayList<Restaurant>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			parser.nextTag();
			// A document whose first element is not "root" throws here and is caught below, giving
			// an empty list.
			parser.require(XmlPullParser.START_TAG, ns, "root");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("risto")) {
					restaurantList.add(readRestaurant(parser));
				} else {
					skip(parser);
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			stream.close();
		}
		return restaurantList;
	}

	/**
	 * Same structure and error handling as parseRestaurantList, but collects "offer" children
	 * through readOffer.
	 */
	public ArrayList<Offer> parseOffersList(InputStream stream) throws IOException {
		ArrayList<Offer> offersList = new ArrayList<Offer>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, ns, "root");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("offer")) {
					offersList.add(readOffer(parser));
				} else {
					skip(parser);
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			stream.close();
		}
		return offersList;
	}

}
