/*
 * Downloads the user's subscription list as JSON, parses it with Gson into a wrapper that holds a
 * data list, and reports the outcome to its observers. Each start sends the app's current
 * authorization token as a header, or drops that header when there is no token. Observers get the
 * parsed list on success or the JsonSyntaxException on a syntax error. getSubscriptions then hands
 * out a sorted copy of the last successful parse.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class SubscriptionsFeed extends Feed {
    private static final String TAG = SubscriptionsFeed.class.getSimpleName();

    private Gson gson = new Gson();

    /**
     * Mirrors the response's top-level object: Gson fills data from the JSON field of the same
     * name.
     */
    private class SubscriptionsDataItem {
        public ArrayList<Subscription> data;
    }

    public SubscriptionsDataItem subscriptionsDataItem;

    public boolean loaded = false;

    @Override
    public void setUrl(String url) {
        // Cleared so that isLoaded reports false until data from the new URL has been parsed.
        loaded = false;

        super.setUrl(url);
    }

    @Override
    public void startFeed() {
        // The token is read on every start, so a login or logout takes effect the next time the
        // feed is started.
        String authToken = ListenMainApplication.getInstance().getAuthorizationToken();
        if (authToken != null) {
            Log.d(TAG, "Adding Authorization header");

            replaceHeader("Authorization", authToken);

        } else {
            removeHeader("Authorization");
        }

        super.startFeed();
    }

    @Override
    public void parseData(InputStream is) {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

            subscriptionsDataItem = gson.fromJson(bufferedReader, SubscriptionsDataItem.class);

            loaded = true;
        } catch(JsonSyntaxException e) {
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(subscriptionsDataItem.data);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public ArrayList<Subscription> getSubscriptions() {
        Log.d("FOL", "getSubscriptions()");

        if (subscriptionsDataItem != null && subscriptionsDataItem.data != null) {
            // A sorted copy by Subscription's natural order, so the parsed list keeps its parsed
            // order; null means nothing has been parsed yet.
            ArrayList<Subscription> subs = new ArrayList<>(subscriptionsDataItem.data);

            Collections.sort(subs);

            return subs;
        }

        return null;
    }
}
