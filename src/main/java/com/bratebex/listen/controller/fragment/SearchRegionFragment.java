/*
 * Lets the user type a postcode, geocodes it on a worker thread, then asks a nearby-stations feed
 * for station codes around the first result and lists the matching locations of one station. Text
 * flows from the search key through a pattern check, the Geocoder and postCodeSearchFeed; the feed
 * then calls update, which rebuilds the shared locations list shown by the adapter. Picking a row
 * saves the station-id-to-code mapping, switches the station's current code, stops streaming and
 * closes the activity. The arguments must carry a stationId, because the station is read in
 * onViewCreated, in the row click handler, in update and in startPostcodeSearchFeed.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.RegionStationsAdapter;
import com.bratebex.listen.model.PostcodeSearchFeed;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.APIManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchRegionFragment extends ListenFragment implements Observer {
 
    private EditText edtPostcode;
    private ImageView imgClear;
    private TextView txtInvalidPostcode;
    private RecyclerView recItems;

    private RegionStationsAdapter regionalStationsAdapter;
    /**
     * The one list the adapter is built with; update clears and refills it in place on the UI
     * thread.
     */
    private ArrayList<Map<String, String>> locations = new ArrayList<>();
    private ListenMainApplication listenApp;
    private String stationBrandCode = null;
    private StationItem station;
    private LinearLayout root;
    private Geocoder geocoder;

    /**
     * Created once per fragment and reused for every search, so the observer added in onCreateView
     * stays registered across searches.
     */
    private PostcodeSearchFeed postcodeSearchFeed = new PostcodeSearchFeed();

    private TextWatcher searchPostcodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // imgClear is looked up after this watcher is attached in onViewCreated, so it can
            // still be null when text first changes.
            if (imgClear != null) {
                if (s.length() > 0) {
                    imgClear.setVisibility(View.VISIBLE);
                } else {
                    imgClear.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean handled = false;
            // Check if (search) key is pressed
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                // get postcode from EditText
                Pattern pattern = Pattern.compile("([Gg][Ii][Rr] 0[Aa]{2})|((([A-Za-z][0-9]{1,2})|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})|(([A-Za-z][0-9][A-Za-z])|([A-Za-z][A-Ha-hJ-Yj-y][0-9][A-Za-z]?))))\\s?[0-9][A-Za-z]{2})");
                // find() looks for a matching substring, so any text that contains a
                // postcode-shaped part passes this check.
                Matcher matcher = pattern.matcher(edtPostcode.getText().toString());

                // if UK postcode pattern is invalid show invalid layout
                if (!matcher.find()) {
                    // show invalid postcode message and hide regional list
                    txtInvalidPostcode.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the list's space in the layout while the
                    // message shows.
                    recItems.setVisibility(View.INVISIBLE);
                } else {

                    // hide invalid layout and show regional list
                    txtInvalidPostcode.setVisibility(View.INVISIBLE);
                    recItems.setVisibility(View.VISIBLE);

                    // The whole field text is sent to the geocoder, not only the part the pattern
                    // matched.
                    final String query = edtPostcode.getText().toString();
                    // Geocoding can block on the network, so it runs on its own thread; a new
                    // thread starts for every search key press with valid text.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Geocoding is given the raw text, not the matched part; up to 10 results
                                // are asked for but only the first is used. This call runs on a
                                // background thread, and an IOException is only printed, so the list keeps
                                // whatever it showed before.
                                List<Address> addresses = geocoder.getFromLocationName(query, 10);

                                // make sure addresses list is not empty
                                if (addresses != null && !addresses.isEmpty()) {
                                    // obtain the first address
                                    Address address = addresses.get(0);

                                    // get location lat and long
                                    final double latitude = address.getLatitude();
                                    final double longitude = address.getLongitude();

                                    // start searching station feed with postcode location.
                                    edtPostcode.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            startPostcodeSearchFeed(latitude, longitude);
                                        }
                                    });

                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                // The search action is consumed whether or not the postcode matched; other actions
                // return false for default handling.
                handled = true;
            }
            return handled;
        }
    };

    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // The row's tag carries the code name; with a null tag nothing is saved or switched,
            // but the screen still closes.
            final String codeName = (String) v.getTag();

            if (codeName != null) {
                // store station id to code mappings
                listenApp.locationSettings.set(station.getRootAttribute("id"), codeName);
                listenApp.locationSettings.save();

                // change station code
                station.setCurrentStation(codeName);

                // stop current playing station
                app.stopStreaming();

                // Called after stopStreaming so the old stream is stopped before the new code is
                // used.
                changeStation(station, false, stationBrandCode);
            }

            // close search screen
            getLifecycleActivity().findViewById(R.id.root).setVisibility(View.GONE);
            getLifecycleActivity().finish();
            getLifecycleActivity().overridePendingTransition(0, 0);

        }
    };

    public View.OnClickListener onClearSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // clear current regional stations list
            regionalStationsAdapter.setLocation(new ArrayList<Map<String, String>>());

            // clear edittext field
            edtPostcode.setText("");

            // hide invalid postcode message and show regional list layout
            txtInvalidPostcode.setVisibility(View.INVISIBLE);
            recItems.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the device's default locale for the address lookups made in the search handler.
        geocoder = new Geocoder(getContext(), Locale.getDefault());

        listenApp = ListenMainApplication.getInstance();

        // register feed observer
        postcodeSearchFeed.addObserver(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, station stays null; the station methods used later need it set
            // here.
            String stationId = bundle.getString("stationId");

            station = listenApp.initFeed.getStation(stationId);
        }

        return inflater.inflate(R.layout.fragment_search_region, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        root = view.findViewById(R.id.root);
        recItems = view.findViewById(R.id.recSearchItems);

        regionalStationsAdapter = new RegionStationsAdapter(locations);
        regionalStationsAdapter.setStationButtonListener(onStationButtonListener);
        // Color.parseColor throws IllegalArgumentException if the station's color string cannot be
        // parsed.
        regionalStationsAdapter.setStationButtonColor(darkenColor(Color.parseColor(station.getColor())));

        LinearLayoutManager ll = new LinearLayoutManager(getContext());
        ll.setOrientation(LinearLayoutManager.VERTICAL);

        recItems.setHasFixedSize(true);
        recItems.setLayoutManager(ll);
        recItems.setAdapter(regionalStationsAdapter);

        edtPostcode = view.findViewById(R.id.edtPostcode);
        edtPostcode.setOnEditorActionListener(actionListener);
        edtPostcode.addTextChangedListener(searchPostcodeWatcher);
        edtPostcode.setHint(listenApp.getLanguageString("enter_postcode"));

        imgClear = view.findViewById(R.id.imgClear);
        imgClear.setOnClickListener(onClearSearch);

        txtInvalidPostcode = view.findViewById(R.id.txtInvalidPostcode);
        txtInvalidPostcode.setText(listenApp.getLanguageString("invalid_postcode"));
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // The feed may notify from a worker thread, so the list and adapter are only touched on
        // the UI thread.
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (observable instanceof PostcodeSearchFeed) {
                    // The feed's data is taken to be a list of station codes; any other type here
                    // throws ClassCastException.
                    List<String> stationCodes = (List<String>) data;

                    // clear old location list
                    locations.clear();

                    // Iterate through station codes and add the matching station locations to regional list
                    for (final String stationCode : stationCodes) {
                        Map<String, String> location = station.getLocation(stationCode);

                        // Codes with no location for this station are dropped; for example, codes
                        // [a, b, c] with no location for b give two rows.
                        if (location != null) locations.add(location);
                    }

                    // set locations list to region stations adapter
                    regionalStationsAdapter.setLocation(locations);

                    // The adapter keeps the same list instance, so it must be told its contents
                    // changed.
                    regionalStationsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void startPostcodeSearchFeed(double latitude, double longitude) {

        // Stops any search still running before the URL is replaced, so only results for the
        // newest coordinates arrive.
        postcodeSearchFeed.stopFeed();
        postcodeSearchFeed.setUpdateInterval(-1);
        postcodeSearchFeed.setMaxLoadErrors(3);
        // The URL is built from the geocoded point and this station's id.
        postcodeSearchFeed.setUrl(APIManager.getNearStationUrl(latitude, longitude, station.getId()));

        postcodeSearchFeed.startFeed();
    }
}
