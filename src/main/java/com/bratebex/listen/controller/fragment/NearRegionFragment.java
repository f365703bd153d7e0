/*
 * Lists the locations of one station that are near the user, and lets the user pick one.
 * onCreateView resolves the station from the "stationId" argument and registers the fragment as an
 * observer of a NearStationFeed. onViewCreated then either asks for location permission or looks
 * up the last known position. A success starts a coordinate-based feed, and a failed lookup starts
 * an IP-based feed. The feed reports back through update, which turns the returned strings into
 * station location maps in the list shared with the adapter. Tapping a row saves that location,
 * switches the station and closes the activity.
 */
package com.bratebex.listen.controller.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.RegionStationsAdapter;
import com.bratebex.listen.model.NearStationFeed;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.APIManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment that lists the stations near the user.
 */
public class NearRegionFragment extends ListenFragment implements Observer {

    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;

    private ListenMainApplication listenApp;

    private RegionStationsAdapter regionalStationsAdapter;
    private RecyclerView recItems;

    /**
     * The same list object is handed to the adapter in onViewCreated and is refilled in place by
     * update.
     */
    private ArrayList<Map<String, String>> locations = new ArrayList<>();
    /**
     * Passed as the brand code to changeStation when a location is chosen.
     */
    private String stationBrandCode = null;

    /**
     * Feed whose results arrive in update as a List<String>; every lookup reconfigures and
     * restarts this one instance.
     */
    private NearStationFeed nearStationFeed = new NearStationFeed();
    private FusedLocationProviderClient fusedLocationClient;
    private LinearLayout lytGrantLocation;
    private TextView txtRegion, txtInvalidPostcode;
    private CardView crdRegionStation;
    /**
     * Every later step dereferences this without a null check, so the fragment must be created
     * with a "stationId" argument that initFeed knows.
     */
    private StationItem station;

