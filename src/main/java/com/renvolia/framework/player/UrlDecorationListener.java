package com.renvolia.framework.player;

/**
 * Rewrites a stream URL before it is played (e.g. to add ad-server parameters) and hands the result
 * back through the given callback.
 */
public interface UrlDecorationListener {

    void decorateLiveUrl(String url, UrlDecoratedListener callback);

    void decorateOnDemandUrl(String url, UrlDecoratedListener callback);
}
