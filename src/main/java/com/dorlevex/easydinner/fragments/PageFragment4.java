/*
 * Last page of a guide shown in a ViewPager hosted by MainActivity. The back button returns the
 * pager to the item at index 2. The forward button records in the default shared preferences that
 * the guide is complete, then starts LastDinnerMainActivity.
 */
package com.dorlevex.easydinner.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.MainActivity;

public class PageFragment4 extends Fragment {

	public static boolean finito = false;
	Button indietro;
	Button avanti;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;

	/**
	 * Writes one boolean under the given key in the app's default shared preferences; commit()
	 * writes synchronously, so the value is stored before the caller moves on.
	 */
	private void memorizzaValore(String chiave, boolean valore) {
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		editor = sharedPreferences.edit();
		editor.putBoolean(chiave, valore);
		editor.commit();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so root layout params from the XML are not applied against
		// a container.
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.pagina4, null);
		indietro = (Button) view.findViewById(R.id.button2);
		avanti = (Button) view.findViewById(R.id.button1);
		// The host activity must be a MainActivity, or the cast in the click handler fails.
		indietro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).getViewPager().setCurrentItem(2);

			}
		});

		avanti.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stored before the activity switch, so the flag is already persisted when the
				// next screen starts.
				memorizzaValore("GuidaCompletata", true);
				Intent i = new Intent(getActivity(),
						LastDinnerMainActivity.class);
				// CLEAR_TOP: if LastDinnerMainActivity is already in the task, the activities
				// above it are finished rather than a second copy being stacked.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		return view;
	}

}
