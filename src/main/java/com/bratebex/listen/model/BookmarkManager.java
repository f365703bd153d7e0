/*
 * Keeps the user's bookmarks as an in-memory subscription list and changes it at once on add or
 * delete, then sends the matching POST or DELETE through `HttpUtils`. A successful response
 * restarts the subscriptions feed, which polls the server and replaces the whole list. Observers
 * of this manager are notified after each local change or feed refresh. `init` must run before
 * bookmarking so that HTTP results reach `onSuccess` and `onFailure`.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens in two directions: HTTP results through `ResponseListener`, and subscriptions feed
 * updates through `Observer`.
 */
public class BookmarkManager extends Observable implements HttpUtils.ResponseListener, Observer {

    private static final String TAG = "BookmarkManager";

    /**
     * 10 * 60 = 600 seconds between feed polls.
     */
    private static final int UPDATE_INTERVAL_SECS = 10 * 60;    // every 10 mins
    private static final String SUBSCRIPTION_TYPE = "bookmark";

    protected ListenMainApplication app;

    private HttpUtils httpUtils = new HttpUtils();
    private SubscriptionsFeed subscriptionsFeed = new SubscriptionsFeed();
    /**
     * Copy-on-write, so iterating in `getBookmarkAudibles` works on a snapshot while `update`
     * clears and refills the list.
     */
    private List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    private static BookmarkManager instance=null;

    private BookmarkManager() {
        app = ListenMainApplication.getInstance();
    }

    /**
     * Created lazily on first call without synchronization.
     */
    public static BookmarkManager getInstance() {
        if (instance==null) {
            instance = new BookmarkManager();
        }
        return instance;
    }

    public void init() {
        Log.d(TAG, "init()");
        httpUtils.setResponseListener(this);
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    @Override
    public void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }

    public void startSubscriptionsFeed() {
        Log.d(TAG, "startSubscriptionsFeed()");

        // Stopping first means a restart from `onSuccess` resets the running feed instead of
        // adding a second run. `Observable.addObserver` ignores an observer that is already
        // registered, so repeated starts do not cause duplicate updates.
        subscriptionsFeed.stopFeed();
        subscriptionsFeed.addObserver(this);
        subscriptionsFeed.setMaxLoadErrors(2);
        subscriptionsFeed.setUpdateInterval(UPDATE_INTERVAL_SECS);

        String subscriptionsUrl = APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE);
        Log.d(TAG, "subscriptionsUrl: " + subscriptionsUrl);
        subscriptionsFeed.setUrl(subscriptionsUrl);
        subscriptionsFeed.startFeed();
    }

    public void stopSubscriptionsFeed() {
        Log.d(TAG, "stopSubscriptionsFeed()");
        subscriptionsFeed.stopFeed();
        subscriptionsFeed.deleteObserver(this);
    }

    public void addBookmarkAudible(AudibleOnDemandItem audible) {
        Log.d(TAG, "addBookmarkAudible()");

        // `Integer.parseInt` throws `NumberFormatException` for a non-numeric id. The `contains`
        // check relies on `Subscription.equals` to match entries.
        Subscription subscription = new Subscription(Integer.parseInt(audible.id));
        // A bookmark already present is ignored, and no request is sent.
        if (!subscriptions.contains(subscription)) {
            subscriptions.add(subscription);
            setChanged();
            notifyObservers();

            String body = APIManager.getAddSubscriptionBody(SUBSCRIPTION_TYPE, -1, audible.type, subscription.getEntityId());
            Log.d(TAG, "body: " + body);
            httpUtils.post(APIManager.getSubscriptionsUrl(), body);
        }
    }

    public void deleteBookmarkAudible(String audibleId) {
        Log.d(TAG, "deleteBookmarkAudible()");

        Subscription subscription = new Subscription(Integer.parseInt(audibleId));
        int idx = subscriptions.indexOf(subscription);
        if (idx >= 0) {
            // The stored element is fetched, rather than using the probe, because its `getId()`
            // builds the DELETE URL.
            Subscription sub = subscriptions.get(idx);
            subscriptions.remove(sub);
            setChanged();
            notifyObservers();

            httpUtils.delete(APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE, sub.getId()));
        }
    }

    public boolean containsBookmarkAudible(String audibleId) {
        Subscription subscription = new Subscription(Integer.parseInt(audibleId));
        return (subscriptions.contains(subscription));
    }

    public boolean containsBookmarkAudibles() {
        return (subscriptions.size() > 0);
    }

    /**
     * Each result's `order` is its position in the subscription list. Any exception from the
     * conversion or the show-title lookup drops that bookmark from the result.
     */
    public ArrayList<AudibleOnDemandItem> getBookmarkAudibles() {
        ArrayList<AudibleOnDemandItem> audibles = new ArrayList<>();

        for (int i = 0; i < subscriptions.size(); i++) {
            Subscription subscription = subscriptions.get(i);
            AudibleItem audible = subscription.getAudible();
            if (audible != null) {
                try {
                    AudibleOnDemandItem item = audible.toAudibleOnDemandItem();
                    String showName = app.showsFeed.getShowItem(audible.getShowId()).title;
                    item.show = showName;
                    item.order = i;
                    audibles.add(item);
                } catch (Exception ex) {
                    // todo handle error
                }
            }
        }

        return (audibles);
    }

    /**
     * Returns the first subscription whose audible id matches, or null if none does.
     */
    public AudibleOnDemandItem getBookmarkAudible(String id) {
        for (Subscription subscription : subscriptions) {
            AudibleItem audible = subscription.getAudible();
            if (audible != null && audible.id.equals(id)) {
                return (audible.toAudibleOnDemandItem());
            }
        }
        return null;
    }

    /**
     * Does not notify observers; the list stays empty until a later feed update or local add.
     */
    public void clearBookmarkAudibles() {
        Log.d(TAG, "clearBookmarkAudibles()");
        subscriptions.clear();
    }

    /**
     * Restarting the feed after any add or delete re-syncs the local list, including server-side
     * ids. If `toString(2)` throws, the restart is skipped.
     */
    @Override
    public void onSuccess(String url, JSONObject body) {
        Log.d(TAG, "onSuccess()");
        Log.d(TAG, "url: " + url);
        try {
            Log.d(TAG, "body: " + body.toString(2));

            // bookmark added or deleted
            startSubscriptionsFeed();

        } catch (JSONException ex) {
            // todo handle error
        }
    }

    /**
     * Only logs, so the optimistic local add or delete stays in place.
     */
    @Override
    public void onFailure(String url, String httpMethod, int statusCode) {
        Log.e(TAG, "onFailure()");
        Log.e(TAG, "url: " + url);
        Log.e(TAG, "method: " + httpMethod);
        Log.e(TAG, "code: " + statusCode);
        // todo handle error
    }

    @Override
    public void update(Observable o, Object data) {
        if (o == subscriptionsFeed) {
            Log.d(TAG, "observable == subscriptionsFeed");
            // The feed's stored subscriptions replace the list, not `data` itself. The local
            // variable shadows the field, hence `this.subscriptions`.
            if (data != null) {
                Log.d(TAG, "data: " + data.toString());

                ArrayList<Subscription> subscriptions = subscriptionsFeed.getSubscriptions();
                if (subscriptions != null) {
                    Log.d(TAG, "updatedSubscriptions: " + subscriptions.toString());
                    this.subscriptions.clear();
                    this.subscriptions.addAll(subscriptions);
                    setChanged();
                    notifyObservers();
                }
            }
        }
    }
}
