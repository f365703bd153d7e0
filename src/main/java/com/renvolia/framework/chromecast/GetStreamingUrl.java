package com.renvolia.framework.chromecast;

import android.content.Context;

import com.renvolia.framework.model.PlayList;
import com.renvolia.framework.model.PlayListEntry;

import java.util.LinkedList;

/**
 * Resolves a playlist URL (.pls, .m3u) to the stream URLs it lists, in order, so that the cast
 * device is handed a stream it can play. Blocking: call it off the main thread.
 */
public class GetStreamingUrl {

    public GetStreamingUrl(Context context) {
    }

    /**
     * The streams of the playlist; the URL itself when it is no playlist, none when it can't be read.
     */
    public LinkedList<String> getStreamingUrl(String playlistUrl) {
        LinkedList<String> urls = new LinkedList<>();
        PlayList playList = new PlayList();
        if (playList.parse(playlistUrl)) {
            PlayListEntry entry;
            for (int i = 0; (entry = playList.getStream(i)) != null; i++) {
                urls.add(entry.file);
            }
        }
        return urls;
    }
}
