/*
 * Builds one page of a ViewPager hosted by MainActivity. The page's back button moves the pager to
 * item 0 and its forward button to item 2.
 */
package com.dorlevex.easydinner.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.activities.MainActivity;

public class PageFragment2 extends Fragment {

    Button indietro;
    Button avanti;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The layout is inflated with no parent, so layout parameters set on the root of pagina2
        // are not applied.
        View view = getActivity().getLayoutInflater().inflate(R.layout.pagina2, null);

        // button2 acts as the back button and button1 as the forward button.
        indietro = (Button) view.findViewById(R.id.button2);
        avanti = (Button) view.findViewById(R.id.button1);

        // The host must be a MainActivity, or the cast throws ClassCastException.
        indietro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) PageFragment2.this.getActivity()).getViewPager().setCurrentItem(0);

            }
        });
        avanti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) PageFragment2.this.getActivity()).getViewPager().setCurrentItem(2);
            }
        });

        return view;
    }

}
