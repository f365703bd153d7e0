/*
 * Builds a brand page on top of HomeFragment's list, showing the stations of one brand together
 * with promo blocks and the brand's shows. newInstance stores the brand code in the arguments;
 * onCreateView looks up that brand's stations, takes the name and colour from the first station,
 * builds items with BrandPageManager and hands them to a HomeAdapter wired with click listeners,
 * then starts the blocks and brand-shows feeds. onResume registers as an observer of both feeds
 * and onPause removes it. update() routes changes to refresh(), which rebuilds the items on the UI
 * thread and scrolls the promo into view the first time one appears.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.BlocksFeed;
import com.bratebex.listen.model.BrandPageManager;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.SpeedLinearLayoutManager;

import java.util.ArrayList;
import java.util.Observable;

public class BrandFragment extends HomeFragment {

    /**
     * onCreateView reads index 0 for the brand name and colour, so the brand needs at least one
     * station.
     */
    private ArrayList<StationListItem> brandStations;
    private String stationBrandCode = null;
    private String stationBrandName = null;
    /**
     * Starts at 0, then becomes the app colour, then the first station's colour if that value
     * parses.
     */
    private int stationBrandColor = 0;

    /**
     * Once true, refresh() no longer scrolls to reveal the promo, so the scroll happens at most
     * once per fragment.
     */
    private boolean promoDisplayed = false;

    /**
     * This page's own blocks feed, separate from app.blocksFeed, which startAppBlocksFeed only
     * checks for null.
     */
    private BlocksFeed blocksFeed = new BlocksFeed();

    public static BrandFragment newInstance(String stationBrandCode) {
        BrandFragment fragment = new BrandFragment();
        Bundle args = new Bundle();
        args.putString("stationBrandCode", stationBrandCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        // On this early return no adapter is set and brandStations stays null, so later refresh()
        // calls return without doing anything.
        if (app == null || app.appStationsFeed == null) {
            return rootView;
        }

        app.setCurrentStationInfo();

        stationBrandCode = getArguments().getString("stationBrandCode");

        recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

        // Homepage Manager
        homePageManager = new BrandPageManager();
        brandStations = app.appStationsFeed.getStationsByBrand(stationBrandCode);
        // Falls back to the station name when the first station has no brand name.
        stationBrandName = brandStations.get(0).getBrandName();
        if (stationBrandName == null) {
            stationBrandName = brandStations.get(0).getName();
        }

        stationBrandColor = app.getAppColor();
        try {
            // A missing or unparseable colour string throws, and the catch keeps the app colour.
            stationBrandColor = Color.parseColor(brandStations.get(0).stationBrandColour);
        } catch (Exception ee) {

        }
        homePageManager.updateItems(brandStations, blocksFeed.getHighlightedBlocks(), blocksFeed.getBlocks(), stationBrandName, stationBrandColor);

        homeAdapter = new HomeAdapter(homePageManager.getItems());
        homeAdapter.setMoreStationsButtonListener(onMoreStationsButtonListener);
        homeAdapter.setStationButtonListener(onStationButtonListener);
        homeAdapter.setStationMoreListener(onStationMoreButtonListener);
        homeAdapter.setMessageStationButtonListener(onMessageStationButtonListener);
        homeAdapter.setPlaylistButtonListener(onPlaylistButtonListener);
        homeAdapter.setPromoGenericButtonListener(onPromoGenericButtonListener);
        homeAdapter.setPromoAudioButtonListener(onPromoAudioButtonListener);
        homeAdapter.setPromoTopCloseButtonListener(onPromoTopCloseButtonListener);
        homeAdapter.setShowsButtonListener(showsButtonListener);
        homeAdapter.setPromoListListener(promoListListener);
        homeAdapter.setPromoPremiumButtonListener(onPremiumButtonListener);
        homeAdapter.setAdSize(getAdSize());

        // Stable ids are set before setAdapter, because RecyclerView rejects this change once the
        // adapter has observers.
        homeAdapter.setHasStableIds(true);

        SpeedLinearLayoutManager layoutManager = new SpeedLinearLayoutManager(app);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recItems.setHasFixedSize(false);
        // A zero change duration makes item-change updates redraw without a crossfade.
        recItems.getItemAnimator().setChangeDuration(0);
        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(homeAdapter);

        instance = this;
        app.setCurrentBrandName(stationBrandName);

        updateToolbarText(stationBrandName);
        startAppBlocksFeed();
        startBrandShowsFeed();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Observers are removed on pause and added again on resume, so feed updates are handled
        // only while the page is resumed.
        if (app != null && blocksFeed != null && app.appStationsFeed != null) {
            blocksFeed.deleteObserver(this);
            app.brandShowsFeed.deleteObserver(this);
        }
    }

    @Override
    public void onResume() {
        Log.d("IMD", "onResume() BRAND");

        super.onResume();

        if (app != null && blocksFeed != null && app.brandShowsFeed != null) {
            blocksFeed.addObserver(this);
            app.brandShowsFeed.addObserver(this);
        }

        // Track
        if (!getUserVisibleHint()) {
            return;
        }
        AnalyticsManager.getInstance().sendPageView("/brand/", stationBrandCode);
    }

    // Start any show feed specific to this brand page
    public void startBrandShowsFeed() {
        com.renvolia.framework.utils.Log.d("startBrandShowsFeed()");
        // This configures the shared app.brandShowsFeed with this brand's URL, so the most
        // recently created brand page decides what that feed loads.
        app.brandShowsFeed.setUpdateInterval(-1);
        app.brandShowsFeed.setMaxLoadErrors(0);
        app.brandShowsFeed.setBackgroundUpdate(true);
        app.brandShowsFeed.setCache(app, true);
        app.brandShowsFeed.setUrl(APIManager.getBrandShowsUrl(stationBrandCode));
        app.brandShowsFeed.setSortAZ(true);
        app.brandShowsFeed.startFeed();
    }

    @Override
    public void refresh() {
        refresh(false);
    }

    public void refresh(final boolean stationsOnly) {
        Log.d("IMD", "refresh() BRAND");

        // The work is posted to the UI thread so it can touch views whichever thread update() is
        // called on; any exception inside is swallowed.
        getLifecycleActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (app == null || brandStations == null || blocksFeed == null) {
                        return;
                    }

                    Log.d("IMD", "brandStations.size():" + brandStations.size());

                    homePageManager.updateItems(brandStations, blocksFeed.getHighlightedBlocks(), blocksFeed.getBlocks(), stationBrandName, stationBrandColor);
                    // stationsOnly is passed to the adapter; feed-driven calls from update() pass
                    // true for station changes and false for blocks and shows.
                    homeAdapter.notifyDataSetChanged(stationsOnly);

                    if (!isPromoDisplayed() && blocksFeed.hasHighlightedBlocks()) {
                        setPromoDisplayed(true);
                        // Jumps to position 1 and then smooth-scrolls back to 0 on a posted
                        // runnable, so the newly arrived promo at the top slides into view.
                        recItems.scrollToPosition(1);
                        recItems.post(new Runnable() {
                            @Override
                            public void run() {
                                recItems.smoothScrollToPosition(0);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public boolean isPromoDisplayed() {
        return promoDisplayed;
    }

    public void setPromoDisplayed(boolean promoDisplayed) {
        this.promoDisplayed = promoDisplayed;
    }

    // See more stations clicked
    public View.OnClickListener onMoreStationsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addFragmentOnTopWithFade(BrandMoreStationsFragment.newInstance(), false);
        }
    };

    // Shows clicked
    public View.OnClickListener showsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get station ids for this brand
            ArrayList<Integer> stationIds = new ArrayList<>();

            // Collects every station id of this brand so the shows page can be limited to them.
            for (StationListItem station : brandStations) {
                stationIds.add(Integer.valueOf(station.stationId));
            }

            BrandShowsFragment fragment = BrandShowsFragment.newInstance(stationBrandCode, stationIds);
            addFragmentOnTopWithFade(fragment, false);
        }
    };

    // One of brand's stations clicked
    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            StationListItem stationListItem = (StationListItem) v.getTag();

            // Switches playback to the tapped station, found by name among the init feed's root
            // stations, then rebuilds the items so the list marks the new selection.
            changeStation(app.initFeed.getRootStationByName(stationListItem.stationName), false);

            // Update adapter
            homePageManager.updateItems(brandStations, blocksFeed.getHighlightedBlocks(), blocksFeed.getBlocks(), stationBrandName, stationBrandColor);
            homeAdapter.notifyDataSetChanged(false);
        }
    };

    // ---------- Blocks Feed -----------
    // Get any promo banner atop of list
    private void startAppBlocksFeed() {
        com.renvolia.framework.utils.Log.d("BLO startAppBlocksFeed()");

        if (app == null || app.blocksFeed == null) {
            return;
        }

        // The feed is stopped before it is set up again, so a restart picks up the new URL and
        // settings.
        blocksFeed.stopFeed();

        // Set-up blocks feed
        blocksFeed.setUpdateInterval(10 * 60);
        blocksFeed.setMaxLoadErrors(0);
        blocksFeed.setBackgroundUpdate(true);
        // The URL template from the global config has its #BRAND_CODE# and #APP_ID# placeholders
        // filled with this brand and the app id.
        String url = app.globalConfigFeed.getValue("all", "apmBrandBlocksUrl")
                .replace("#BRAND_CODE#", stationBrandCode)
                .replace("#APP_ID#", APIManager.getBaseAppId());
        com.renvolia.framework.utils.Log.d("BLO appBlocksUrl: " + url);
        blocksFeed.setUrl(url);
        blocksFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object data) {
        com.renvolia.framework.utils.Log.d("UPD update()");
        // Station and current-station changes refresh only the stations part; blocks and
        // brand-shows changes rebuild everything.
        if (observable == app.appStationsFeed) {
            com.renvolia.framework.utils.Log.d("observable == appStationsFeed");
            refresh(true);
        } else if (observable == blocksFeed) {
            com.renvolia.framework.utils.Log.d("UPD observable == blocksFeed");
            refresh();
        } else if (observable == app.currentStationFeed) {
            com.renvolia.framework.utils.Log.d("observable == app.currentStationFeed");
            refresh(true);
        } else if (observable == app.brandShowsFeed) {
            com.renvolia.framework.utils.Log.d("observable == app.brandShowsFeed");
            refresh();
        }
    }
}
