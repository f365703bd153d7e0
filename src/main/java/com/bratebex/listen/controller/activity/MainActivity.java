package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.BrandFragment;
import com.bratebex.listen.controller.fragment.BrowserFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.SearchFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.ShowsFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.LogoutFeed;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.model.welredor.WelredorManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;

/**
 * The main screen: a tab bar (home, stations, shows, my list, settings) over a stack of fragments,
 * the play bar and a toolbar with search and cast. Fragments are added on top of the tab's root
 * fragment and popped by back or their close buttons; back on a tab root returns to the tab shown
 * before it.
 */
public class MainActivity extends ListenActivity implements SourcepointManager.SourcepointEventHandler
{
    protected static MainActivity mainActivityInstance = null;

    public static MainActivity getMainActivityInstance() { return mainActivityInstance; }

    /**
     * The tab shown, -1 before the first.
     */
    protected int currentPage = -1;

    /**
     * Tabs to return to with back, the last one first.
     */
    protected ArrayList<Integer> tabBackStack = new ArrayList<>();

    protected LinearLayout navMenu;
    protected TextView txtMenuShows;
    private Toolbar tlbMain;
    private TextView txtToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (app != null && app.frameworkInitialised)
        {
            mainActivityInstance = this;

            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

            tlbMain = findViewById(R.id.tlbMain);
            tlbMain.setBackgroundColor(listenApp.getAppColor());
            txtToolbar = findViewById(R.id.txtToolbar);
            setSupportActionBar(tlbMain);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            navMenu = findViewById(R.id.navMenu);
            txtMenuShows = findViewById(R.id.txtMenuShows);
            initNavBar();

            View btnNowPlaying = findViewById(R.id.btnNowPlaying);
            btnNowPlaying.setContentDescription(listenApp.getLanguageString("access_playbar_button", "access_suffix_button"));
            btnNowPlaying.setOnClickListener(onNowPlayingButtonListener);

            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
            {
                @Override
                public void onBackStackChanged()
                {
                    updateToolbarParent(getSupportFragmentManager().getBackStackEntryCount());
                }
            });

            switchPage(0, true);

            // The consent message of the consent platform, when the app uses one
            if (SourcepointManager.getInstance().isEnabled())
            {
                SourcepointManager.getInstance().buildGDPRConsentLib(this);
                SourcepointManager.getInstance().loadMessage();
            }

            // Plays the current station at start when the user has autoplay on, unless a link
            // says what to open.
            if (savedInstanceState == null && listenApp.isAutoPlay() && listenApp.currentStation != null
                    && !listenApp.isPlaying() && !DeepLinkManager.getInstance().hasLink())
            {
                changeStation(listenApp.currentStation, false);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mainActivityInstance = this;

        // A link from the start screen, a notification or a promo that is still waiting
        if (app != null && app.frameworkInitialised && DeepLinkManager.getInstance().hasLink())
        {
            DeepLink link = DeepLinkManager.getInstance().getDeepLink();
            DeepLinkManager.getInstance().clearLink();
            handleDeepLink(link);
        }

        // An Alexa account linking redirect handed on by the start screen: its code is exchanged
        AlexaAccountManager.getInstance().linkAppToApp();
    }

