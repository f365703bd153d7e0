package com.renvolia.framework.player;

import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.util.Observable;

/**
 * Watches the player while it is started and tells its observers (the screens) each new player state,
 * the on-demand one while an on-demand item is playing or paused and the live one otherwise. A live
 * stream that falls back from playing to buffering has dropped its connection: observers get an
 * Exception for it before the new state.
 */
public class StreamingServiceMonitor extends Observable {

    private static final long INTERVAL_MS = 500;

    private final StreamingApplication app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerState lastState = null;
    private boolean running = false;

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            check();
            if (running)
                handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public StreamingServiceMonitor(StreamingApplication app) {
        this.app = app;
    }

    public void startMonitor() {
        if (!running) {
            running = true;
            handler.post(checkTask);
        }
    }

    public void stopMonitor() {
        running = false;
        handler.removeCallbacks(checkTask);
        check();
    }

    private void check() {
        boolean onDemand = app.isOnDemandPlaying() || app.isOnDemandPaused();
        PlayerState state = onDemand ? app.getOnDemandState() : app.getPlayerState();
        if (state == lastState)
            return;
        if (!onDemand && lastState == PlayerState.PLAYING && state == PlayerState.BUFFERING) {
            setChanged();
            notifyObservers(new Exception("Dropped connection"));
        }
        lastState = state;
        setChanged();
        notifyObservers(state);
    }
}
