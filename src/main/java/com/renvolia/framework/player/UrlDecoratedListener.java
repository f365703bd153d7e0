package com.renvolia.framework.player;

/**
 * Receives a stream URL back from a UrlDecorationListener once it has been decorated.
 */
public interface UrlDecoratedListener {

    void onLiveUrlDecorated(String url);

    void onOnDemandUrlDecorated(String url);
}
