package com.bratebex.listen.utils;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;

/**
 * Fills an episode row's info text and progress bar from the listening progress saved for it.
 */
public class OnDemandProgress {

    /**
     * Without saved progress the text is the episode info (date, expiry, duration) and the bar is
     * hidden; with progress the bar shows it and the text says how much is left.
     */
    public static void setOnDemandProgress(TextView txtInfo, ProgressBar prgListen, AudibleOnDemandItem audible) {
        final int durationMs = audible.getDurationMs();
        final int progressMs = ListeningManager.getInstance().getProgressMs(audible.id);

        if (progressMs > 0 && durationMs > 0) {
            prgListen.setMax(durationMs);
            prgListen.setProgress(Math.min(progressMs, durationMs));
            prgListen.setVisibility(View.VISIBLE);

            final int leftMins = Math.max(1, (durationMs - progressMs) / 60000);
            final ListenMainApplication app = ListenMainApplication.getInstance();
            txtInfo.setText(leftMins + " " + app.getLanguageString(leftMins == 1 ? "time_minute" : "time_minutes")
                    + " " + app.getLanguageString("time_left"));
        } else {
            prgListen.setProgress(0);
            prgListen.setVisibility(View.GONE);
            txtInfo.setText(audible.getInfo());
        }
    }
}
