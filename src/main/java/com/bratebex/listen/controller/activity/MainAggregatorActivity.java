/*
 * Adapts the shared main screen: it relabels the shows tab as podcasts, hides two nav items when
 * the shows feed has no shows, and maps tab indexes to root fragments. switchPage pushes the tab
 * being left onto tabBackStack unless the change comes from history, retints the bar, swaps the
 * root fragment and reports the page to analytics and accessibility. Tapping the tab already shown
 * instead unwinds its fragment stack or scrolls it to the top. scrollToTop uses the same index
 * mapping as switchPage, so the two methods must be changed together.
 */
package com.bratebex.listen.controller.activity;

import android.view.View;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.HomeAggregatorFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.PodcastsFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.bratebex.listen.utils.AnalyticsManager;

public class MainAggregatorActivity extends MainActivity
{
    /**
     * The base nav bar set-up runs first, and the relabelling and hiding below are applied on top
     * of it.
     */
    protected void initNavBar()
    {
        super.initNavBar();

        //	Rename Show tab
        txtMenuShows.setText(listenApp.getLanguageString("main_navbar_podcasts"));
        txtMenuShows.setContentDescription(listenApp.getLanguageString("access_podcasts_tab", "access_suffix_tab"));

        //	Hide My List and Podcasts if there are no shows
        if(listenApp.showsFeed.hasShows() == false)
        {
            navMenu.findViewById(R.id.lytMenuLater).setVisibility(View.GONE);
            navMenu.findViewById(R.id.lytMenuShows).setVisibility(View.GONE);
            // With the two layouts gone, a weight sum of 3 makes the remaining children share the
            // bar by their weights.
            navMenu.setWeightSum(3);
        }
    }

    public void switchPage(int pageNumber, boolean fromHistory)
    {
        //	If page changed
        if(currentPage != pageNumber)
        {
            // Saved before currentPage is overwritten, so the tab being left can be pushed for
            // back navigation.
            int previousPage = currentPage;

            //	True when the destination tab is left of the current one
            boolean isForward = (currentPage > pageNumber) ? true : false;

            currentPage = pageNumber;

            // A page reached from history is not pushed again, so going back through the history
            // does not add a new entry each time.
            if(!fromHistory)
                tabBackStack.add(previousPage);

            tint();

            // Index mapping is 0 home, 1 stations, 2 podcasts and 3 my list; any other value,
            // including negatives, falls through to settings.
            if(pageNumber == 0)
            {
                setFragmentRoot(HomeAggregatorFragment.newInstance(), pageNumber, isForward);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "home", 0L);
                AnalyticsManager.getInstance().sendPageView("/home/");

                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_home_page"));
            }
            else if(pageNumber == 1)
            {
                setFragmentRoot(StationsFragment.newInstance(), pageNumber, isForward);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "stations", 0L);
                AnalyticsManager.getInstance().sendPageView("/stations/");

                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_shows_page"));
            }
            else if(pageNumber == 2)
            {
                setFragmentRoot(PodcastsFragment.newInstance(), pageNumber, isForward);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "podcasts", 0L);
                AnalyticsManager.getInstance().sendPageView("/podcast/");

                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_podcasts_page"));
            }
            else if(pageNumber == 3)
            {
                setFragmentRoot(MyListFragment.newInstance(), pageNumber, isForward);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "later", 0L);
                AnalyticsManager.getInstance().sendPageView("/queue/");

                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_my_list_page"));
            }
            else
            {
                setFragmentRoot(SettingsFragment.newInstance(), pageNumber, isForward);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "settings", 0L);
                AnalyticsManager.getInstance().sendPageView("/settings/");

                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_settings_page"));
            }
        }
        else
        {
            // Re-selecting the current tab pops stacked fragments one at a time, synchronously,
            // until one entry remains; with 3 entries, two pops run. With one entry or none, the
            // page scrolls to the top instead.
            if(getSupportFragmentManager().getBackStackEntryCount() > 1)
                while(getSupportFragmentManager().getBackStackEntryCount() > 1)
                    getSupportFragmentManager().popBackStackImmediate();
            else
                scrollToTop(pageNumber);
        }

        // Runs on every call, both after a tab change and after a re-tap of the current tab.
        updateToolbarParent(1);
    }

    /**
     * Reaches each fragment through its class's getInstance rather than the fragment manager,
     * using the same mapping as switchPage, so 4 or any unknown index goes to settings.
     */
    public void scrollToTop(int position)
    {
        if(position == 0)
            HomeAggregatorFragment.getInstance().scrollToTop();
        else if(position == 1)
            StationsFragment.getInstance().scrollToTop();
        else if(position == 2)
            PodcastsFragment.getInstance().scrollToTop();
        else if(position == 3)
            MyListFragment.getInstance().scrollToTop();
        else
            SettingsFragment.getInstance().scrollToTop();
    }
}
