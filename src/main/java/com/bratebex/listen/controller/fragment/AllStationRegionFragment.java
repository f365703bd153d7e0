/*
 * Shows a vertical list of the regional locations of the station found by the "stationId"
 * argument, with location buttons tinted a darkened version of the station colour. Tapping a
 * location saves it as that station's location, switches the station to it, stops the current
 * stream and changes station. Every tap then hides the root view and finishes the host activity
 * with no transition animation.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.RegionStationsAdapter;
import com.bratebex.listen.model.StationItem;

public class AllStationRegionFragment  extends ListenFragment  {
    private ListenMainApplication listenApp;

    private RecyclerView recItems;
    private RegionStationsAdapter regionalStationsAdapter;
    /**
     * Resolved once in onViewCreated; the click listener reads it later to store and apply the
     * chosen location.
     */
    private StationItem station;
    private String stationBrandCode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_station_region, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        listenApp = ListenMainApplication.getInstance();

        Bundle arguments = getArguments();
        if (arguments != null) {
            String stationId = arguments.getString("stationId");
            // The station comes from the app's init feed by id, so it reflects whatever that feed
            // holds when the view is created.
            station = listenApp.initFeed.getStation(stationId);
        }

        recItems = (RecyclerView) view.findViewById(R.id.recAllItems);
        // The station must already be resolved here, because both the adapter items and the button
        // colour are read from it.
        regionalStationsAdapter = new RegionStationsAdapter(station.getLocationsAZ());
        regionalStationsAdapter.setStationButtonListener(onStationButtonListener);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        int stationColor = Color.parseColor(station.getColor());
        regionalStationsAdapter.setStationButtonColor(darkenColor(stationColor));

        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(RecyclerView.VERTICAL);
        recItems.setHasFixedSize(true);
        recItems.setLayoutManager(lm);
        recItems.setAdapter(regionalStationsAdapter);
    }


    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null tag skips the station change, but the screen is still closed below.
            String location = (String) v.getTag();
            if(location != null) {
                // The location is set and saved under the station's "id" root attribute before the
                // station object is switched to it.
                listenApp.locationSettings.set(station.getRootAttribute("id"), location);
                listenApp.locationSettings.save();
                station.setCurrentStation(location);
                app.stopStreaming();
                changeStation(station, false, stationBrandCode);
            }
            // Hiding the root first removes the content at once; calling
            // overridePendingTransition(0, 0) right after finish suppresses the exit animation.
            getLifecycleActivity().findViewById(R.id.root).setVisibility(View.GONE);
            getLifecycleActivity().finish();
            getLifecycleActivity().overridePendingTransition(0, 0);
        }
    };

}
