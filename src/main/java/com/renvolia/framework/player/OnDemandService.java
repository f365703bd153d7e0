package com.renvolia.framework.player;

import android.content.Intent;
import android.os.IBinder;

import com.renvolia.framework.utils.Log;

/**
 * The on-demand player service: holds the ExoPlayer binder the application binds to, and turns the
 * notification's actions into player commands.
 */
public class OnDemandService extends AudioService {

    protected OnDemandServiceBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new OnDemandServiceBinderExo(this);
        binder.onCreate(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = getNotificationAction(intent);
        Log.d("OnDemandService action: " + action);
        if (action != null && binder != null) {
            switch (action) {
                case ".action.PAUSE_ONDEMAND":
                case ".action.PLAY_PAUSE":
                    binder.pauseResumeStreaming();
                    break;
                case ".action.PLAY":
                    if (binder.isPaused())
                        binder.pauseResumeStreaming();
                    else if (!binder.isPlaying())
                        binder.startStreaming();
                    break;
                case ".action.STOP":
                case ".action.CLOSE":
                    binder.stopStreaming();
                    break;
                case ".action.NEXT":
                    binder.next();
                    break;
                case ".action.PREVIOUS":
                    binder.previous();
                    break;
                case ".action.FORWARD":
                    binder.forward();
                    break;
                case ".action.REWIND":
                    binder.rewind();
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (binder != null)
            binder.onDestroy();
        super.onDestroy();
    }
}
