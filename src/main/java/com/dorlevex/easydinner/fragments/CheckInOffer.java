/*
 * Shows a restaurant offer in a dialog and, when an unlock code is supplied, asks the user to type
 * it in. newInstance packs the values into the arguments Bundle. onCreateDialog copies them into
 * fields, sends an analytics event, builds the view and points the button at onCheckOffer.
 * onCheckOffer depends on the fields and views that onCreateDialog set up. A matching code swaps
 * the code area for the special-offer text; a wrong code, or no code at all, cancels the dialog.
 */
package com.dorlevex.easydinner.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlevex.easydinner.Constants;
import com.dorlevex.easydinner.EasyDinnerApplication;
import com.dorlevex.easydinner.R;

public class CheckInOffer extends DialogFragment {
	/**
	 * The view holding the code entry area; onCheckOffer detaches it and reassigns this field to
	 * the inflated replacement.
	 */
	private View code_layout;
	private static final String TAG = CheckInOffer.class.getSimpleName();
	private TextView textForRestaurant1;
	private TextView textForRestaurant2;
	private EditText insertCodeEd;
	/**
	 * The expected unlock code; an empty string means no code is asked for and the button only
	 * closes the dialog.
	 */
	private String code;
	private Tracker tracker;
	private String restaurantId;
	private String offerId;
	private Bundle savedBundle;
	private String specialOffer;
	
	/**
	 * The ids are stored as decimal strings, so restaurantId 42 becomes "42" and is pasted as-is
	 * into the analytics labels.
	 */
	public static CheckInOffer newInstance(String restaurant, int restaurantId, int offerId, String offer, String code, String special_offer) {
		CheckInOffer frag = new CheckInOffer();
		Bundle args = new Bundle();
		args.putString("restaurant", restaurant);
		args.putString("restaurant_id", Integer.toString(restaurantId));
		args.putString("offer_id", Integer.toString(offerId));
		args.putString("offer", offer);
		args.putString("code", code);
		args.putString("special_offer", special_offer );
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These fields are read later by onCheckOffer, which runs from the button click after the
		// dialog exists.
		savedBundle = savedInstanceState;
		String restaurantName = getArguments().getString("restaurant");
		String offerName = getArguments().getString("offer");
		code = getArguments().getString("code");
		restaurantId = getArguments().getString( "restaurant_id");
		offerId = getArguments().getString("offer_id");
		specialOffer  = getArguments().getString("special_offer");
		
		tracker = ((EasyDinnerApplication) getActivity().getApplication())
				.getTracker(EasyDinnerApplication.TrackerName.APP_TRACKER);
		// The label joins the ids and offer name with spaces: restaurant "42", offer "7" and offer
		// "Pizza" give "42 7 Pizza"; the match and mismatch events use the same format.
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(Constants.GA_CATEGORY)
				.setAction(Constants.GA_EVENT_REQUESTGIFTUNLOCK)
				.setLabel(restaurantId
						+ " "
						+ offerId
						+ " "
						+ getArguments().getString("offer"))
				.build());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		View view = getActivity().getLayoutInflater().inflate( R.layout.showofferdialog, null);
		
		TextView restaurantTv = (TextView) view.findViewById(R.id.ristorante);
		TextView offerTv = (TextView) view.findViewById(R.id.offerta);
		Button checkbutton = (Button) view.findViewById(R.id.checkbutton);
		
		restaurantTv.setText(restaurantName);
		offerTv.setText(offerName);
		
		textForRestaurant1 = (TextView) view.findViewById(R.id.restaurantactionstxt1);
		textForRestaurant2 = (TextView) view.findViewById(R.id.restaurantactionstxt2);
		code_layout = view.findViewById( R.id.code_layout);
		
		// insertCodeEd is looked up only inside this branch; onCheckOffer reads it only under the
		// same non-empty check.
		if ( !code.isEmpty()) {
			insertCodeEd = (EditText) view.findViewById(R.id.insert_code);
			insertCodeEd.setVisibility( EditText.VISIBLE);
			textForRestaurant1.setText( getResources().getText(R.string.checktextcode));
			textForRestaurant2.setVisibility( TextView.VISIBLE);
		}

		Log.d(TAG, "Code " + code);
		// Set the layout for the dialog
		builder.setView(view);

		// The button is part of the custom view, not a builder button, so a click does not dismiss
		// the dialog by itself; onCheckOffer decides whether it stays open.
		checkbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCheckOffer(v);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	public void onCheckOffer(View view) {
		if (!code.isEmpty()) {
			// Exact, case-sensitive comparison of the typed text against the code argument.
			if (insertCodeEd.getText().toString().equals(code)) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(Constants.GA_CATEGORY)
						.setAction(Constants.GA_EVENT_GIFTUNLOCKOK)
						.setLabel(restaurantId
								+ " "
								+ offerId
								+ " "
								+ getArguments().getString("offer"))
						.build());

				Log.d(TAG, "Codice sbloccato");
				textForRestaurant1.setText(getResources().getText(
						R.string.unlocked_offer_text));
				textForRestaurant2.setVisibility( TextView.GONE);

				// Get the root layout for the code_layout
				ViewGroup parent = (ViewGroup) code_layout.getParent();
				// The index is taken before removal so the replacement goes back into the same
				// slot among its siblings.
				int index = parent.indexOfChild(code_layout);

				// Remove the old layout from the parent
				parent.removeView( code_layout);

				// Inflate the new layout and set it to the code_layout
				code_layout = getActivity().getLayoutInflater().inflate(R.layout.special_offer, parent, false);
				TextView special_offer_textTv = (TextView) code_layout.findViewById(R.id.special_offer_text);
				special_offer_textTv.setText(specialOffer);

				// Add the code_layout to the parent
				parent.addView(code_layout, index);

			} else {
				Log.d(TAG, "Codice errato");
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(Constants.GA_CATEGORY)
						.setAction(Constants.GA_EVENT_GIFTUNLOCKKO)
						.setLabel(restaurantId
								+ " "
								+ offerId
								+ " "
								+ getArguments().getString("offer"))
						.build());

				//We cancel the dialog since the code has not been verified
				getDialog().cancel();
			}
		} else {
			// With no code there is nothing to verify, so the button just cancels the dialog.
			getDialog().cancel();
		}
	}
}
