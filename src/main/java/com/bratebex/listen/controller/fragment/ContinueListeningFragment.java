/*
 * Lists the audibles held by ListeningManager, with swipe-to-delete, play and preview actions, and
 * swaps in an empty panel or a login prompt when there is nothing to show. The fragment observes
 * ListeningManager between onCreateView and onDestroyView, and each notification posts a fresh
 * list submission to the UI thread. On every resume, refresh chooses between the login, empty and
 * list panels. Playing an item replaces the app playlist with that single item and resumes a
 * little before the saved position.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.adapter.MyListAdapter;
import com.bratebex.listen.controller.adapter.SwipeToDeleteCallback;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.MyListPageManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class ContinueListeningFragment extends ListenFragment implements Observer {

    /**
     * Set when the view is created and cleared in onDestroyView, so getInstance returns null
     * whenever no view exists.
     */
    private static ContinueListeningFragment instance;

    private ScrollView lytEmpty;
    private ScrollView lytLogin;
    private RecyclerView recItems;
    private MyListAdapter myListAdapter;
    private MyListPageManager myListPageManager = new MyListPageManager();

    public static ContinueListeningFragment newInstance() {
        ContinueListeningFragment fragment = new ContinueListeningFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public static ContinueListeningFragment getInstance() {
        return instance;
    }

    public ContinueListeningFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_continue_listening, container, false);

        // All view setup depends on app; if it is null, none of the view fields are assigned.
        if (app != null) {
            lytEmpty = (ScrollView) rootView.findViewById(R.id.lytEmpty);
            TextView txtInfo1 = (TextView) lytEmpty.findViewById(R.id.txtInfo1);
            txtInfo1.setText(app.getLanguageString("my_list_continue_empty_info1"));
            String info2Text = app.getLanguageString("my_list_continue_empty_info2");
            TextView txtInfo2 = (TextView) lytEmpty.findViewById(R.id.txtInfo2);
            txtInfo2.setText(info2Text);

            lytLogin = (ScrollView) rootView.findViewById(R.id.lytLogin);
            TextView txtLogin = (TextView) lytLogin.findViewById(R.id.txtLogin);
            txtLogin.setText(app.getLanguageString("continue_listening_login"));

            CardView btnLogin = (CardView) lytLogin.findViewById(R.id.btnLogin);
            btnLogin.setCardBackgroundColor(app.getAppBackgroundColor());

            TextView txtTitle = (TextView) lytLogin.findViewById(R.id.txtTitle);
            txtTitle.setText(app.getLanguageString("continue_listening_login_button"));
            lytLogin.findViewById(R.id.lytButton).setOnClickListener(onLoginButtonListener);

            myListAdapter = new MyListAdapter();

            recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

            LinearLayoutManager layoutManager = new LinearLayoutManager(app);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recItems.setHasFixedSize(false);
            recItems.setLayoutManager(layoutManager);
            recItems.setAdapter(myListAdapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(myListAdapter));
            itemTouchHelper.attachToRecyclerView(recItems);

            // The audible button and the options button share one listener, and both open the
            // preview dialog.
            myListAdapter.setAudibleButtonListener(onOptionsButtonListener);
            myListAdapter.setPlayButtonListener(onPlayButtonListener);
            myListAdapter.setOptionsButtonListener(onOptionsButtonListener);

            myListAdapter.submitList(myListPageManager.getItems(ListeningManager.getInstance().getAudibles(), false));

            ListeningManager.getInstance().addObserver(this);

            // Only the empty case is handled here; the login check happens in refresh, which
            // onResume runs after the view is created.
            if (!ListeningManager.getInstance().containsAudibles()) {
                lytEmpty.setVisibility(View.VISIBLE);
                recItems.setVisibility(View.GONE);
            }
        }
        instance = this;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the observer stops ListeningManager from calling update against a view that no
        // longer exists.
        ListeningManager.getInstance().deleteObserver(this);
        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Other observables are ignored; the work is posted through recItems so it runs on the UI
        // thread.
        if (o == ListeningManager.getInstance()) {
            recItems.post(new Runnable() {
                @Override
                public void run() {
                    myListAdapter.submitList(myListPageManager.getItems(ListeningManager.getInstance().getAudibles(), false));

                    // This path does not check login state, so it never changes lytLogin.
                    if (!ListeningManager.getInstance().containsAudibles()) {
                        lytEmpty.setVisibility(View.VISIBLE);
                        recItems.setVisibility(View.GONE);
                    } else {
                        lytEmpty.setVisibility(View.GONE);
                        recItems.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void refresh() {
        // Precedence is logged out, then empty, then the list, and exactly one panel is left
        // visible.
        if (!app.isUserLoggedIn()) {
            lytLogin.setVisibility(View.VISIBLE);
            lytEmpty.setVisibility(View.GONE);
            recItems.setVisibility(View.GONE);
        } else if (!ListeningManager.getInstance().containsAudibles()) {
            lytEmpty.setVisibility(View.VISIBLE);
            lytLogin.setVisibility(View.GONE);
            recItems.setVisibility(View.GONE);
        } else {
            recItems.setVisibility(View.VISIBLE);
            lytEmpty.setVisibility(View.GONE);
            lytLogin.setVisibility(View.GONE);
        }
    }

    /**
     * Only logs; it does not scroll.
     */
    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
    }

    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view tag must hold an AudibleOnDemandItem for this cast and the calls below to
            // work.
            final AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();
            Log.d("AUD onPlayButtonListener()");
            Log.d("AUD onDemandItem: " + onDemandItem.toString());

            // Premium-only items show the premium dialog for non-premium users, and nothing plays.
            if (!app.isUserPremium() && onDemandItem.isPremiumOnly) {
                showPremiumDialog(0,
                        app.showsFeed.getShowItemByName(onDemandItem.show));
                return;
            } else {
                // Expired items are ignored without feedback.
                if (!onDemandItem.isExpired()) {
                    if (app.isPlaying()) {
                        app.stopStreaming();
                    }
                    if (!app.isOnDemandSelected(onDemandItem)) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    // Tapping the item that is already playing toggles pause, and the analytics
                    // event is sent only when the result is paused.
                    if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying()) {
                        app.pauseResumeOnDemand();

                        if (app.isOnDemandPaused()) {
                            AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0L);
                        }
                    } else {
                        AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0L);

                        // Any other tap replaces the playlist with just this item at index 0
                        // before playback is initialised.
                        app.stopOnDemand();
                        app.playlist.clear();
                        app.playlist.add(onDemandItem);
                        app.playlistIdx = 0;
                        updateNowPlaying();
                        app.initOnDemand(app.playlist, 0, false);

                        // Resume 15 seconds before the saved position, unless that is too close to the end
                        int startFrom = 0;
                        OnDemandInfo info = app.getOnDemandInfo(onDemandItem.id);
                        if (info != null) {
                            // With a 15000 ms interval, a position of 60000 in a 300000 ms item
                            // starts at 45000; a position of 290000 lies within the last interval
                            // and restarts at 0; a position of 10000 also starts at 0.
                            if (info.position > app.REWIND_INTERVAL_MSECS) {
                                startFrom = info.position - app.REWIND_INTERVAL_MSECS;
                                if (info.position > (info.duration - app.REWIND_INTERVAL_MSECS)) {
                                    startFrom = 0;
                                }
                            }
                        }

                        app.startOnDemand(startFrom);
                    }
                }
            }
        }
    };

    public View.OnClickListener onOptionsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog gets the episode, its show and the same play listener, so playing from
            // the preview goes through the same checks.
            EpisodePreviewDialogFragment dialog = EpisodePreviewDialogFragment.newInstance();
            AudibleOnDemandItem episode = (AudibleOnDemandItem) v.getTag();
            dialog.setEpisode(episode);
            dialog.setShow(app.showsFeed.getShowItemByName(episode.getShow()));
            dialog.setOnPlayClickListener(onPlayButtonListener);
            dialog.show(getChildFragmentManager(), "EpisodePreviewDialog");
        }
    };

    public View.OnClickListener onLoginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent loginActivity = new Intent(getLifecycleActivity(), LoginActivity.class);
            loginActivity.putExtra("fromSettings", true);
            // The code 1234 matches BrowserNoAuthFragment.LOGIN_ACTIVITY_ID; this class has no
            // onActivityResult, so the panels update through refresh when the fragment resumes.
            startActivityForResult(loginActivity, 1234);
        }
    };
}
