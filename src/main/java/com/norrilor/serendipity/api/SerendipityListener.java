package com.norrilor.serendipity.api;

/**
 * Result of a public API call that runs on a background thread.
 */
public interface SerendipityListener {

    void onSuccess();

    void onError(SerendipityError error, String message);
}
