package com.dorlevex.easydinner.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.activities.MainActivity;

/**
 * The first page in MainActivity's ViewPager, with a button to go forward one page.
 */
public class PageFragment extends Fragment {

    Button avanti;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.pagina1, null);

        avanti = (Button) view.findViewById(R.id.button1);
        // Goes forward to the second page.
        avanti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) PageFragment.this.getActivity()).getViewPager().setCurrentItem(1);
            }
        });

        return view;
    }

}
