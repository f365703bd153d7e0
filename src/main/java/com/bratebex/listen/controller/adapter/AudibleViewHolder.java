package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.utils.OnDemandProgress;

/**
 * An episode row of a list of player items: while it is on screen it updates its play state and
 * listening progress every second.
 */
public class AudibleViewHolder extends RecyclerView.ViewHolder {

    ImageView imgAudible;
    View imgPlayBackground;
    ImageView imgPlay;
    ImageView imgPremium;
    TextView txtTitle;
    TextView txtInfo;
    ProgressBar prgListen;
    View lytButton;

    private ListenMainApplication app = null;
    private AudibleOnDemandItem audible = null;
    private Handler handler = null;

    private final Runnable progressTimer = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (handler != null) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public AudibleViewHolder(View view) {
        super(view);
        imgAudible = view.findViewById(R.id.imgAudible);
        imgPlayBackground = view.findViewById(R.id.imgPlayBackground);
        imgPlay = view.findViewById(R.id.imgPlay);
        imgPremium = view.findViewById(R.id.imgPremium);
        txtTitle = view.findViewById(R.id.txtTitle);
        txtInfo = view.findViewById(R.id.txtInfo);
        prgListen = view.findViewById(R.id.prgListen);
        lytButton = view.findViewById(R.id.lytButton);
    }

    public void setAudible(AudibleOnDemandItem audible) {
        this.audible = audible;
    }

    public void startProgressTimer() {
        app = ListenMainApplication.getInstance();
        prgListen.setProgressTintList(ColorStateList.valueOf(app.getAppColor()));
        handler = new Handler();
        progressTimer.run();
    }

    public void stopProgressTimer() {
        if (handler != null) {
            handler.removeCallbacks(progressTimer);
        }
        handler = null;
        app = null;
    }

    private void updateProgress() {
        if (app == null || audible == null || audible.isExpired()) return;

        if (!app.isUserPremium() && audible.isPremiumOnly) {
            imgPlay.setVisibility(View.GONE);
            imgPlayBackground.setVisibility(View.GONE);
            imgPremium.setVisibility(View.VISIBLE);
        } else {
            imgPlay.setVisibility(View.VISIBLE);
            imgPlayBackground.setVisibility(View.VISIBLE);
            imgPremium.setVisibility(View.GONE);
            imgPlay.setImageResource(app.isAudiblePlaying(audible) ? R.drawable.pause_small : R.drawable.play_small);
        }
        OnDemandProgress.setOnDemandProgress(txtInfo, prgListen, audible);
    }
}
