package com.renvolia.framework.player;

import android.content.Intent;
import android.os.IBinder;

import com.renvolia.framework.utils.Log;

/**
 * The live player service: holds the ExoPlayer binder the application binds to, and turns the
 * notification's actions into player commands.
 */
public class StreamingService extends AudioService {

    protected StreamingServiceBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new StreamingServiceBinderExo(this);
        binder.onCreate(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = getNotificationAction(intent);
        Log.d("StreamingService action: " + action);
        if (action != null && binder != null) {
            switch (action) {
                case ".action.PLAY":
                    binder.startStreaming();
                    break;
                case ".action.STOP":
                    binder.stopStreaming();
                    break;
                case ".action.PLAY_PAUSE":
                    if (binder.isPlaying())
                        binder.stopStreaming();
                    else
                        binder.startStreaming();
                    break;
                case ".action.NEXT":
                    binder.nextStation();
                    break;
                case ".action.PREVIOUS":
                    binder.previousStation();
                    break;
                case ".action.FORWARD":
                    binder.forward();
                    break;
                case ".action.REWIND":
                    binder.rewind();
                    break;
                case ".action.CLOSE":
                    binder.stopStreaming();
                    binder.close();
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
