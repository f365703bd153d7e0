/*
 * Keeps the app's single in-memory list of followed shows in step with the server, and tells
 * registered listeners when that list or the set of hidden shows changes. A follow or unfollow
 * changes the list at once and then sends a POST or DELETE through HttpUtils. A successful
 * response restarts the subscriptions feed so the server's list is reloaded. Each load of that
 * feed replaces the local list and restarts the audibles feed for the visible subscribed shows,
 * and both feeds report back through update. init must run before any request so that responses
 * reach onSuccess and onFailure.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsManager implements HttpUtils.ResponseListener, Observer {

    private static final String TAG = SubscriptionsManager.class.getSimpleName();

    /**
     * Refresh interval of the subscriptions and audibles feeds, in seconds.
     */
    private static final int UPDATE_INTERVAL_SECS = 600;

    /**
     * The subscription type sent both in the feed URLs and in the follow body.
     */
    private static final String SUBSCRIPTION_TYPE = "subscribe";

    private static SubscriptionsManager instance = null;

    private HttpUtils httpUtils = new HttpUtils();
    private SubscriptionsFeed subscriptionsFeed = new SubscriptionsFeed();
    /**
     * Copy-on-write lists let getSubscribedShows and hasSubscription iterate while a feed callback
     * or a follow changes entries, without a ConcurrentModificationException.
     */
    private List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    /**
     * Ids of the shows the user has hidden; getSubscribedShows(true) leaves these out, which also
     * keeps them out of the audibles request.
     */
    private List<Integer> filteredSubscriptions = new CopyOnWriteArrayList<>();

    private AudiblesFeed audiblesFeed = new AudiblesFeed();

    private List<SubscriptionsListener> listeners = new ArrayList<>();

    private boolean initialised = false;

    private ListenMainApplication app;

    private SubscriptionsManager() {
        app = ListenMainApplication.getInstance();
    }

    public static SubscriptionsManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionsManager();
        }
        return instance;
    }

    public void init() {
        Log.d(TAG, "init()");
        // Guarded so that repeated calls register the response listener only once.
        if (!initialised) {
            httpUtils.setResponseListener(this);

            initialised = true;
        }
    }

    public void addListener(SubscriptionsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SubscriptionsListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Start the SubscriptionsFeed
     */
    public void startSubscriptionsFeed() {
        Log.d(TAG, "startSubscriptionsFeed()");

        // Called on every reload, including from onSuccess, so the feed is stopped before its
        // settings and URL are reset.
        subscriptionsFeed.stopFeed();
        subscriptionsFeed.addObserver(this);
        subscriptionsFeed.setMaxLoadErrors(0);

        subscriptionsFeed.setUpdateInterval(UPDATE_INTERVAL_SECS);

        String url = APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE);

        subscriptionsFeed.setUrl(url);
        subscriptionsFeed.startFeed();
    }

    /**
     * Stop the SubscriptionsFeed
     */
    public void stopSubscriptionsFeed() {
        Log.d(TAG, "stopSubscriptionsFeed()");
        subscriptionsFeed.stopFeed();
        subscriptionsFeed.deleteObserver(this);
    }


    /**
     * Add a show id to the list of subs
     */
    public void addSubscription(ShowItem show) {
        Log.d(TAG, "addSubscription(" + (show != null ? show.toString() : "null") + ")");

        // The stored record has no server id yet; onSuccess fills it in when the POST answer names
        // this show's entity.
        Subscription sub = new Subscription(show.getId());
        if (!subscriptions.contains(sub)) {

            subscriptions.add(sub); // TODO: optismistically add, should do error handling, revert or retry, etc.
            // Listeners are told before the request is sent, so the UI shows the follow at once.
            handleSubscriptionsUpdated();

            String body = APIManager.getAddSubscriptionBody(SUBSCRIPTION_TYPE, -1, show.getEntityType(), sub.getEntityId());
            Log.d(TAG, "body: " + body);
            String url = APIManager.getSubscriptionsUrl();
            httpUtils.post(url, body);
        }
    }

    /**
     * Remove a subscription by show id
     */
    public void removeSubscription(ShowItem show) {
        Log.d(TAG, "removeSubscription(" + (show != null ? show.toString() : "null") + ")");

        Subscription sub = new Subscription(show.getId());
        // Looks up the entry with a probe built from the show id, then uses the stored instance,
        // because only that instance carries the server id the DELETE URL needs.
        int index = subscriptions.indexOf(sub);
        if (index >= 0) {
            sub = subscriptions.get(index);
            subscriptions.remove(sub); // TODO: optismistically remove, should do error handling, revert or retry, etc.
            handleSubscriptionsUpdated();

            String url = APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE, sub.getId());
            httpUtils.delete(url);
        }
    }

    public boolean hasSubscription(ShowItem show) {
        boolean hasSub = false;
        if (show != null) {
            Log.d(TAG, "hasSubscription(" + show.toString() + ")");

            hasSub = subscriptions.contains(new Subscription(show.getId()));
        }
        return hasSub;
    }

    public void clearSubscriptions() {
        Log.d(TAG, "clearSubscriptions()");

        // Only the local list is emptied; listeners are not told and the feeds are left running.
        subscriptions.clear();
    }

    public void addSubscriptionFilter(ShowItem show) {
        Log.d(TAG, "addSubscriptionFilter(" + (show != null ? show.toString() : "null") + ")");

        if (show != null && !filteredSubscriptions.contains(show.getId())) {
            filteredSubscriptions.add(show.getId());
            handleSubscriptionsFilterUpdated();
        }
    }

    public void removeSubscriptionFilter(ShowItem show) {
        Log.d(TAG, "removeSubscriptionFilter(" + (show != null ? show.toString() : "null") + ")");

        if (show != null && filteredSubscriptions.contains(show.getId())) {
            // The cast selects List.remove(Object), so the id value is removed rather than the
            // element at that index.
            filteredSubscriptions.remove((Integer)show.getId());
            handleSubscriptionsFilterUpdated();
        }
    }

    public boolean hasSubscriptionFilter(ShowItem show) {
        Log.d(TAG, "hasSubscriptionFilter(" + show.toString() + ")");

        return show != null && filteredSubscriptions.contains(show.getId());
    }

    public List<ShowItem> getSubscribedShows(boolean excludeFiltered) {
        List<ShowItem> shows = new ArrayList<>();
        if (subscriptions != null) {
            for(Subscription s : subscriptions) {
                // Subscriptions whose show is unknown to app.showsFeed are skipped, so the result
                // can be shorter than countSubscriptions.
                ShowItem item = app.showsFeed.getShowItem(s.getEntityId());
                if (item != null) {
                    if (excludeFiltered) {
                        if (!hasSubscriptionFilter(item)) {
                            shows.add(item);
                        }
                    } else {
                        shows.add(item);
                    }
                }
            }
        }
        return shows;
    }

    public boolean hasSubscriptions() {
        return subscriptions.size() > 0;
    }

    public int countSubscriptions() {
        return subscriptions.size();
    }

    /**
     * Returns what the audibles feed last loaded; startAudiblesFeed clears it each time it runs.
     */
    public ArrayList<AudibleItem> getAudibles() {
        return audiblesFeed.getAllAudibles();
    }

    public void handleSubscriptionsUpdated() {
        for(SubscriptionsListener l : listeners) {
            l.subscriptionsUpdated();
        }
    }

    public void handleSubscriptionsFilterUpdated() {
        for(SubscriptionsListener l : listeners) {
            l.subscriptionsFilterUpdated();
        }
    }

    public void startAudiblesFeed() {
        Log.d(TAG, "startAudiblesFeed()");

        List<ShowItem> subscribedShows = new ArrayList<>();
        List<ShowItem> s = getSubscribedShows(true);
        for(ShowItem item : s) {
            if (item != null) {
                subscribedShows.add(item);
            }
        }

        // Cleared before the branch so that a user with no visible subscriptions sees no leftover
        // audibles.
        audiblesFeed.clear();

        if (subscribedShows.size() > 0) {

            audiblesFeed.stopFeed();
            audiblesFeed.setUpdateInterval(UPDATE_INTERVAL_SECS);
            audiblesFeed.setMaxLoadErrors(0);
            audiblesFeed.addObserver(this);
            // The URL lists only the visible subscribed shows, so a filter change takes effect the
            // next time this method runs.
            String url = APIManager.getAudiblesUrl(subscribedShows);
            audiblesFeed.setUrl(url);

            Log.d(TAG, "audiblesUrl: " + audiblesFeed.getUrl());

            audiblesFeed.startFeed();

        } else {
            // No request is made in this case, so listeners are told directly to redraw with the
            // emptied audibles.
            handleSubscriptionsUpdated();
        }
    }

    public void stopAudiblesFeed() {
        Log.d(TAG, "stopAudiblesFeed()");

        audiblesFeed.stopFeed();
        audiblesFeed.deleteObserver(this);
    }

    @Override
    public void onSuccess(String url, JSONObject response) {
        Log.d(TAG, "onSuccess()");
        Log.d(TAG, "url: " + url);
        try {
            Log.d(TAG, "body: " + response.toString(2));

            // A follow is answered with the server's record: its id goes to the record added
            // before it, so that an unfollow before the reload below sends the DELETE with it.
            JSONArray metadata = response.optJSONArray("entity_metadata");
            if (metadata != null && metadata.optJSONObject(0) != null) {
                int index = subscriptions.indexOf(new Subscription(metadata.optJSONObject(0).optInt("entity_id")));
                if (index >= 0) subscriptions.get(index).id = response.optInt("id");
            }

            // Every successful POST or DELETE reloads the list from the server, which replaces the
            // optimistic copy.
            startSubscriptionsFeed();
        } catch (JSONException e) {}
    }

    @Override
    public void onFailure(String url, String method, int statusCode) {
        // Failures are only logged; an optimistic add or remove stays in the local list until the
        // next feed load replaces it.
        Log.e(TAG, "onFailure()");
        Log.e(TAG, "url: " + url);
        Log.e(TAG, "method: " + method);
        Log.e(TAG, "code: " + statusCode);
    }

    @Override
    public void update(Observable o, Object arg) {

        if (o == subscriptionsFeed) {
            Log.d(TAG, "observable == subscriptionsFeed");

            // arg is either the parsed list or the JsonSyntaxException from
            // SubscriptionsFeed.parseData. In both cases the list is read back through
            // getSubscriptions, which still holds the last good parse after an error.
            if (arg != null) {
                Log.d(TAG, "data: " + arg.toString());

                ArrayList<Subscription> subs = subscriptionsFeed.getSubscriptions();

                if (subs != null) {
                    // Cleared and refilled rather than reassigned, so the same list instance stays
                    // in use.
                    subscriptions.clear();
                    subscriptions.addAll(subs);
                    handleSubscriptionsUpdated();

                    // Audibles are reloaded after each subscription load, because the shows they
                    // are fetched for may have changed.
                    startAudiblesFeed();
                }
            }

        } else if (o == audiblesFeed) {
            Log.d(TAG, "observable == audiblesFeed");
            Log.d(TAG, "size: " + audiblesFeed.getAllAudibles().size());

            // Audible results only trigger a redraw; listeners read them through getAudibles.
            handleSubscriptionsUpdated();
        }
    }

    /**
     * subscriptionsUpdated fires for list changes and audible loads; subscriptionsFilterUpdated
     * fires only for filter changes.
     */
    public interface SubscriptionsListener {
        void subscriptionsUpdated();
        void subscriptionsFilterUpdated();
    }
}
