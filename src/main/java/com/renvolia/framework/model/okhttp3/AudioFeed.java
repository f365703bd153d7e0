package com.renvolia.framework.model.okhttp3;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches an audio file into the feed cache and tells its observers the cached file's path (a
 * String); when the file can not be had they get an Exception instead.
 */
public class AudioFeed extends Feed {

    @Override
    public void parseData(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
            // nothing more is read from it
        }
        String path = getPathFromCache();
        setChanged();
        notifyObservers(path != null ? path : new Exception("Audio not cached: " + getUrl()));
    }
}
