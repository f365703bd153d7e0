package com.bratebex.listen.controller.adapter;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.TracklistItem;

/**
 * A track of a tracklist. While it is on screen it checks every second whether the episode playing
 * is at this track, and then shows it in bold.
 */
public class TrackViewHolder extends RecyclerView.ViewHolder {

    ImageView imgTrack;
    TextView txtTitle;
    TextView txtInfo;
    TextView txtDuration;

    private TracklistItem track;
    private Handler handler;

    private final Runnable nowPlayingTimer = new Runnable() {
        @Override
        public void run() {
            updateNowPlaying();
            if (handler != null) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public TrackViewHolder(View view) {
        super(view);
        imgTrack = view.findViewById(R.id.imgTrack);
        txtTitle = view.findViewById(R.id.txtTitle);
        txtInfo = view.findViewById(R.id.txtInfo);
        txtDuration = view.findViewById(R.id.txtDuration);
    }

    public void setTrack(TracklistItem track) {
        this.track = track;
        updateNowPlaying();
    }

    public void startNowPlayingTimer() {
        handler = new Handler();
        nowPlayingTimer.run();
    }

    public void stopNowPlayingTimer() {
        if (handler != null) {
            handler.removeCallbacks(nowPlayingTimer);
        }
        handler = null;
    }

    private void updateNowPlaying() {
        ListenMainApplication app = ListenMainApplication.getInstance();
        boolean playing = false;
        if (track != null && app != null && app.isOnDemandPlaying()) {
            long position = app.getOnDemandPosition();
            playing = position >= track.startPositionMs && position < track.endPositionMs;
        }
        txtTitle.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        txtInfo.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
    }
}