    @Override
    public void onDestroy()
    {
        if (mainActivityInstance == this)
        {
            mainActivityInstance = null;
        }
        SourcepointManager.getInstance().dispose();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOGIN_ACTIVITY_ID)
        {
            // A station that needed a login plays once the user is logged in.
            if (listenApp.postLoginStation != null && listenApp.isUserLoggedIn())
            {
                requestLocationPermission();
            }
        }
        else if (requestCode == NOW_PLAYING_ACTIVITY_ID && resultCode == Activity.RESULT_OK && data != null)
        {
            // "View all" on the now playing screen: the page to show and the show to open on it
            switchPage(data.getIntExtra("page", 0), false);
            ShowItem show = (ShowItem) data.getSerializableExtra("show");
            if (show != null)
            {
                openShow(show);
            }
        }
    }

    //
    // Toolbar
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.menSearchView);
        searchItem.setVisible(SearchPageManager.getInstance().isEnabled());
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                if (SearchFragment.getInstance() == null)
                {
                    AnalyticsManager.getInstance().sendPageView("/search/");
                    addFragmentOnTopWithFade(SearchFragment.newInstance(), false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                if (SearchFragment.getInstance() != null)
                {
                    closeFragmentOnTop();
                }
                return true;
            }
        });

        initCastButton(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            closeFragmentOnTop();
            return true;
        }
        return false;
    }

    public void updateToolbarText(String text)
    {
        if (txtToolbar != null)
        {
            txtToolbar.setText(text);
        }
    }

    /**
     * Shows the up arrow while a fragment is open over the tab's root (level above 1).
     */
    public void updateToolbarParent(int level)
    {
        if (getSupportActionBar() == null) return;

        boolean nested = level > 1;
        getSupportActionBar().setDisplayHomeAsUpEnabled(nested);
        if (nested)
        {
            getSupportActionBar().setHomeActionContentDescription(listenApp.getLanguageString("access_misc_back_button"));
        }
        else
        {
            updateToolbarText(listenApp.getBrandName());
            collapseSearch();
        }
    }

    private void collapseSearch()
    {
        Menu menu = tlbMain != null ? tlbMain.getMenu() : null;
        MenuItem searchItem = menu != null ? menu.findItem(R.id.menSearchView) : null;
        if (searchItem != null && searchItem.isActionViewExpanded())
        {
            searchItem.collapseActionView();
        }
    }

    //
    // Tabs
    //
    protected void initNavBar()
    {
        setTab(R.id.lytMenuHome, R.id.txtMenuHome, "main_navbar_home", "access_home_tab");
        setTab(R.id.lytMenuStations, R.id.txtMenuStations, "main_navbar_stations", "access_stations_tab");
        setTab(R.id.lytMenuShows, R.id.txtMenuShows, "main_navbar_shows", "access_shows_tab");
        setTab(R.id.lytMenuLater, R.id.txtMenuLater, "main_navbar_my_list", "access_my_list_tab");
        setTab(R.id.lytMenuSettings, R.id.txtMenuSettings, "main_navbar_settings", "access_settings_tab");
    }

    private void setTab(int tabId, int textId, String textKey, String accessKey)
    {
        ((TextView) navMenu.findViewById(textId)).setText(listenApp.getLanguageString(textKey));
        navMenu.findViewById(tabId).setContentDescription(listenApp.getLanguageString(accessKey, "access_suffix_tab"));
    }

    public void onHomeButtonListener(View v) { switchPage(0, false); }

    public void onStationsButtonListener(View v) { switchPage(1, false); }

    public void onShowsButtonListener(View v) { switchPage(2, false); }

    public void onLaterButtonListener(View v) { switchPage(3, false); }

    public void onSettingsButtonListener(View v) { switchPage(4, false); }

    /**
     * Opens the root fragment of a tab: 0 home, 1 stations, 2 shows, 3 my list, any other settings.
     * Choosing the tab shown pops back to its root, then scrolls it to the top. A tab reached by
     * back (fromHistory) is not remembered for back again.
     */
    public void switchPage(int pageNumber, boolean fromHistory)
    {
        if (currentPage != pageNumber)
        {
            int previousPage = currentPage;
            boolean isForward = currentPage > pageNumber;
            currentPage = pageNumber;

            if (!fromHistory && previousPage >= 0)
                tabBackStack.add(previousPage);

            tint();

            if (pageNumber == 0)
            {
                setFragmentRoot(HomeFragment.newInstance(), pageNumber, isForward);
                AnalyticsManager.getInstance().sendEvent("menu", "tab", "home", 0L);
                AnalyticsManager.getInstance().sendPageView("/home/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_home_page"));
            }
            else if (pageNumber == 1)
            {
                setFragmentRoot(StationsFragment.newInstance(), pageNumber, isForward);
                AnalyticsManager.getInstance().sendEvent("menu", "tab", "stations", 0L);
                AnalyticsManager.getInstance().sendPageView("/stations/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_all_stations_page"));
            }
            else if (pageNumber == 2)
            {
                setFragmentRoot(ShowsFragment.newInstance(), pageNumber, isForward);
                AnalyticsManager.getInstance().sendEvent("menu", "tab", "shows", 0L);
                AnalyticsManager.getInstance().sendPageView("/shows/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_shows_page"));
            }
            else if (pageNumber == 3)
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
            if (getSupportFragmentManager().getBackStackEntryCount() > 1)
                while (getSupportFragmentManager().getBackStackEntryCount() > 1)
                    getSupportFragmentManager().popBackStackImmediate();
            else
                scrollToTop(pageNumber);
        }

        updateToolbarParent(1);
    }

    public void scrollToTop(int position)
    {
        try
        {
            if (position == 0)
                HomeFragment.getInstance().scrollToTop();
            else if (position == 1)
                StationsFragment.getInstance().scrollToTop();
            else if (position == 2)
                ShowsFragment.getInstance().scrollToTop();
            else if (position == 3)
                MyListFragment.getInstance().scrollToTop();
            else
                SettingsFragment.getInstance().scrollToTop();
        }
        catch (Exception e)
        {
            // the tab's fragment is not up yet
        }
    }

    /**
     * Makes the fragment the root of the stack, sliding in from the side of the tab it came from.
     */
    public void setFragmentRoot(Fragment fragment, int page, boolean isForward)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;

        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        selectTab(page);

        fm.beginTransaction()
                .setCustomAnimations(isForward ? R.anim.slide_in_left : R.anim.slide_in_right, isForward ? R.anim.slide_out_right : R.anim.slide_out_left)
                .replace(R.id.lytContentFrame, fragment)
                .addToBackStack("page" + page)
                .commit();
        fm.executePendingTransactions();
    }

    private void selectTab(int page)
    {
        int[] tabs = {R.id.lytMenuHome, R.id.lytMenuStations, R.id.lytMenuShows, R.id.lytMenuLater, R.id.lytMenuSettings};
        for (int i = 0; i < tabs.length; i++)
        {
            navMenu.findViewById(tabs[i]).setSelected(i == Math.min(page, tabs.length - 1));
        }
    }

    //
    // Fragment stack
    //
    public void addFragmentOnTop(Fragment fragment, boolean removeExisting)
    {
        addFragment(fragment, removeExisting, null);
    }

    public void addFragmentOnTopWithFade(Fragment fragment, boolean removeExisting)
    {
        addFragment(fragment, removeExisting, new int[]{R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out});
    }

    /**
     * Opens a show's page with its artwork moving from the list into place.
     */
    public void addFragmentOnTopShow(Fragment fragment, ImageView sharedImage)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;

        FragmentTransaction transaction = fm.beginTransaction().setReorderingAllowed(true);
        if (sharedImage != null && sharedImage.getTransitionName() != null)
        {
            transaction.addSharedElement(sharedImage, sharedImage.getTransitionName());
        }
        transaction.replace(R.id.lytContentFrame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * With removeExisting the fragments already open over the tab's root are closed first.
     */
    private void addFragment(Fragment fragment, boolean removeExisting, int[] animations)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;

        if (removeExisting)
        {
            while (fm.getBackStackEntryCount() > 1)
                fm.popBackStackImmediate();
        }

        FragmentTransaction transaction = fm.beginTransaction();
        if (animations != null)
        {
            transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
        }
        transaction.replace(R.id.lytContentFrame, fragment)
                .addToBackStack(null)
                .commit();
        fm.executePendingTransactions();
    }

    public void closeFragmentOnTop()
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1 && !fm.isStateSaved())
        {
            fm.popBackStackImmediate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() <= 1 && !tabBackStack.isEmpty())
        {
            switchPage(tabBackStack.remove(tabBackStack.size() - 1), true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void switchToBrand(String brandCode)
    {
        addFragmentOnTop(BrandFragment.newInstance(brandCode), false);
    }

    private void openShow(ShowItem show)
    {
        AudiblesFragment fragment = AudiblesFragment.newInstance();
        fragment.setAnimEnabled(false);
        fragment.setShow(show);
        addFragmentOnTopWithFade(fragment, false);
    }

    //
    // My list
    //
    /**
     * The My list tab icon grows and settles back when an episode is added to the list.
     */
    public void startLaterAddedAnim()
    {
        View imgMenuLater = findViewById(R.id.imgMenuLater);
        if (imgMenuLater != null)
        {
            imgMenuLater.startAnimation(AnimationUtils.loadAnimation(this, R.anim.later_added));
        }
    }

    //
    // Play bar
    //
    private View.OnClickListener onNowPlayingButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (listenApp.currentStation != null || listenApp.playlist.size() > 0)
            {
                startTransitionActivity(new Intent(thisActivity, NowPlayingActivity.class), NOW_PLAYING_ACTIVITY_ID);
            }
        }
    };

    //
    // Links
    //
    /**
     * Opens what an app link points at: a tab, a show, a station (played when the link says so), a
     * brand, a web page, the login, premium or video event screens.
     */
    public void handleDeepLink(DeepLink link)
    {
        if (link == null) return;
        Log.d("LNK handleDeepLink(" + link + ")");

        switch (link.action)
        {
            case HOME:
                switchPage(0, false);
                break;

            case SHOWS:
                switchPage(2, false);
                break;

            case QUEUE:
            case MY_LIST:
                switchPage(3, false);
                break;

            case SETTINGS:
                switchPage(4, false);
                break;

            case LISTEN_AGAIN:
            case BOX_SET:
            case PODCAST:
            {
                ShowItem show = findShow(link.segment1);
                if (show != null)
                {
                    openShow(show);
                }
                break;
            }

            case RADIO:
            case STATION_CODE:
            {
                StationItem station = listenApp.initFeed.getStation(link.segment1);
                if (station == null) station = listenApp.initFeed.getRootStation(link.segment1);
                if (station != null)
                {
                    switchPage(0, false);
                    if (link.play)
                    {
                        changeStation(station, false);
                    }
                }
                break;
            }

            case WEB:
            {
                String url = link.getUrl();
                if (url != null)
                {
                    BrowserFragment fragment = BrowserFragment.newInstance();
                    fragment.setUrl(url);
                    fragment.setTitle(listenApp.getBrandName());
                    addFragmentOnTopWithFade(fragment, true);
                }
                break;
            }

            case LOGIN:
                if (!listenApp.isUserLoggedIn())
                {
                    Intent intent = new Intent(thisActivity, LoginActivity.class);
                    intent.putExtra("fromSettings", true);
                    startActivityForResult(intent, LOGIN_ACTIVITY_ID);
                }
                break;

            case BRAND:
                if (link.segment1 != null)
                {
                    switchToBrand(link.segment1);
                }
                break;

            case PREMIUM:
                if (!listenApp.isUserPremium())
                {
                    showPremiumDialog(0);
                }
                break;

            case EVENT:
            {
                VideoEventItem event = VideoManager.getInstance().getEvent(link.segment1);
                if (event != null)
                {
                    Intent intent = new Intent(thisActivity, VideoEventActivity.class);
                    intent.putExtra("videoEventItem", event);
                    startActivityForResult(intent, VIDEO_EVENT_ACTIVITY_ID);
                }
                break;
            }

            case ALEXA_FLOW:
                if (listenApp.isUserLoggedIn())
                {
                    startActivity(AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this));
                }
                else
                {
                    Intent intent = new Intent(thisActivity, LoginActivity.class);
                    intent.putExtra("fromSettings", true);
                    intent.putExtra("alexaReasonText", listenApp.getLanguageString("alexa_login_reason"));
                    startActivityForResult(intent, LOGIN_ACTIVITY_ID);
                }
                break;

            default:
                break;
        }
    }

    /**
     * A show by its id, by the id of its box set station, or by its app link.
     */
    private ShowItem findShow(String key)
    {
        if (key == null) return null;
        ShowItem show = listenApp.showsFeed.getShowItem(key);
        if (show == null)
        {
            StationListItem station = listenApp.boxSetStationsFeed.getStationListItem(key);
            if (station != null)
            {
                show = listenApp.showsFeed.getShowItemByStationId(station.stationId);
            }
        }
        if (show == null)
        {
            show = listenApp.showsFeed.getShowItemByAppUrl(key);
        }
        return show;
    }

    //
    // Account
    //
    /**
     * Ends the session on the backend, forgets the user here and starts the app's data again as a
     * logged out user.
     */
    public void logout()
    {
        AnalyticsManager.getInstance().sendEvent("login", "logout", null, 0L);

        final LogoutFeed logoutFeed = new LogoutFeed();
        logoutFeed.setUpdateInterval(-1);
        logoutFeed.setMaxLoadErrors(0);
        logoutFeed.setUrl(APIManager.getLogoutUrl(listenApp.getAuthorizationToken()));
        logoutFeed.addObserver(new java.util.Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                logoutFeed.deleteObservers();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onLoggedOut();
                    }
                });
            }
        });
        logoutFeed.startFeed();
    }

    private void onLoggedOut()
    {
        listenApp.setAuthorizationInfo(null, null, 0);
        listenApp.settings.delete("userIdv9");
        listenApp.settings.save();
        listenApp.initFeed.setUserId("-1");

        RevenueCatManager.getInstance().logout();
        WelredorManager.getInstance().resetIdentity();
        SubscriptionsManager.getInstance().clearSubscriptions();
        BookmarkManager.getInstance().clearBookmarkAudibles();

        listenApp.startInitFeed(this);

        // The tab shown is built again for a logged out user
        int page = currentPage;
        currentPage = -1;
        switchPage(page, true);
    }

    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);

        if (observable == listenApp.initFeed)
        {
            listenApp.initFeed.deleteObserver(this);
        }
    }

    //
    // Consent
    //
    @Override
    public void consentReady()
    {
        boolean granted = SourcepointManager.getInstance().getConsent() != null;
        listenApp.settings.set("gdprConsent", granted);
        listenApp.settings.save();
        SerendipityManager.getInstance().setConsentsGranted(granted);
    }
}
