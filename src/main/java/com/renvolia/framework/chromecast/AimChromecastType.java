/*
 * Declares the operations the cast controller provides: setup and cleanup, route discovery and
 * media-route buttons, session identity, loading live or on-demand media, playlist moves,
 * transport controls, notification handling, listeners and observers, pre-roll, and state queries.
 * Setup comes first through initialise, which receives the audio service listener, the namespace
 * and the class that handles media. Several notification methods share their signatures with the
 * updateNotification and initNotification overloads of AimChromecastService, and
 * getChromecastService returns that service. The state queries, such as isLive, isPlaying and
 * isPaused, are the calls the service uses to choose its toggles and the session state it reports.
 */
package com.renvolia.framework.chromecast;

import android.graphics.Bitmap;
import android.view.Menu;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.PreRollListener;
import com.renvolia.framework.player.StreamingApplication;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

public interface AimChromecastType {

    /**
     * Receives the listener for audio service events, the namespace and the class that handles
     * media.
     */
    void initialise(final AudioServiceListener audioServiceListener,
                    final String namespace,
                    final Class mediaService);

    void setNamespace(String namespace);

    void setMediaButtonConfig(final MediaButtonConfig mediaButtonConfig);

    void setMediaButtonOnDemandConfig(final MediaButtonConfig mediaButtonOnDemandConfig);

    void cleanUp();

    boolean isInitialised();

    AimChromecastService getChromecastService();

    AimPlayerNotificationProtocol getNotification();

    AimPlayerNotification.Builder getNotificationBuilder();

    void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder);

    /**
     * Starts looking for cast routes; isRouteAvailable reports whether any are found.
     */
    void startCastDiscovery();

    boolean isRouteAvailable();

    /**
     * Attaches route selection either to a MediaRouteButton or to a menu item given by its
     * resource id.
     */
    void addMediaRouterButton(final MediaRouteButton mediaRouteButton);

    void addMediaRouterButton(final Menu menu,
                              final int menuResourceId);

    String getSessionGuid();

    void setSessionGuid(String sessionGuid);

    String getSelectedCastRoutName();

    void disconnect();

    boolean isConnected();

    /**
     * Loads the given MediaInfo on the receiver, optionally starting playback at startPosition and
     * sending custom JSON data with it.
     */
    void cast(final MediaInfo mSelectedMedia,
              final boolean shouldStartPlayback,
              final int startPosition,
              final JSONObject customData);

    void setOnDemandListener(ChromecastOnDemandListener onDemandListener);

    // for onDemand player
    void castOnDemand(final boolean shouldStartPlayback,
                      final int startPosition,
                      final JSONObject customData);

    /**
     * Overloads that describe one stream with fewer fields, down to title, album title and URL
     * only.
     */
    void setSelectedStream(final String audioTitle,
                           final String albumTitle,
                           final String imageUrl,
                           final String audioUrl,
                           final String audioMimeType,
                           final String audioGuid);

    void setSelectedStream(final String audioTitle,
                           final String albumTitle,
                           final String imageUrl,
                           final String audioUrl);

    void setSelectedStream(final String audioTitle,
                           final String albumTitle,
                           final String audioUrl);

    void setSelectedStream(final OnDemandItem onDemandItem);

    OnDemandItem getSelectedStream();

    void clearOnDemandInfo();

    /**
     * Accepts a list of OnDemandItem or of any supertype, together with the starting index and
     * whether playback begins on load.
     */
    void setSelectedStreamList(final ArrayList<? super OnDemandItem> selectedStreamList,
                               final int position,
                               final boolean playOnLoad);

    void setSelectedStreamList(final OnDemandItem[] onDemandItems,
                               final int position,
                               final boolean playOnLoad);

    void play();

    void stop();

    void close();

    void pauseResumeOnDemand();

    void seekTo(final int positionMS);

    void forward();

    void rewind();

    void setForwardSeekDuration(final int forwardMS);

    void setRewindSeekDuration(final int rewindMS);

    void next();

    void previous();

    /**
     * Move back or forward several streams in the playlist at once.
     */
    void previous(final int numberOfStreamsBackToMoveTo);

    void next(final int numberOfStreamsToSkip);

    /**
     * Notification update overloads with the same signatures as those in AimChromecastService.
     */
    void updateNotification(String line1);

    void updateNotification(int icon,
                            Bitmap bitmap);

    void updateNotification(int icon,
                            String imageUrl);

    void updateNotification(int icon,
                            String imageUrl,
                            String line1,
                            String line2);

    void updateNotification(int icon,
                            Bitmap bitmap,
                            String line1,
                            String line2);

    void updateNotification(int icon,
                            Bitmap bitmap,
                            String line1,
                            String line2,
                            String playerNotificationTitle);

    void initNotification(Class activityClass,
                          String artworkBasePath,
                          Object options,
                          boolean useNewNotificationBehaviour,
                          boolean showNewNotificationInForeground);

    void initNotificationOnDemand(Class activityClass,
                                  String artworkBasePath,
                                  Object options);

    void initNotificationOnDemand(Class activityClass,
                                  String artworkBasePath,
                                  Object options,
                                  boolean useNewNotificationBehaviour,
                                  boolean showNewNotificationInForeground);

    void updateNotification();

    void showNotification(String notifText);

    /**
     * Hides the notification.
     */
    void hideNotification();

    void addAudioEventListener(final AudioEventListener audioEventListener);

    void removeAudioEventListener(final AudioEventListener audioEventListener);

    /**
     * Registers a java.util.Observer.
     */
    void addObserver(final Observer observer);

    void deleteObserver(final Observer observer);

    void setPreRollListener(final PreRollListener preRollListener);

    void setPreRollUrl(final String preRollUrl);

    void stopPreRoll();

    /**
     * Returns the same PlayerState type whose IDLE value the service checks before cancelling its
     * notification.
     */
    StreamingApplication.PlayerState getOnDemandState();

    boolean isPreRollPlaying();

    boolean isOnDemandPlaying();

    boolean isPaused();

    boolean isPlaying();

    boolean isStopped();

    boolean isLivePlaying();

    /**
     * The service uses this to choose between stop/play and pause/resume toggling, and to decide
     * which session actions to offer.
     */
    boolean isLive();

    boolean isMediaLoaded();

    int getOnDemandPosition();

    int getOnDemandDuration();

    int getOnDemandPlaylistIdx();

    /**
     * Two separate methods for the playlist index: one updates it and one sets it.
     */
    void updateOnDemandPlaylistIdx(int playlistIdx);

    void setOnDemandPlaylistIdx(int playlistIdx);

    /**
     * Builds on-demand info using the given artwork base path.
     */
    OnDemandInfo getOnDemandInfo(final String artworkBasePath);

    ChromecastOnDemandListener getOnDemandListener();
}
