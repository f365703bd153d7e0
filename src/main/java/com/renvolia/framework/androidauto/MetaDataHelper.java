package com.renvolia.framework.androidauto;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Builds the metadata the media browser shows for a station or an on-demand item, and the playable
 * items of a browse list. Media ids have the form "id|type", type being one of the MUSIC_TYPE values.
 */
public class MetaDataHelper {

    public static final String MUSIC_TYPE_LIVE = "live";
    public static final String MUSIC_TYPE_OD = "od";

    public static MediaMetadataCompat createMediaMetaData(String mediaId, long durationMs, String artist, String artUri, String title) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri);
        if (durationMs > 0) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        }
        return builder.build();
    }

    /**
     * The metadata of what is playing: the title over the artist (the show, or what the station plays).
     */
    public static MediaMetadataCompat createNowPlayingMediaMetaData(String mediaId, String artist, long durationMs, String artUri, String title) {
        return new MediaMetadataCompat.Builder(createMediaMetaData(mediaId, durationMs, artist, artUri, title))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .build();
    }

    /**
     * A playable item of the list parentId. Its media id names the list too ("parentId/|id|type"), so
     * that playing it picks that list as the queue; the queue itself holds the plain "id|type".
     */
    public static MediaBrowserCompat.MediaItem createPlayableItem(MediaMetadataCompat metadata, String parentId) {
        MediaDescriptionCompat description = metadata.getDescription();
        MediaDescriptionCompat item = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createTrackMediaID(parentId, description.getMediaId()))
                .setTitle(description.getTitle())
                .setSubtitle(description.getSubtitle())
                .setIconUri(description.getIconUri())
                .build();
        return new MediaBrowserCompat.MediaItem(item, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }
}
