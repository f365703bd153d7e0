/*
 * Specialises the premium sheet for premium stations, or for skips when the skip flag is set. It
 * takes the chosen station and the flag at construction, sets app from ListenMainApplication, and
 * in onCreateView inflates fragment_premium. It then fills the shared texts with black link text
 * and builds the carousel from the app's premium stations, starting at the chosen one. It
 * registers with RevenueCatManager for billing callbacks and unregisters in onDestroyView.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PremiumInfoItem;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationListItem;

import java.util.ArrayList;
import java.util.List;

public class PremiumStationsDialogFragment extends PremiumDialogFragment {

    private static final String TAG = PremiumStationsDialogFragment.class.getSimpleName();

    private StationListItem selectedStation;
    /**
     * Chooses the header. True shows the skips header text, false the stations header.
     */
    private boolean skip = false;

    public PremiumStationsDialogFragment(StationListItem selectedStation) {
        app = ListenMainApplication.getInstance();
        this.selectedStation = selectedStation;
    }

    public PremiumStationsDialogFragment(StationListItem selectedStation, boolean skip) {
        app = ListenMainApplication.getInstance();
        this.selectedStation = selectedStation;
        this.skip = skip;
    }

    public static PremiumStationsDialogFragment newInstance(StationListItem selectedStation) {
        PremiumStationsDialogFragment fragment = new PremiumStationsDialogFragment(selectedStation);
        return fragment;
    }

    public static PremiumStationsDialogFragment newInstance(StationListItem selectedStation, boolean skip) {
        PremiumStationsDialogFragment fragment = new PremiumStationsDialogFragment(selectedStation, skip);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_premium, container, false);

        // The shared texts must be filled before the carousel and header, all via the rootView
        // assigned above.
        setGenericInfo(getResources().getColor(R.color.black));

        List<Object> carouselItems = getCarouselItems();
        // If the chosen station is not among the premium stations, indexOf returns -1 and the
        // carousel starts at the first item.
        setCarousel(carouselItems, carouselItems.indexOf(selectedStation));

        TextView txtPremiumDialogHeader = (TextView) rootView.findViewById(R.id.txtPremiumDialogHeader);
        PremiumInfoItem premiumInfoItem = app.premiumInfoFeed.getPremiumInfoItem();
        // Unlike setGenericInfo, this line assumes a premium info item has been loaded.
        txtPremiumDialogHeader.setText(skip ? premiumInfoItem.premiumHeaderSkips : premiumInfoItem.premiumHeaderStations);

        // Registered here and removed in onDestroyView, so purchase and restore callbacks reach
        // this sheet only while its view exists.
        RevenueCatManager.getInstance().addEventListener(this);

        rootView.setContentDescription(getAccessibilityText(app.getLanguageString("access_premium_stations_info")));

        TextView txtAccessibility = (TextView) rootView.findViewById(R.id.txtAcc);
        txtAccessibility.setContentDescription(rootView.getContentDescription());
        // The hidden accessibility text view repeats the root description, which combines the
        // stations info phrase with the trial or subscribe phrase.
        txtAccessibility.setText(rootView.getContentDescription());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        RevenueCatManager.getInstance().removeEventListener(this);
    }

    private List<Object> getCarouselItems() {
        List<Object> carouselItems;

        List<StationListItem> premiumStations = app.appStationsFeed.getPremiumStations();
        // Copied into a List<Object> because setCarousel accepts mixed station and show items.
        carouselItems = new ArrayList<>(premiumStations);

        return carouselItems;
    }
}
