/*
 * Keeps an in-memory list of "listened_until" subscriptions that record how far the user got into
 * on-demand audio, and passes each change on to its own observers. A single shared instance is
 * used, and init must run first so that audio events and HTTP responses reach it. Progress events
 * update, reorder or remove local entries. When the user is logged in, progress is also posted to
 * the server, at most once per throttle interval. Any successful request restarts the
 * subscriptions feed, and the feed's result replaces the local list. On PLAYING, the stored
 * position decides whether the player seeks forward or restarts from zero.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ListeningManager
	extends Observable
	implements AudioEventListener, HttpUtils.ResponseListener, Observer
{

	/**
	 * Subscription type used when fetching the list and when posting or deleting progress.
	 */
	private final static String SUBSCRIPTION_TYPE = "listened_until";

	protected ListenMainApplication app;

	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static ListeningManager instance;

	/**
	 * Sends progress POSTs and DELETEs; once init has registered this object, the results arrive
	 * in onSuccess or onFailure.
	 */
	private HttpUtils httpUtils = new HttpUtils();

    private SubscriptionsFeed subscriptionsFeed = new SubscriptionsFeed();

    private static final int UPDATE_INTERVAL_SECS = 60;
    private static final int UPDATE_PROGRESS_INTERVAL_MS = 10000;

    /**
     * A copy-on-write list, so the for-each loops iterate a snapshot while progress events or feed
     * updates replace entries.
     */
    private List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

    /**
     * Playlist index seen at the last PLAYING event, read back in the STOPPED case.
     */
    private int lastPlayedPlaylistIdx = 0;
	/**
	 * Time of the last progress POST, also reset on PLAYING; updateAudible posts only when more
	 * than UPDATE_PROGRESS_INTERVAL_MS have passed since it.
	 */
	private long lastProgressTimeStamp = 0;

	public static ListeningManager getInstance() {
		if (instance == null) {
			instance = new ListeningManager();
		}
		return instance;
	}

	private ListeningManager() {
		app = ListenMainApplication.getInstance();
	}

	/**
	 * Must be called once, after getInstance, before any events or responses are expected.
	 */
	public void init() {
		app.addAudioEventListener(this);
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

    /**
     * Starts or restarts polling for listened_until subscriptions; it is also called after each
     * successful request so that the local list is refetched from the server.
     */
    public void startSubscriptionsFeed() {
        // Get Subscriptions Feed
        subscriptionsFeed.stopFeed();
        subscriptionsFeed.addObserver(this);
        subscriptionsFeed.setMaxLoadErrors(2);
        subscriptionsFeed.setUpdateInterval(UPDATE_INTERVAL_SECS);
        String subscriptionsUrl = APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE);
        Log.d(TAG, "subscriptionsUrl: " + subscriptionsUrl);
        subscriptionsFeed.setUrl(subscriptionsUrl);
        subscriptionsFeed.startFeed();
    }

    /**
     * Stops polling and detaches this manager, so feed results no longer replace the local list.
     */
    public void stopSubscriptionsFeed() {
        subscriptionsFeed.stopFeed();
        subscriptionsFeed.deleteObserver(this);
    }

    /**
     * Records progress for one item: finds the matching entry through a probe Subscription built
     * from the numeric id, stores the seconds, moves the entry to the end and notifies observers.
     */
    public void updateAudible(AudibleOnDemandItem audibleOnDemandItem, int progressMs) {

        // Integer.parseInt throws NumberFormatException for a non-numeric id; audioEventReceived
        // catches it.
        Subscription subscription = new Subscription(Integer.parseInt(audibleOnDemandItem.id));
        // Integer division truncates, so 95400 ms is stored as 95 seconds.
        int progressSecs = progressMs / 1000;

        int subscriptionIdx = subscriptions.indexOf(subscription);
        if (subscriptionIdx >= 0) {
            // The earlier entry for this item is kept: it holds the episode the server sent
            subscription = subscriptions.get(subscriptionIdx);
            // Removing and then re-adding moves the entry to the end, so the most recently updated
            // item comes last in getAudibles order.
            subscriptions.remove(subscription);

        }
        subscription.value = String.valueOf(progressSecs);
        subscriptions.add(subscription);

        // Observers are told on every progress event, even though the server POST below is
        // throttled.
        setChanged();
        notifyObservers();

        if (app.isUserLoggedIn()) {
            // Update listened_until for this subscription, if 10 seconds have passed since the last update
            if (System.currentTimeMillis() - lastProgressTimeStamp > UPDATE_PROGRESS_INTERVAL_MS) {
                String addSubscriptionRequestBody = APIManager.getAddSubscriptionBody(SUBSCRIPTION_TYPE, progressSecs, audibleOnDemandItem.type, subscription.getEntityId());
                httpUtils.post(APIManager.getSubscriptionsUrl(), addSubscriptionRequestBody);
                // The timestamp is taken after posting, so with progress events every second a
                // POST goes out only about every ten seconds.
                lastProgressTimeStamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Does nothing when no entry matches; otherwise it removes the entry locally and asks the
     * server to delete it, using the id of the stored entry rather than the probe's.
     */
    public void deleteAudible(String audibleId) {
        Subscription subscription = new Subscription(Integer.parseInt(audibleId));
        int subscriptionIdx = subscriptions.indexOf(subscription);
        if (subscriptionIdx >= 0) {
            subscription = subscriptions.get(subscriptionIdx);
            subscriptions.remove(subscription);
            setChanged();
            notifyObservers();
            httpUtils.delete(APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE, subscription.getId()));
        }
    }

	/**
	 * Matches only entries whose getAudible() returns an item, comparing that item's string id.
	 */
	public boolean containsAudible(String id) {
        return getAudible(id) != null;
    }

	public boolean containsAudibles() {
        return subscriptions.size() > 0;
    }

    public int countAudibles() {
        return subscriptions.size();
    }

	/**
	 * Caps the result at 1000 items.
	 */
	public ArrayList<AudibleOnDemandItem> getAudibles() {
        return getAudibles(1000);
    }

	/**
	 * Walks the list in order and skips entries that have no audible or whose show is missing from
	 * app.showsFeed. order holds the list index, so a skipped entry leaves a gap (for example 0,
	 * 2). Once maxItems is reached, the remaining iterations add nothing.
	 */
	public ArrayList<AudibleOnDemandItem> getAudibles(int maxItems) {

        ArrayList<AudibleOnDemandItem> audibles = new ArrayList<AudibleOnDemandItem>();

        for (int i = 0; i < subscriptions.size(); i++) {
            if (audibles.size() < maxItems) {
                Subscription subscription = subscriptions.get(i);
                AudibleItem audibleItem = subscription.getAudible();
                if (audibleItem != null) {
                    AudibleOnDemandItem audibleOnDemandItem = audibleItem.toAudibleOnDemandItem();
                    // An exception during the show lookup is logged and only that item is skipped;
                    // the rest of the list is still built.
                    try {
                        // Set Show title
                        ShowItem showItem = app.showsFeed.getShowItem(audibleItem.getShowId());
                        if (showItem != null) {
                            audibleOnDemandItem.show = showItem.title;
                            audibleOnDemandItem.order = i;
                            audibles.add(audibleOnDemandItem);
                        } else {
                            Log.e(TAG, "audibleOnDemandItem: " + audibleOnDemandItem + " [No show found - " + audibleOnDemandItem.show + "]");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        Log.e(TAG, "audibleOnDemandItem: " + audibleOnDemandItem);
                        e.printStackTrace();
                    }
                }
            }
        }

        return audibles;
    }

	/**
	 * Returns the converted item for the first entry whose audible id equals id, or null.
	 */
	public AudibleOnDemandItem getAudible(String id) {

        for (Subscription subscription : subscriptions) {
            AudibleItem audibleItem = subscription.getAudible();
            if (audibleItem != null) {
                if (audibleItem.id.equals(id)) {
                    return audibleItem.toAudibleOnDemandItem();
                }
            }
        }
		return null;
	}

	/**
	 * A matching entry's value is in seconds and is returned in milliseconds (95 becomes 95000); a
	 * match with no value gives 0. The player's OnDemandInfo position is used only when no entry
	 * matches.
	 */
	public int getProgressMs(String audibleId) {

        for (Subscription subscription : subscriptions) {
            AudibleItem audibleItem = subscription.getAudible();
            if (audibleItem != null) {
                if (audibleItem.getId() == Integer.parseInt(audibleId)) {
                    if (subscription.value != null) {
                        return Integer.parseInt(subscription.value) * 1000;
                    }
                    return 0;
                }
            }
        }

        OnDemandInfo onDemandInfo = app.getOnDemandInfo(audibleId);
        if (onDemandInfo != null) {
            return onDemandInfo.position;
        }

		return 0;
	}

    /**
     * Sets every matching entry to "0" locally only; nothing is sent to the server and observers
     * are not notified.
     */
    public void resetProgressMs(String audibleId) {

        for (Subscription subscription : subscriptions) {
            AudibleItem audibleItem = subscription.getAudible();
            if (audibleItem != null) {
                if (audibleItem.getId() == Integer.parseInt(audibleId)) {
                    subscription.value = "0";
                }
            }
        }

    }
	
	//*****************
	//AudioEventListener
	//*****************
	
	@Override
	public void audioEventReceived(AudioEvent e) {
		// Any exception, such as a bad cast, an out-of-range index or a parse error, is printed
		// and the event is dropped.
		try {
			if (e.type == AudioEvent.AudioType.ON_DEMAND) {
				switch (e.state) {

                case PLAYING: {
                        // Expects the current playlist entry to be an AudibleOnDemandItem.
                        AudibleOnDemandItem audibleOnDemandItem = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                        lastPlayedPlaylistIdx = app.playlistIdx;
                        lastProgressTimeStamp = System.currentTimeMillis();

                        // On Playing
                        int progressMs = getProgressMs(audibleOnDemandItem.id);
                        int durationMs = audibleOnDemandItem.getDurationMs();

                        // With a duration of 1800000 and a stored 1790000, 1805000 >= 1800000, so
                        // progress resets and playback starts at 0. With a stored 600000 and the
                        // player at 0, it seeks to 600000. A nonzero player position is left
                        // alone.
                        if (progressMs + 15000 >= durationMs) {
                            resetProgressMs(audibleOnDemandItem.id);
                            app.seekOnDemand(0);
                        } else if (app.getOnDemandPosition() == 0) {
                            if (progressMs > 0 && progressMs + 15000 <= durationMs) {
                                // Seek to last position
                                app.seekOnDemand(progressMs);
                            }
                        }
                    }
                    break;

					
				case PROGRESS:
					if (e.data != null) {
						// On Progress
                        AudibleOnDemandItem audibleOnDemandItem = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                        int progressMs = e.data.getInt("progressMs");
                        int durationMs = e.data.getInt("durationMs");

                        // Past 30 s, the entry is removed when under 10 s remain (duration
                        // 1800000, progress 1795000 leaves 5000) and updated otherwise. Before 30
                        // s, only items already listed are updated, so a replay from zero
                        // overwrites older progress but a new item is not added.
                        if (progressMs > 30000) {
                            if (durationMs - progressMs < 10000) {
                                // Less than 10 seconds left...
                                deleteAudible(audibleOnDemandItem.id);
                            } else {
                                updateAudible(audibleOnDemandItem, progressMs);
                            }
                        } else if (containsAudible(audibleOnDemandItem.id)) {
                            updateAudible(audibleOnDemandItem, progressMs);
                        }
					}
					break;

				case STOPPED: {
                    // On Stopped
                    AudibleOnDemandItem audibleOnDemandItem = (AudibleOnDemandItem) app.playlist.get(lastPlayedPlaylistIdx);
                    }
                    break;

				default:
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//*******************
	//ResponseListener
	//*******************

	@Override
	public void onSuccess(String s, JSONObject jsonObject) {
        // Each successful POST or DELETE restarts the feed; exceptions from the restart are
        // discarded.
        try {
            startSubscriptionsFeed();
        } catch (Exception e) {
        }
	}

	@Override
	public void onFailure(String url, String s, int code) {
		// Only logs the failure; the local change already made stays in place.
		Log.e(TAG, "onFailure()");
		Log.e(TAG, "url: " + url);
		Log.e(TAG, "method: " + s);
		Log.e(TAG, "code: " + code);
	}

    //*************
    // Observer
    //*************

    @Override
    public void update(Observable observable, Object data) {
        // Reacts only to subscriptionsFeed with non-null data, and replaces the whole list, so any
        // local entry absent from the server list is dropped.
        if (observable == subscriptionsFeed) {
            if (data != null) {
                ArrayList<Subscription> subscriptionsArray = subscriptionsFeed.getSubscriptions();
                if (subscriptionsArray != null) {
                    subscriptions.clear();
                    subscriptions.addAll(subscriptionsArray);
                    setChanged();
                    notifyObservers();
                }
            }
        }
    }

    private static final String TAG = ListeningManager.class.getSimpleName();
}
