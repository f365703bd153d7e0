/*
 * Hosts the search screen: an action-bar SearchView sends queries to the SearchPageManager
 * singleton, and a ViewPager2 with swiping disabled shows one SearchListFragment per result
 * category. The page count is chosen in onViewCreated from whether shows are enabled.
 * TabLayoutMediator then binds tabs to the pager, and each tab gets a custom view whose font and
 * colour are restyled whenever a page is selected. The fragment exposes itself through a static
 * instance between onCreateView and onDestroyView so that list pages can call switchPage.
 * Destroying the view clears the manager's results.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.search.SearchType;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renvolia.framework.utils.Utils;
import com.renvolia.framework.view.TypefaceManager;

public class SearchFragment extends ListenFragment {

    /*
    / Members
    /-------------------------------*/
    private static final String TAG = SearchFragment.class.getSimpleName();
    /**
     * Fixed page positions shared by the adapter, which builds pages from them, and by switchPage,
     * which jumps to them.
     */
    private static final int ALL_PAGE_IDX = 0;
    private static final int STATIONS_PAGE_IDX = 1;
    private static final int PODCASTS_PAGE_IDX = 2;
    private static final int SHOWS_PAGE_IDX = 3;

    /**
     * The three-page layout drops the shows page, which is last, so the other indices stay valid
     * in both layouts.
     */
    private static final int NUM_PAGES = 4;
    private static final int NUM_PAGES_NO_SHOWS = 3;

    private ViewPager2 pgrSearch;

    private SearchPagerAdapter pagerAdapter;

    /**
     * Read live by the adapter's getItemCount; it is set in onViewCreated after the adapter is
     * attached but before TabLayoutMediator builds one tab per item.
     */
    private int numPages = NUM_PAGES;
    private SearchView searchView = null;
    /**
     * Last accepted query; it is written back into the SearchView when the menu is prepared again
     * and reset to null when the field is emptied.
     */
    private String currentQuery = null;


    /*
    / Inits
    /-------------------------------*/
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Non-null only between onCreateView and onDestroyView, so callers such as the list pages'
     * more buttons depend on this view existing.
     */
    private static SearchFragment instance = null;
    public static SearchFragment getInstance() {
        return instance;
    }


    /*
    / Fragment
    /-------------------------------*/
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
    / Lifecycle
    /-------------------------------*/

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);

        rootView.setBackgroundColor(app.getAppBackgroundColor());

        pgrSearch = rootView.findViewById(R.id.pgrSearch);
        pagerAdapter = new SearchPagerAdapter(getLifecycleActivity());
        pgrSearch.setAdapter(pagerAdapter);
        pgrSearch.registerOnPageChangeCallback(onPageChangeCallback);
        pgrSearch.setUserInputEnabled(false); //Disable swiping between tabs

        // Required for onPrepareOptionsMenu to be called, and that is where the search view is
        // configured.
        setHasOptionsMenu(true);

        instance = SearchFragment.this;

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");

        // Must run before the mediator is attached, since the mediator creates tabs from the
        // adapter's item count at that moment.
        if (SearchPageManager.getInstance().isEnabledShows()) {
            numPages = NUM_PAGES;
        } else {
            numPages = NUM_PAGES_NO_SHOWS;
        }
        Log.d(TAG, "numPages: " + numPages);

        // The mediator's configure callback is left empty; tab titles come from the custom views
        // set in the loop below.
        TabLayout tabLyt = view.findViewById(R.id.lytTab);
        //Tab views are set below
        new TabLayoutMediator(tabLyt, pgrSearch, (tab, position) -> {
        }).attach();

        // updateTab casts each custom view itself to TextView, so styling works only when the
        // inflated tab root is the text view.
        for (int i = 0; i < tabLyt.getTabCount(); i++) {
            TabLayout.Tab tab = tabLyt.getTabAt(i);
            tab.setCustomView(pagerAdapter.getTabView(i));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu()");

        // Expands the search action view each time the menu is prepared, so the field shows open
        // and unfocused-icon mode is turned off.
        MenuItem menuItem = menu.findItem(R.id.menSearchView);
        if (menuItem != null) {
            menuItem.expandActionView();
            searchView = (SearchView) menuItem.getActionView();
            if (searchView != null) {
                searchView.setIconified(false);
                searchView.setOnQueryTextListener(queryListener);
                searchView.setQueryHint(app.getLanguageString("search_hint"));
                // Passing false restores the text without submitting it, so no new search starts.
                if (currentQuery != null) {
                    searchView.setQuery(currentQuery, false);
                }
                // Removes the default width cap so the field can fill the toolbar.
                searchView.setMaxWidth(Integer.MAX_VALUE);
            }
        }

    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");

        if (searchView != null) {
            searchView.clearFocus();
        }
        // Results don't outlive the screen, and resetting instance stops getInstance from
        // returning a fragment without views.
        SearchPageManager.getInstance().clear();
        instance = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Drops focus from the search field whenever the screen pauses.
        if (searchView != null) {
            searchView.clearFocus();
        }
        super.onPause();
    }


    /*
    / Actions
    /-------------------------------*/
    public void switchPage(SearchType type) {
        // Maps each category to its fixed page; any other value is ignored. Changing the page
        // fires onPageSelected, which restyles the tabs.
        switch (type) {
            case ALL:
                pgrSearch.setCurrentItem(ALL_PAGE_IDX);
                break;
            case STATIONS:
                pgrSearch.setCurrentItem(STATIONS_PAGE_IDX);
                break;
            case PODCASTS:
                pgrSearch.setCurrentItem(PODCASTS_PAGE_IDX);
                break;
            case SHOWS:
                pgrSearch.setCurrentItem(SHOWS_PAGE_IDX);
                break;
            default:
                break;
        }
    }


    /*
    / Internal
    /-------------------------------*/
    private void updateTabs() {
        // Called from onPageSelected; it restyles every tab against the pager's current item. An
        // exception is printed rather than rethrown, so a failing tab ends the loop but not the
        // page change.
        TabLayout tabLyt = rootView.findViewById(R.id.lytTab);
        try {
            for (int i = 0; i < tabLyt.getTabCount(); i++) {
                TabLayout.Tab tab = tabLyt.getTabAt(i);
                updateTab(tab);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateTab(TabLayout.Tab tab) {
        try {
            TextView txtTab = (TextView)tab.getCustomView();
            // The selected tab gets the semi-bold face and the selected colour, and the others get
            // the regular face and the unselected colour; fonts are looked up by file name through
            // TypefaceManager.
            if (tab.getPosition() == pgrSearch.getCurrentItem()) {
                txtTab.setTypeface(TypefaceManager.getTypeface("Montserrat-SemiBold.ttf"), Typeface.NORMAL);
                txtTab.setTextColor(getResources().getColor(R.color.my_list_tab_selected_text));
            } else {
                txtTab.setTypeface(TypefaceManager.getTypeface("Montserrat-Regular.ttf"), Typeface.NORMAL);
                txtTab.setTextColor(getResources().getColor(R.color.my_list_tab_unselected_text));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /*
    / Listeners
    /-------------------------------*/
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Log.d(TAG, "onQueryTextSubmit()");
            Log.d(TAG, "query: " + query);

            // Checks the network first, then the length, which must be 2 to 100 characters
            // inclusive. For example, "a" shows the short toast and a 101-character query shows
            // the long one. Only an accepted query clears focus, starts the search and is
            // remembered.
            if (Utils.isNetworkConnected(getContext())) {
                if (query.length() < 2) {
                    Toast.makeText(getLifecycleActivity(),app.getLanguageString("search_query_short"),Toast.LENGTH_LONG).show();
                } else if(query.length() > 100) {
                    Toast.makeText(getLifecycleActivity(),app.getLanguageString("search_query_long"),Toast.LENGTH_LONG).show();
                } else {
                    searchView.clearFocus();
                    SearchPageManager.getInstance().search(query);
                    currentQuery = query;
                }
            } else {
                //Show error about search not available in offline mode
                Toast.makeText(getLifecycleActivity(),app.getLanguageString("search_error"),Toast.LENGTH_LONG).show();
            }
            // Returning true marks the submit as handled, so the SearchView performs no default
            // submit action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Typing does not search; searches run only on submit. Emptying the field clears
            // results and the remembered query, and returning false leaves the rest to the
            // SearchView.
            if (query == null || query.length() == 0) {
                SearchPageManager.getInstance().clear();
                currentQuery = null;
            }
            return false;
        }
    };

    /**
     * Restyling on selection covers both tab taps and switchPage calls.
     */
    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            updateTabs();
        }
    };


    /*
    / Pager
    /-------------------------------*/
    private class SearchPagerAdapter extends FragmentStateAdapter {
        /**
         * Builds one SearchListFragment per position from the shared index constants; the count
         * comes from numPages, so the shows page is left out when shows are disabled.
         */
        public SearchPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case ALL_PAGE_IDX:
                    return SearchListFragment.newInstance(SearchType.ALL);
                case STATIONS_PAGE_IDX:
                    return SearchListFragment.newInstance(SearchType.STATIONS);
                case PODCASTS_PAGE_IDX:
                    return SearchListFragment.newInstance(SearchType.PODCASTS);
                case SHOWS_PAGE_IDX:
                    return SearchListFragment.newInstance(SearchType.SHOWS);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return numPages;
        }

        public View getTabView(int position) {
            // Inflated without a parent because TabLayout attaches it as the tab's custom view.
            View tab = LayoutInflater.from(SearchFragment.this.getContext()).inflate(R.layout.tab_my_list, null);
            TextView titleTv = tab.findViewById(R.id.txtTab);
            switch (position) {
                case ALL_PAGE_IDX:
                    String txtAll = app.getLanguageString("search_all");
                    // Titles shorter than six characters get two spaces on each side, so "All"
                    // becomes "  All  ", which widens the first tab.
                    if (txtAll.length() < 6) {
                        txtAll = "  " + txtAll + "  ";
                    }
                    titleTv.setText(txtAll); break;
                case STATIONS_PAGE_IDX:
                    titleTv.setText(app.getLanguageString("search_stations")); break;
                case PODCASTS_PAGE_IDX:
                    titleTv.setText(app.getLanguageString("search_podcasts")); break;
                case SHOWS_PAGE_IDX:
                    titleTv.setText(app.getLanguageString("search_shows")); break;
            }
            return tab;
        }
    }

}
