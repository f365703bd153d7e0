/*
 * Reads a JSON response into a PremiumInfoItem with Gson, keeps the result for getPremiumInfoItem,
 * and notifies observers. Observers receive either that item or the exception raised while
 * parsing, so they must check the argument's type.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Parses PremiumInfoItem data from the feed and notifies observers
 */
public class PremiumInfoFeed extends Feed {
    private static final String TAG = "PremiumInfoFeed";
    private Gson gson;
    private PremiumInfoItem premiumInfoItem;

    public PremiumInfoFeed() {
        super();
        gson = new Gson();
    }

    //this is the Inputstream sent to our feed parser
    @Override
    public void parseData(InputStream inputStream) {
        Log.d(TAG, "parseData())");

        Exception exception = null;

        try {
            //parse the stream to a PremiumInfoItem
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            // Gson returns null for an empty body, and that null is then logged, stored and sent
            // to observers as a normal result.
            premiumInfoItem = gson.fromJson(reader, PremiumInfoItem.class);

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            exception = e;
            setChanged();
            notifyObservers(exception);
            return;
        }

        Log.d(TAG, "premiumInfoItem: " + premiumInfoItem);

        setChanged();
        notifyObservers(premiumInfoItem);
    }

    public PremiumInfoItem getPremiumInfoItem() {
        return premiumInfoItem;
    }
}
