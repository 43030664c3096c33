/*
 * Lists sort choices and returns the tapped one to the caller. The boolean extra
 * "offersRestaurant" picks which string array is shown. A tap finishes the activity with RESULT_OK
 * and the row position.
 */
package com.dorlevex.easydinner.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorlevex.easydinner.R;

public class SortActivity extends ListActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sortdialog);
        setTitle(R.string.sort_by);
        
		Bundle data = getIntent().getExtras();
		// getBoolean returns false when the key is absent, which selects the general list.
		boolean offersRestaurant = data.getBoolean("offersRestaurant");

		ArrayAdapter<String> adapter;
		if(offersRestaurant){
			adapter = new ArrayAdapter<String>(this, R.layout.sort_list_item, getResources().getStringArray(R.array.sort_value_offers));
		}else{
			adapter = new ArrayAdapter<String>(this, R.layout.sort_list_item, getResources().getStringArray(R.array.sort_value));
		}
		
		setListAdapter(adapter);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
        Intent returnIntent = new Intent();
        // The extra carries the row position, not the label, so the caller must read it against
        // the same array order.
        returnIntent.putExtra("sort_price", position);
        setResult(RESULT_OK,returnIntent);     
        finish();

    }
}
