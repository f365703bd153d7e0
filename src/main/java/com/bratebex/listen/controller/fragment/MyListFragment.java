/*
 * Hosts the My List tabs in a ViewPager2: Continue Listening, Subscriptions and Bookmarks, or only
 * Continue Listening when login is disabled. onCreateView sets the page count and the adapter.
 * onViewCreated links a TabLayout to the pager and gives each tab a custom text view. Each page
 * selection restyles the tabs, so the selected one gets the semibold font and the selected color.
 * While its view exists, the fragment can be reached through the static getInstance.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

public class MyListFragment extends ListenFragment {

	/**
	 * Three pages apply when login is enabled. Otherwise onCreateView lowers numPages to
	 * NUM_PAGES_NO_LOGIN, so getItemCount returns 1 and a single tab appears.
	 */
	private static final int NUM_PAGES = 3;
    private static final int NUM_PAGES_NO_LOGIN = 1;
    private int numPages = NUM_PAGES;

	private ViewPager2 pgrMyList;
	private MyListPagerAdapter pagerAdapter;

    /**
     * Page positions; createFragment and getTabView both switch on these values.
     */
    private static final int CONTINUE_LISTENING_PAGE_IDX = 0;
    private static final int SUBSCRIPTIONS_PAGE_IDX = 1;
    private static final int BOOKMARKS_PAGE_IDX = 2;
    private static final int DOWNLOADS_PAGE_IDX = 3;

    /**
     * Set in onCreateView and cleared in onDestroyView, so getInstance returns null whenever no
     * view exists.
     */
    private static MyListFragment instance;

	public static MyListFragment newInstance() {
		MyListFragment fragment = new MyListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public MyListFragment() {
	}

	public static MyListFragment getInstance() {return instance;}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_list, container, false);

        ((TabLayout) rootView.findViewById(R.id.lytTab)).setTabTextColors(app.getResources().getColor(R.color.my_list_tab_unselected_text), app.getResources().getColor(R.color.my_list_tab_selected_text));

        if (!app.isLoginEnabled()) numPages = NUM_PAGES_NO_LOGIN;

        pgrMyList = (ViewPager2) rootView.findViewById(R.id.pgrMyList);
        // The adapter and the page callback are set up only when a MainActivity instance exists.
        // onViewCreated uses pagerAdapter to build the tab views.
        if (MainActivity.getMainActivityInstance() != null) {
           pagerAdapter = new MyListPagerAdapter(this);
            pgrMyList.setAdapter(pagerAdapter);
            pgrMyList.registerOnPageChangeCallback(onPageChangeCallback);
            // Swiping is disabled, so pages change only when a tab is selected through the
            // mediator.
            pgrMyList.setUserInputEnabled(false);
		}
		instance = this;
		return rootView;
	}

	@Override
    public void onDestroyView() {
        super.onDestroyView();
		instance = null;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * The outer catch covers a missing TabLayout. updateTab catches its own failures, so one bad
     * tab does not stop the loop.
     */
    private void updateTabs() {
        TabLayout tl = (TabLayout) rootView.findViewById(R.id.lytTab);
        try {
	        for (int i = 0; i < tl.getTabCount(); i++) {
				updateTab(tl.getTabAt(i));
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }      

	
	/**
	 * Styles a tab by comparing its position with the pager's current item. If the custom view is
	 * missing or not a TextView, the exception is printed and the tab is left unchanged.
	 */
	private void updateTab(TabLayout.Tab tab) {
		try {
			TextView tv = (TextView) tab.getCustomView();		
	        if (tab.getPosition() == pgrMyList.getCurrentItem()) {
	        	tv.setTypeface(TypefaceManager.getTypeface("Montserrat-SemiBold.ttf"), Typeface.NORMAL);
	        	tv.setTextColor(getContext().getResources().getColor(R.color.my_list_tab_selected_text));
	        } else {
	        	tv.setTypeface(TypefaceManager.getTypeface("Montserrat-Regular.ttf"), Typeface.NORMAL);
	        	tv.setTextColor(getContext().getResources().getColor(R.color.my_list_tab_unselected_text));
	        } 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mediator creates one tab per adapter item. Its configure callback leaves the tabs empty
	 * because their text comes from custom views. Those views are set after attach, since the tabs
	 * exist only from then on.
	 */
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TabLayout tabLayout = view.findViewById(R.id.lytTab);
        new TabLayoutMediator(tabLayout, pgrMyList,
            (tab, position) -> {
            }
        ).attach();

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.getTabView(i));
        }
    }

	/**
	 * Fires on each tab selection and restyles every tab, not just the two that changed.
	 */
	private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			updateTabs();
		}

	};

	/**
	 * Only logs; this screen does no scrolling.
	 */
	public void scrollToTop() {
		Log.d("SCR scrollToTop()");
	}

	/**
	 * Builds pages by position. A position outside the three known indices makes createFragment
	 * return null.
	 */
	private class MyListPagerAdapter extends FragmentStateAdapter {

		public MyListPagerAdapter(FragmentActivity fa) {
			super(fa);
		}

		public MyListPagerAdapter(Fragment f) {
			super(f);
		}

		@Override
		public Fragment createFragment(int position) {
			switch (position) {
				case CONTINUE_LISTENING_PAGE_IDX:
					return new ContinueListeningFragment();
				case SUBSCRIPTIONS_PAGE_IDX:
					return new SubscriptionsFragment();
				case BOOKMARKS_PAGE_IDX:
					return new BookmarksFragment();
			}
			return null;
		}

		@Override
		public int getItemCount() {
			return numPages;
		}

		/**
		 * Inflated without a parent because the tab adds the view itself. The label is a localized
		 * string chosen by position.
		 */
		public View getTabView(final int position) {
			View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab_my_list, null);
            TextView tv = (TextView) tab.findViewById(R.id.txtTab);
			switch (position) {
				case CONTINUE_LISTENING_PAGE_IDX:
					tv.setText(app.getLanguageString("my_list_continue_listening"));
					break;
				case SUBSCRIPTIONS_PAGE_IDX:
                    tv.setText(app.getLanguageString("show_subscriptions"));
                    break;
				case BOOKMARKS_PAGE_IDX:
					tv.setText(app.getLanguageString("my_list_bookmarks"));
					break;
                case DOWNLOADS_PAGE_IDX:
                    tv.setText("*DOWNLOADS*");
                    break;
			}
			return tab;
		}

	}

}
