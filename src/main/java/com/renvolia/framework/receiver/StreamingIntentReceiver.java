package com.renvolia.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.MediaSessionHandler;

/**
 * Receives the hardware media buttons (headset, lock screen controls of older releases) and hands
 * them to the media session's transport controls, which reach the player that is in use.
 */
public class StreamingIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainApplication app = MainApplication.getInstance();
        if (app == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
            return;
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            return;
        MediaSessionHandler session = MediaSessionHandler.getInstance(app);
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if ((app.isOnDemandPlaying() && !app.isOnDemandPaused()) || app.isPlaying())
                    session.onPause();
                else
                    session.onPlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                session.onPlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                session.onPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                session.onStop();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                session.onSkipToNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                session.onSkipToPrevious();
                break;
            default:
                break;
        }
    }
}
