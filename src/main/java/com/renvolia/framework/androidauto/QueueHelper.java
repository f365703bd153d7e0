package com.renvolia.framework.androidauto;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The play queue: built from a browse list's metadata, its items found by queue id or media id.
 */
public class QueueHelper {

    public static boolean isIndexPlayable(int index, List<MediaSessionCompat.QueueItem> queue) {
        return queue != null && index >= 0 && index < queue.size();
    }

    /** The index of the item with this queue id, or -1. */
    public static int getMusicIndexOnQueue(Iterable<MediaSessionCompat.QueueItem> queue, long queueId) {
        int index = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            if (item.getQueueId() == queueId) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /** The index of the item with this media id ("id|type"), or -1. */
    public static int getMusicIndexOnQueue(Iterable<MediaSessionCompat.QueueItem> queue, String mediaId) {
        int index = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            if (mediaId.equals(item.getDescription().getMediaId())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /** One queue item a track, in order, each with its index as queue id. */
    public static ArrayList<MediaSessionCompat.QueueItem> convertToQueue(ArrayList<MediaMetadataCompat> tracks) {
        ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        long id = 0;
        for (MediaMetadataCompat track : tracks) {
            queue.add(new MediaSessionCompat.QueueItem(track.getDescription(), id++));
        }
        return queue;
    }

    /** The queue playing now and the id of the list it was made from. */
    public static class QueueWrapper {

        private ArrayList<MediaSessionCompat.QueueItem> playingQueue;
        private String mediaId;

        public QueueWrapper() {
        }

        public ArrayList<MediaSessionCompat.QueueItem> getPlayingQueue() {
            return playingQueue;
        }

        public void setPlayingQueue(ArrayList<MediaSessionCompat.QueueItem> playingQueue) {
            this.playingQueue = playingQueue;
        }

        public String getMediaId() {
            return mediaId;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }
    }
}