    // method to initialize various listeners and observers
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listenApp = ListenMainApplication.getInstance();
        // Registered before any feed is started, so the first result cannot be missed.
        nearStationFeed.addObserver(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getLifecycleActivity());
        Bundle arguments = getArguments();
        // With no arguments, station stays null.
        if (arguments != null) {
            String stationId = arguments.getString("stationId");
            station = listenApp.initFeed.getStation(stationId);
        }
        return inflater.inflate(R.layout.fragment_near_region, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        recItems = (RecyclerView) v.findViewById(R.id.recNearItems);
        regionalStationsAdapter = new RegionStationsAdapter(locations);
        regionalStationsAdapter.setStationButtonListener(onStationButtonListener);
        // Row buttons use a darkened form of the station's colour string; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        regionalStationsAdapter.setStationButtonColor(darkenColor(Color.parseColor(station.getColor())));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(true);
        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(regionalStationsAdapter);
        lytGrantLocation = (LinearLayout) v.findViewById(R.id.lytGrantLocation);
        crdRegionStation = (CardView) v.findViewById(R.id.crdRegionStation);
        txtInvalidPostcode = (TextView) v.findViewById(R.id.txtInvalidPostcode);
        txtInvalidPostcode.setText(listenApp.getLanguageString("location_permission"));
        txtRegion = (TextView) v.findViewById(R.id.txtRegion);
        txtRegion.setText(listenApp.getLanguageString("grant_access"));
        // With permission already granted, the prompt is hidden and the list shown before the
        // position is known, so the list stays empty until the feed answers.
        if (ContextCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            lytGrantLocation.setVisibility(View.GONE);
            recItems.setVisibility(View.VISIBLE);
            // getLastLocation returns a cached fix rather than requesting a new one. The listeners
            // are bound to the activity, so they are dropped when it stops.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getLifecycleActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(final Location currentLocation) {
                            // GPS location can be null if GPS is switched off
                            if (currentLocation != null) {
                                // Kept on the application object so the position is available
                                // beyond this fragment.
                                listenApp.currentLocation = currentLocation;
                                startNearStationFeed(currentLocation.getLatitude(), currentLocation.getLongitude());
                            }

                        }
                    })
                    .addOnFailureListener(getLifecycleActivity(), new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // This fallback runs only when the location task fails; a null
                            // location just skips the lookup. The Wi-Fi address is an int that
                            // Formatter.formatIpAddress renders in dotted form for the IP-based
                            // URL.
                            WifiManager wm = (WifiManager) getLifecycleActivity().getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                            String ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                            startNearStationFeedIp(ipAddress);
                        }
                    });
        } else {
            // Without permission, the grant card is tinted with the same darkened station colour,
            // and tapping it starts the permission request.
            lytGrantLocation.setVisibility(View.VISIBLE);
            recItems.setVisibility(View.GONE);
            crdRegionStation.setCardBackgroundColor(darkenColor(Color.parseColor(station.getColor())));
            crdRegionStation.setOnClickListener(onGrantAccessButtonListener);
        }
    }

    // method to get list of nearby stations
    @Override
    public void update(final Observable obs, final Object data) {
        // The list and adapter are changed on the UI thread, whatever thread the feed notifies
        // from.
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check if it is the near station feed
                if (obs instanceof NearStationFeed) {
                    // Each string is matched against the station's locations, and unmatched ones
                    // are dropped. For example, a feed result of two ids where the station knows
                    // only the first yields one row.
                    List<String> locationStrings = (List<String>) data;
                    // Clearing first makes each result replace the previous rows instead of
                    // appending to them.
                    locations.clear();
                    for (String location : locationStrings) {
                        Map<String, String> stationLocation = station.getLocation(location);
                        if (stationLocation != null) {
                            locations.add(stationLocation);
                        }
                    }
                    regionalStationsAdapter.setLocation(locations);
                    regionalStationsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    // method to update UI and feeds based on location permission state
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a grant, this repeats the onViewCreated flow: hide the prompt, read
                    // the last location, and fall back to the IP lookup on failure.
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        lytGrantLocation.setVisibility(View.GONE);
                        recItems.setVisibility(View.VISIBLE);
                        fusedLocationClient.getLastLocation()
                                .addOnSuccessListener(getLifecycleActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(final Location currentLocation) {
                                        // GPS location can be null if GPS is switched off
                                        if (currentLocation != null) {
                                            listenApp.currentLocation = currentLocation;
                                            startNearStationFeed(currentLocation.getLatitude(), currentLocation.getLongitude());
                                        }
                                    }
                                })
                                .addOnFailureListener(getLifecycleActivity(), new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        WifiManager wm = (WifiManager) getLifecycleActivity().getApplicationContext()
                                                .getSystemService(Context.WIFI_SERVICE);
                                        String ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                                        startNearStationFeedIp(ipAddress);
                                    }
                                });
                    }
                }
                break;
        }
    }

    public View.OnClickListener onGrantAccessButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Requesting through the fragment makes the result arrive at this fragment's
            // onRequestPermissionsResult with MY_PERMISSIONS_REQUEST_LOCATION.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getLifecycleActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);

            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    };

    // Click listener for each station button
    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The button tag carries the chosen location id; with no tag the screen still closes
            // without changing anything.
            String listenLocationId = (String) v.getTag();
            if (listenLocationId != null) {
                // The choice is stored under the station's root "id" attribute and saved before
                // the station is switched.
                listenApp.locationSettings.set(station.getRootAttribute("id"), listenLocationId);
                listenApp.locationSettings.save();
                station.setCurrentStation(listenLocationId);
                // stop the player before the change station
                app.stopStreaming();
                changeStation(station, false, stationBrandCode);
            }
            // Hiding the root view and finishing with overridePendingTransition(0, 0) closes the
            // screen with no exit animation.
            getLifecycleActivity().findViewById(R.id.root).setVisibility(View.GONE);
            getLifecycleActivity().finish();
            getLifecycleActivity().overridePendingTransition(0, 0);
        }
    };

    // method to fetch near stations based on user latitude and longitude
    public void startNearStationFeed(double latitude, double longitude) {
        // Stop the Near stations feed, if it's running
        nearStationFeed.stopFeed();
        // Determine whether we want to get feed repeatedly or not
        nearStationFeed.setUpdateInterval(-1);
        // Set the maximum number of errors allowed before giving up
        nearStationFeed.setMaxLoadErrors(3);
        // Set the URL
        nearStationFeed.setUrl(APIManager.getNearStationUrl(latitude, longitude, station.getId()));
        // Start the feed
        nearStationFeed.startFeed();
    }

    // method to fetch near stations based on user ip address
    public void startNearStationFeedIp(String ip) {
        // This uses the same stop, interval, error limit and restart sequence as
        // startNearStationFeed. Only the URL differs: it is built from the IP address and the
        // station id.
        nearStationFeed.stopFeed();
        // Determine whether we want to get feed repeatedly or not
        nearStationFeed.setUpdateInterval(-1);
        // Set the maximum number of errors allowed before giving up
        nearStationFeed.setMaxLoadErrors(3);
        // Set the URL
        nearStationFeed.setUrl(APIManager.getNearStationIPUrl(ip, station.getId()));
        // Start the feed
        nearStationFeed.startFeed();
    }
}
