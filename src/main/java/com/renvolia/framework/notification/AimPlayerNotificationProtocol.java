package com.renvolia.framework.notification;

import android.graphics.Bitmap;

import com.renvolia.framework.player.MediaButtonConfig;

/**
 * The media notification a player service shows while it plays: created or updated with an id, small
 * icon, large image, ticker and text lines and the playing/paused state, and cancelled by id.
 */
public interface AimPlayerNotificationProtocol {

    void showNotification();

    void setOnDemand(boolean onDemand);

    void setMediaButtons(MediaButtonConfig mediaButtonConfig);

    void createNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused);

    void createNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused, boolean showInForeground);

    void updateNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused);

    void updateNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, String subText, boolean isPlaying, boolean isPaused);

    void updateNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused, boolean showInForeground);

    void updateNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, String subText, boolean isPlaying, boolean isPaused, boolean showInForeground);

    boolean isShowing();

    void setTickerText(String tickerText);

    void setUseNewNotificationBehaviour(boolean newNotificationBehaviour);

    void setShowNewNotificationInForeground(boolean show);

    void cancel(int id);
}
