package com.bratebex.listen.model.video;

import android.app.Activity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;

/**
 * Plays a queue of videos in the player view, or on the cast device while a cast session is
 * connected, and tells its listener when playback starts and stops, when the queue position
 * changes and when the device can't play a stream's video or audio.
 */
public class VideoPlayerManager implements Player.Listener {

    public interface Listener {
        void onVideoPlay();

        void onVideoStop();

        void onUnsupportedTrack(int trackType);

        void onQueuePositionChanged(int previousIndex, int newIndex);
    }

    private final Listener listener;
    private final CastContext castContext;
    private final DefaultTrackSelector trackSelector;
    private final SimpleExoPlayer exoPlayer;
    private final ArrayList<MediaItem> queue = new ArrayList<>();
    private int currentIndex = C.INDEX_UNSET;
    private TrackGroupArray lastTrackGroups;

    public VideoPlayerManager(Activity activity, PlayerView playerView, PlayerControlView playerControlView, Listener listener, CastContext castContext) {
        this.listener = listener;
        this.castContext = castContext;
        trackSelector = new DefaultTrackSelector(activity);
        exoPlayer = new SimpleExoPlayer.Builder(activity).setTrackSelector(trackSelector).build();
        exoPlayer.addListener(this);
        playerView.setPlayer(exoPlayer);
        if (playerControlView != null) {
            playerControlView.setPlayer(exoPlayer);
        }
    }

    public void addItem(MediaItem item) {
        queue.add(item);
        exoPlayer.addMediaItem(item);
    }

    /**
     * Starts the queue at this item, on the cast device when one is connected.
     */
    public void selectQueueItem(int index) {
        if (index < 0 || index >= queue.size()) return;
        CastSession session = castContext != null ? castContext.getSessionManager().getCurrentCastSession() : null;
        if (session != null && session.isConnected() && session.getRemoteMediaClient() != null) {
            MediaItem item = queue.get(index);
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            if (item.mediaMetadata.title != null) {
                metadata.putString(MediaMetadata.KEY_TITLE, item.mediaMetadata.title.toString());
            }
            String uri = item.playbackProperties != null ? item.playbackProperties.uri.toString() : item.mediaId;
            session.getRemoteMediaClient().load(new MediaInfo.Builder(uri)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(item.playbackProperties != null ? item.playbackProperties.mimeType : null)
                    .setMetadata(metadata)
                    .build());
            setCurrentIndex(index);
            return;
        }
        exoPlayer.seekTo(index, C.TIME_UNSET);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        setCurrentIndex(index);
    }

    public void release() {
        exoPlayer.removeListener(this);
        exoPlayer.release();
        queue.clear();
        currentIndex = C.INDEX_UNSET;
    }

    private void setCurrentIndex(int index) {
        int previous = currentIndex;
        currentIndex = index;
        if (previous != index) {
            listener.onQueuePositionChanged(previous, index);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            listener.onVideoPlay();
        } else {
            listener.onVideoStop();
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        setCurrentIndex(exoPlayer.getCurrentWindowIndex());
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        if (trackGroups == lastTrackGroups) return;
        lastTrackGroups = trackGroups;
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null) return;
        for (int type : new int[]{C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO}) {
            if (info.getTypeSupport(type) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                listener.onUnsupportedTrack(type);
            }
        }
    }
}
