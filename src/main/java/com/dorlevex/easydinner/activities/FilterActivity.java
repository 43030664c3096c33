/*
 * Collects restaurant search criteria from five spinners, nine toggles, a radius seek bar and an
 * optional city name, and hands them back to the calling activity as extras on a result Intent.
 * Before the UI is built, Italian copies of the spinner arrays are loaded, and each spinner
 * listener stores the Italian entry at the chosen position, or "All" for position 0. On OK, an
 * empty city field returns the filter at once. Otherwise a Volley GET geocodes the city, and the
 * first match's coordinates are added as "lat" and "lon" before returning. Cancel returns
 * RESULT_CANCELED, and a configuration change just finishes the activity.
 */
package com.dorlevex.easydinner.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.dorlevex.easydinner.Constants;
import com.dorlevex.easydinner.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends Activity {

    private static final String TAG = FilterActivity.class.getName();
    /**
     * The five selection fields are set only by the spinner listeners below, to an Italian array
     * entry or "All". generateFilterIntent calls equals on each of them, so it relies on every
     * listener having run at least once.
     */
    private String cousine;
    private String restaurantKind;
    private String weekDay;
    private String dayMoment;
    private String offerKind;
    /**
     * Search radius in km. The default of 40 matches the seek bar's initial progress, and after
     * any bar change it holds a multiple of 10 between 0 and 100.
     */
    double radius = 40;
    /**
     * These adapters show the arrays in the device language, and generateFilterIntent compares the
     * stored values against their item 0.
     */
    ArrayAdapter<CharSequence> cousineAdapter = null;
    ArrayAdapter<CharSequence> restaurantKindAdapter = null;
    ArrayAdapter<CharSequence> weekDaysAdapter = null;
    ArrayAdapter<CharSequence> dayMomentAdapter = null;
    ArrayAdapter<CharSequence> offerKindAdapter = null;

    ToggleButton livemusic_toggle, airconditioning_toggle, delivery_toggle, disabili_toggle, kids_toggle, partite_toggle, takeaway_toggle, tavoliaperto_toggle, wifi_toggle;
    RequestQueue mRequestQueue;

    /**
     * Italian copies of the same array resources the adapters use, so index N here matches item N
     * of the matching adapter. They are filled by initTranslationAdapters before any spinner
     * exists.
     */
    String[] ITCousineAdapter = null;
    String[] ITRestaurantKindAdapter = null;
    String[] ITWeekDaysAdapter = null;
    String[] ITDayMomentAdapter = null;
    String[] ITOfferKindAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // This runs before the adapters are created because it switches the resource locale to
        // Italian and restores the saved one before returning. The spinners built afterwards
        // therefore show the device language.
        initTranslationAdapters();

        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.filterdialog);

        Spinner spinner = (Spinner) findViewById(R.id.cuisine_spinner);
        cousineAdapter = ArrayAdapter.createFromResource(this, R.array.cousine, android.R.layout.simple_spinner_item);
        cousineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(cousineAdapter);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The position indexes the Italian array, not the displayed text. For example,
                // choosing the third entry stores ITCousineAdapter[2] in any device language.
                // Position 0, the first entry, becomes "All".
                cousine = ITCousineAdapter[pos];
                if (pos == 0) cousine = "All";
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                cousine = "All";
            }
        });
        Spinner restaurantKindSpinner = (Spinner) findViewById(R.id.restaurant_kind_spinner);
        restaurantKindAdapter = ArrayAdapter.createFromResource(this, R.array.restaurant_kind, android.R.layout.simple_spinner_item);
        restaurantKindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        restaurantKindSpinner.setAdapter(restaurantKindAdapter);
        restaurantKindSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Same position mapping as the cuisine spinner, against the Italian
                // restaurant-kind array.
                restaurantKind = ITRestaurantKindAdapter[pos];
                if (pos == 0) restaurantKind = "All";
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                restaurantKind = "All";
            }
        });
        Spinner weekDaysSpinner = (Spinner) findViewById(R.id.weekdays_spinner);
        weekDaysAdapter = ArrayAdapter.createFromResource(this, R.array.weekdays, android.R.layout.simple_spinner_item);
        weekDaysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekDaysSpinner.setAdapter(weekDaysAdapter);
        weekDaysSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Same position mapping as the cuisine spinner, against the Italian weekday array.
                weekDay = ITWeekDaysAdapter[pos];
                if (pos == 0) weekDay = "All";
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                weekDay = "All";
            }
        });
        Spinner dayMomentSpinner = (Spinner) findViewById(R.id.day_moment_spinner);
        dayMomentAdapter = ArrayAdapter.createFromResource(this, R.array.day_moment, android.R.layout.simple_spinner_item);
        dayMomentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dayMomentSpinner.setAdapter(dayMomentAdapter);
        dayMomentSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Same position mapping as the cuisine spinner, against the Italian day-moment
                // array.
                dayMoment = ITDayMomentAdapter[pos];
                if (pos == 0) dayMoment = "All";
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                dayMoment = "All";
            }
        });
        Spinner offerKindSpinner = (Spinner) findViewById(R.id.offer_kind_spinner);
        offerKindAdapter = ArrayAdapter.createFromResource(this, R.array.offer_kind, android.R.layout.simple_spinner_item);
        offerKindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        offerKindSpinner.setAdapter(offerKindAdapter);
        offerKindSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Same position mapping as the cuisine spinner, against the Italian offer-kind
                // array.
                offerKind = ITOfferKindAdapter[pos];
                if (pos == 0) offerKind = "All";
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                offerKind = "All";
            }
        });

        // The toggles are only looked up here; their checked state is read when the filter Intent
        // is built.
        livemusic_toggle=(ToggleButton) findViewById(R.id.live_music_toggle);
        airconditioning_toggle=(ToggleButton) findViewById(R.id.air_conditioning_toggle);
        delivery_toggle=(ToggleButton) findViewById(R.id.delivery_toggle);
        disabili_toggle=(ToggleButton) findViewById(R.id.disabili_toggle);
        kids_toggle=(ToggleButton) findViewById(R.id.kids_toggle);
        partite_toggle=(ToggleButton) findViewById(R.id.partite_toggle);
        takeaway_toggle=(ToggleButton) findViewById(R.id.take_away_toggle);
        tavoliaperto_toggle=(ToggleButton) findViewById(R.id.tavoliaperto_toggle);
        wifi_toggle=(ToggleButton) findViewById(R.id.wifi_toggle);


        Button cancelbutton = (Button) findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent carries no extras, so the caller gets only the cancel code.
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        // Declared final so the OK handler and the Volley callbacks inside it can clear or read
        // the field.
        final EditText edt = (EditText) findViewById(R.id.cityEdtText);

        // Each creation of the activity makes its own request queue, stopped in onDestroy.
        mRequestQueue = Volley.newRequestQueue(this);

        Button okbutton = (Button) findViewById(R.id.okbutton);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String NameString = edt.getEditableText().toString();
                // With no city typed, the filter is returned without "lat" or "lon" extras.
                if (NameString.isEmpty()) {

                    Intent returnIntent = generateFilterIntent();
                    Log.d(TAG, " current position enabled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    Log.d(TAG, "position from name " + NameString);
                    // The request URL comes from Constants.geodecode applied to the typed city
                    // name.
                    String UrlCity = Constants.geodecode(NameString);
                    JsonObjectRequest stateReq = new JsonObjectRequest(Method.GET,
                            UrlCity, null,
                            new Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    JSONObject cityLoc;
                                    try {
                                        // Only the first entry of "results" is used. An empty
                                        // results array or a missing key throws JSONException and
                                        // ends up in the catch below.
                                        cityLoc = response.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                                        LatLng cityLocation = new LatLng(cityLoc.getDouble("lat"), cityLoc.getDouble("lng"));
                                        Log.d("location to search in ", cityLocation.toString());
                                        Intent returnIntent = generateFilterIntent();
                                        // The coordinates are added as double extras on top of the
                                        // same filter extras returned in the no-city case.
                                        returnIntent.putExtra("lat", cityLocation.latitude);
                                        returnIntent.putExtra("lon", cityLocation.longitude);
                                        setResult(RESULT_OK, returnIntent);
                                        finish();

                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                        // Clearing the field keeps the activity open. A second OK
                                        // with the field empty then returns the filter without a
                                        // location.
                                        edt.setText("");
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // As on a parse failure, the city field is cleared and the activity
                            // stays open, so the user can retry or apply the filter without it.
                            Log.d("Error.Response", error.toString());
                            edt.setText("");
                        }
                    }
                    );
                    // The request is asynchronous. The activity finishes only from the response
                    // callback, so OK may be pressed again while a request is pending.
                    mRequestQueue.add(stateReq);

                }

            }
        });

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        // SeekBar's default maximum is already 100, so setting progress 40 before setMax keeps it
        // in range.
        seekBar.setProgress(40);
        // A key step of 10 matches the snapping applied in onProgressChanged.
        seekBar.setKeyProgressIncrement(10);
        seekBar.setMax(100);

        final TextView seekBarValue = (TextView) findViewById(R.id.seekbarvalue);
        // The listener is attached after the initial calls, so the bar and its label show the
        // field default of 40 that radius keeps until the user moves the bar.
        seekBarValue.setText(seekBar.getProgress() + " Km");
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // snap the radius to steps of 10 Km
                progress = ((int) Math.floor(progress / 10)) * 10;
                seekBarValue.setText(String.valueOf(progress) + " Km");
                // radius takes the snapped value, so it always agrees with the label after a
                // change.
                radius = progress;
            }
        });
    }

    /**
     * Builds the result Intent with five string extras, the radius as a double and nine booleans.
     * The caller must read these exact key names.
     */
    private Intent generateFilterIntent() {

        Intent returnIntent = new Intent();

        // A second guard, on top of the listeners' own mapping, that turns a value equal to the
        // adapter's first displayed entry into "All". It also writes "All" back into the field, so
        // later calls see the same value.
        if (cousine.equals(cousineAdapter.getItem(0))) {
            cousine = "All";
        }
        returnIntent.putExtra("cousine", cousine);

        if (restaurantKind.equals(restaurantKindAdapter.getItem(0))) {
            restaurantKind = "All";
        }
        returnIntent.putExtra("restaurantKind", restaurantKind);

        if (weekDay.equals(weekDaysAdapter.getItem(0))) {
            weekDay = "All";
        }
        returnIntent.putExtra("weekDay", weekDay);
        if (dayMoment.equals(dayMomentAdapter.getItem(0))) {
            dayMoment = "All";
        }
        returnIntent.putExtra("dayMoment", dayMoment);
        if (offerKind.equals(offerKindAdapter.getItem(0))) {
            offerKind = "All";
        }
        returnIntent.putExtra("offerKind", offerKind);

        // Passed as a double in km, even though the seek bar produces whole multiples of 10.
        returnIntent.putExtra("radius", radius);

        // Each boolean is true when its toggle is checked at the moment OK is handled. For a city
        // search, that is when the geocoding response arrives.
        returnIntent.putExtra("liveMusic", livemusic_toggle.isChecked());
        returnIntent.putExtra("airConditioning", airconditioning_toggle.isChecked());
        returnIntent.putExtra("delivery", delivery_toggle.isChecked());
        returnIntent.putExtra("disabili", disabili_toggle.isChecked());
        returnIntent.putExtra("kids", kids_toggle.isChecked());
        returnIntent.putExtra("partite", partite_toggle.isChecked());
        returnIntent.putExtra("takeAway", takeaway_toggle.isChecked());
        returnIntent.putExtra("tavoliApert", tavoliaperto_toggle.isChecked());
        returnIntent.putExtra("wifi", wifi_toggle.isChecked());
        return returnIntent;
    }

    @Override
    protected void onDestroy() {
        // Stops the dispatchers of the queue created in onCreate before the activity is torn down.
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // The activity closes without calling setResult, so the caller receives the default
        // RESULT_CANCELED and no filter extras.
        finish();
    }

    /**
     * Loads the Italian versions of the spinner arrays, so that the selected
     * values are returned in Italian whatever the device locale is.
     */
    private void initTranslationAdapters() {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The current locale is kept so it can be restored once the Italian arrays are read.
        Locale savedLocale = conf.locale;
        try {
            // setLocale is missing on older platforms. In that case the error is only logged, the
            // locale stays unchanged, and the arrays below are read in the device language.
            conf.setLocale(Locale.ITALY);
        } catch (java.lang.NoSuchMethodError e) {
            Log.e(TAG, e.getMessage());
        }
        // The change has no effect on resource lookups until the configuration is applied to the
        // Resources object.
        res.updateConfiguration(conf, null);

        // Each array is copied while the Italian configuration is active. That is what makes the
        // spinner listeners return Italian values whatever the display language.
        ITCousineAdapter = res.getStringArray(R.array.cousine);
        ITDayMomentAdapter = res.getStringArray(R.array.day_moment);
        ITOfferKindAdapter = res.getStringArray(R.array.offer_kind);
        ITRestaurantKindAdapter = res.getStringArray(R.array.restaurant_kind);
        ITWeekDaysAdapter = res.getStringArray(R.array.weekdays);

        // Restoring the saved locale and reapplying it puts the rest of the UI, including the
        // adapters built next in onCreate, back in the device language.
        conf.locale = savedLocale;
        res.updateConfiguration(conf, null);
    }

}
