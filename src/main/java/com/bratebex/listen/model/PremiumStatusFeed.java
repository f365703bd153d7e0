package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads the logged-in user's premium status. Observers get the PremiumStatusItem, or the
 * exception when the answer cannot be read; the last good item stays available.
 */
public class PremiumStatusFeed extends Feed {

    private PremiumStatusItem premiumStatusItem;

    @Override
    public void startFeed() {
        String authorization = ListenMainApplication.getInstance().getAuthorizationToken();
        if (authorization != null) {
            replaceHeader("Authorization", authorization);
        } else {
            removeHeader("Authorization");
        }
        super.startFeed();
    }

    @Override
    public void parseData(InputStream is) {
        Object result;
        try {
            PremiumStatusItem item = new Gson().fromJson(new InputStreamReader(is), PremiumStatusItem.class);
            if (item == null) throw new JsonParseException("empty premium status");
            premiumStatusItem = item;
            result = item;
        } catch (JsonParseException e) {
            result = e;
        }
        setChanged();
        notifyObservers(result);
    }

    public PremiumStatusItem getPremiumStatusItem() {
        return premiumStatusItem;
    }
}
