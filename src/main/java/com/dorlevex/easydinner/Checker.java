/*
 * Checks that the device resources a screen needs are switched on before it goes ahead. Location
 * is tested first, then network connectivity. The first one that is off gets a dialog that can
 * open the matching system settings screen or close the host activity. Only when neither is off
 * does the registered Pass callback run. That means pass(...) must be called before check(...),
 * usually chained as new Checker(activity).pass(p).check(...).
 */
package com.dorlevex.easydinner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.dorlevex.easydinner.dialogs.OkCancelDialog;
import com.dorlevex.easydinner.dialogs.OkNeutralCancelDialog;

import java.util.Arrays;
import java.util.List;

public class Checker {
	private Activity activity;

	public enum Resource {
		NETWORK, GPS, BLUETOOTH
	}

	/**
	 * Replaced on every check call with a fixed-size list view over the varargs array. An empty
	 * call contains nothing, so it goes straight to the callback.
	 */
	private List<Resource> resourcesList;
	/**
	 * Has no default. check throws NullPointerException when nothing needs a dialog and this was
	 * never set.
	 */
	private Pass pass;

	public Checker(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Only GPS and NETWORK are tested, and GPS wins when both are requested and both are off. A
	 * call asking only for BLUETOOTH goes straight to the callback.
	 */
	public void check(Resource... resources) {
		resourcesList = Arrays.asList(resources);

		if (resourcesList.contains(Resource.GPS)
				&& !isAnyLocalizationActivated(activity)) {
			final OkCancelDialog dialog = new OkCancelDialog(
					activity.getString(R.string.check_gps));
			// OK opens the settings but does not dismiss the dialog, so the dialog is still
			// showing when the user comes back.
			View.OnClickListener onOk = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			};

			// Cancel is the only way out without enabling the resource: it dismisses the dialog
			// and finishes the whole host activity.
			View.OnClickListener onCancel = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					activity.finish();
				}
			};
			dialog.setOnOk(onOk);
			dialog.setOnCancel(onCancel);
			dialog.show(activity.getFragmentManager(), null);

		} else if (resourcesList.contains(Resource.NETWORK)
				&& !isNetworkActivated(activity)) {
			final OkNeutralCancelDialog dialog = new OkNeutralCancelDialog(
					activity.getString(R.string.no_connection),
					activity.getString(R.string.connection_3g),
					activity.getString(R.string.connection_wifi));
			View.OnClickListener onOk = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the phone app's settings screen by explicit package and class name, or
					// the wireless settings where the device has no such screen; neutral opens
					// Wi-Fi settings instead.
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName("com.android.phone",
							"com.android.phone.Settings");
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						activity.startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
				}
			};

			View.OnClickListener onNeutral = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(
							android.provider.Settings.ACTION_WIFI_SETTINGS));
				}
			};

			View.OnClickListener onCancel = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					activity.finish();
				}
			};
			dialog.setOnOk(onOk);
			dialog.setOnNeutral(onNeutral);
			dialog.setOnCancel(onCancel);
			dialog.show(activity.getFragmentManager(), null);
		} else {
			// Reached only when every requested resource that this method tests is available.
			pass.pass();
		}
	}

	/**
	 * Returns this so registration and check can be chained in one expression.
	 */
	public Checker pass(Pass pass) {
		this.pass = pass;
		return this;
	}

	private boolean isGPSActivated(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@SuppressWarnings("unused")
	private boolean isBluetoothActivated(Context context) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter.isEnabled();
	}

	private boolean isNetworkActivated(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	private boolean isAnyLocalizationActivated(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (isNetwork || isGps) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A single-method callback run once check finds nothing missing.
	 */
	public static abstract class Pass {
		public abstract void pass();
	}

}
