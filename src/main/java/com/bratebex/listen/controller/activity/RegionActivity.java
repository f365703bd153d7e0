package com.bratebex.listen.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.AllStationRegionFragment;
import com.bratebex.listen.controller.fragment.NearRegionFragment;
import com.bratebex.listen.controller.fragment.SearchRegionFragment;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.google.android.material.tabs.TabLayout;

/**
 * Chooses the regional version of a station ("stationId"): stations near the user, by postcode, or
 * from the list of all regions. The chosen region is stored and played by the tab's fragment, which
 * then closes this screen.
 */
public class RegionActivity extends ListenActivity
{
    private static final int NEAR_TAB = 0, SEARCH_TAB = 1, ALL_TAB = 2;

    private String stationId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);

        if (app != null && app.frameworkInitialised)
        {
            stationId = getIntent().getStringExtra("stationId");
            StationItem station = listenApp.initFeed.getStation(stationId);

            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
            setTitle(listenApp.getLanguageString("access_region_page"));
            AnalyticsManager.getInstance().sendPageView("/region/", stationId);

            findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
            ((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("region_header")
                    .replace("#STATION#", station != null && station.getRootAttribute("name") != null ? station.getRootAttribute("name") : ""));

            TabLayout lytTab = findViewById(R.id.lytTab);
            lytTab.addTab(lytTab.newTab().setText(listenApp.getLanguageString("region_near_tab")));
            lytTab.addTab(lytTab.newTab().setText(listenApp.getLanguageString("region_postcode_tab")));
            lytTab.addTab(lytTab.newTab().setText(listenApp.getLanguageString("region_all_tab")));
            lytTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
            {
                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    showTab(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab)
                {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab)
                {
                }
            });

            if (savedInstanceState == null)
            {
                showTab(NEAR_TAB);
            }
        }
    }

    private void showTab(int position)
    {
        Fragment fragment;
        if (position == SEARCH_TAB)
            fragment = new SearchRegionFragment();
        else if (position == ALL_TAB)
            fragment = new AllStationRegionFragment();
        else
            fragment = new NearRegionFragment();

        Bundle args = new Bundle();
        args.putString("stationId", stationId);
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lytRegionFrame, fragment)
                .commitNow();
    }

    public void onBackButtonListener(View view)
    {
        finish();
    }

    @Override
    protected void tint()
    {
    }
}
