/*
 * Plays a network audio stream through one Android MediaPlayer, optionally routed through a local
 * StreamProxy so stream metadata can be captured. startStreaming picks a URL, releases any earlier
 * player on a background thread, builds a new player with listeners, and starts a streamer thread
 * that sets the data source and calls prepareAsync; the prepared listener then starts playback.
 * Listener callbacks and stopStreaming report BUFFERING, PLAYING or STOPPED to the listener and as
 * audio events, while errors and unexpected completion go to retryOnError. Metadata strings from
 * the proxy arrive through update, are queued, and are posted after a delay equal to the measured
 * buffer time.
 */
package com.renvolia.framework.player;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class StreamingServiceBinderSimple extends StreamingServiceBinder implements Observer {

	protected StreamProxy proxy;

	@Override
	public void startStreaming() {
		startStreaming(parseShoutcastMetaData);
	}

	@Override
	public void startStreaming(boolean parseShoutcastMetaData) {

		// A non-null streamer means a session is already running, so repeated calls do nothing
		// until stopStreaming clears it.
		if (streamer != null)
			return;

		// The low-quality URL is used only when it is set and highQuality is false; for example,
		// highQuality false with no low-quality URL still picks the high-quality one.
		final String mediaUrl = mediaUrlLowQuality != null && !highQuality ? mediaUrlLowQuality
				: mediaUrlHighQuality;

		this.parseShoutcastMetaData = parseShoutcastMetaData;

		onError = false;
		if (mediaPlayer != null) {
			// The old player is captured in a final local so the thread releases that instance
			// even after mediaPlayer is reassigned below; a failed reset is only logged and
			// release still runs.
			final MediaPlayer oldMediaPlayer = mediaPlayer;

			new Thread() {
				public void run() {

					try {
						oldMediaPlayer.reset();
					} catch (Exception e) {
						Log.e("Exception: " + e.getMessage());
					}
					oldMediaPlayer.release();
				}
			}.start();
		}

		notify.createNotification(
				NOTIFICATION_ID,
				notificationSmallImageId,
				notificationLargeImage,
				appContext
						.getString(com.renvolia.framework.R.string.notification_connecting),
				notificationLine1, notificationLine2, isPlaying(), false);

		// Listeners compare the callback's player with this field, so late callbacks from a
		// discarded player are ignored.
		mediaPlayer = createMediaPlayer();

		// Data source setup runs off the calling thread; any failure there, including a second
		// setDataSource failure, ends in retryOnError.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					if (parseShoutcastMetaData)
						downloadAudioWithMetaData(getStreamingUrl(
								mediaUrl, playlistIdx, true));
					else
						downloadAudio(getStreamingUrl(mediaUrl,
								playlistIdx, true));
				} catch (Exception e) {
					Log.e(e.getClass().getName() + ": " + e.getMessage());
					e.printStackTrace();
					retryOnError();
				}
			}
		};
		streamer = new Thread(runnable);
		streamer.start();

		if (streamingServiceListener != null)
			streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
		fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);

		if (preRollUrl != null)
			startPreRoll();

		startBufferingTimer();

		lock(true);
	}

	@Override
	public void stopStreaming() {

		// Dropping queued metadata and the pending send task keeps a stale title from being
		// delivered after the stop.
		metaDataList.clear();
		handler.removeCallbacks(sendMetaDataTask);

		if (streamer != null) {
			// Interrupt only signals the thread; a setDataSource or prepareAsync call already in
			// progress can still finish.
			streamer.interrupt();
			streamer = null;
		}

		if (mediaPlayer != null) {
			final MediaPlayer oldMediaPlayer = mediaPlayer;
			new Thread() {
				public void run() {
					oldMediaPlayer.reset();
					oldMediaPlayer.release();
				}
			}.start();
			// Clearing the field makes isPlaying return false and keeps clean from stopping twice.
			mediaPlayer = null;
		}

		if (useNewNotificationBehaviour)
			refreshRemoteControls();
		else
			hideNotification();

		if (streamingServiceListener != null)
			streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
		fireAudioEvent(StreamingApplication.PlayerState.STOPPED);

		lock(false);
	}

	@Override
	public boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	@Override
	public boolean isPlayingOnly() {
		return isPlaying();
	}

	@Override
	public void clean() {
		// Stopping only when a player exists avoids reporting STOPPED for a session that never
		// started.
		if (mediaPlayer != null)
			stopStreaming();
		if (notify != null)
			notify.cancel(NOTIFICATION_ID);
		if (streamingService != null)
			streamingService.stopSelf();
	}

	private MediaPlayer createMediaPlayer() {

		MediaPlayer mp = new MediaPlayer();

		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp == mediaPlayer) {
					Log.e("onError [" + what + "] with extra [" + extra + "]");

					// On API 16 and above, MEDIA_ERROR_UNKNOWN with extra -110 is consumed by
					// returning true. That stops MediaPlayer from calling the completion listener,
					// so no retry happens for it.
					if (Build.VERSION.SDK_INT >= 16
							&& what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -110) {
						Log.e("Ignore Error(1,-110)");
						return true;
					}

					// The flag stops the completion listener, which MediaPlayer calls because
					// false is returned below, from running a second retry.
					onError = true;
					retryOnError();
				}
				return false;
			}
		});

		mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					// Stall start time; the matching BUFFERING_END adds the stall length, so a
					// 1500 ms stall adds 1500 to bufferTime.
					bufferStartTime = System.currentTimeMillis();
					if (streamingServiceListener != null)
						streamingServiceListener
								.setState(StreamingApplication.PlayerState.BUFFERING);
					fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
					remoteControlUpdated = true;
					refreshRemoteControls();
					startBufferingTimer();
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					bufferTime += System.currentTimeMillis() - bufferStartTime;
					if (streamingServiceListener != null)
						streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
					fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
					remoteControlUpdated = true;
					refreshRemoteControls();
					cancelBufferingTimer();
				}
				return false;
			}
		});

		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});

		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if (mp == mediaPlayer) {
					// Replaces bufferTime with the time from the stamp set in the download method
					// to now, for example 3000 ms; update uses it as the metadata delay.
					bufferTime = (new Date().getTime() - bufferStartTime);
					onError = false;
					mediaPlayer.start();
					sendAllMetaData();
					// A successful prepare resets the retry counter so later failures start a
					// fresh sequence.
					retryCount = 0;
					if (streamingServiceListener != null)
						streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
					fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
					try {
						remoteControlUpdated = true;
						refreshRemoteControls();
					} catch (Exception e) {
					}
					cancelBufferingTimer();
				}
			}
		});

		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Only an end of stream with no preceding error restarts, since errors already
				// retried in the error listener.
				if (mp == mediaPlayer && !onError) {
					Log.e("Trying to restart the stream...");
					retryOnError();
				}
			}
		});

		return mp;
	}

	public void downloadAudio(String url) throws IOException,
			URISyntaxException, UnknownHostException {
		try {
			if (headers == null)
				mediaPlayer.setDataSource(url);
			else
				mediaPlayer.setDataSource(appContext, Uri.parse(url), headers);

		} catch (IllegalStateException e) {
			// Reset returns the player to the Idle state where setDataSource is allowed; the call
			// is retried once and a second failure propagates.
			mediaPlayer.reset();

			if (headers == null)
				mediaPlayer.setDataSource(url);
			else
				mediaPlayer.setDataSource(appContext, Uri.parse(url), headers);
		}

		restart = false;
		mediaPlayer.prepareAsync();
		notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
				notificationLargeImage, appContext
						.getString(com.renvolia.framework.R.string.notification_buffering),
				notificationLine1, notificationLine2, isPlaying(), false);
		bufferTime = 0;
		// The stamp is taken after prepareAsync is issued, and onPrepared measures the prepare
		// time from it.
		bufferStartTime = (new Date().getTime());
	}

	public void downloadAudioWithMetaData(String url) throws IOException,
			URISyntaxException, UnknownHostException, NumberFormatException {
		// The previous proxy is stopped and detached first so it can no longer feed update.
		if (proxy != null) {
			proxy.stop();
			proxy.deleteObservers();
			proxy = null;
		}

		proxy = new StreamProxy();
		proxy.init();
		proxy.setUserAgent(userAgent);
		proxy.start();
		proxy.addObserver(this);

		url = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), url);

		if (!minimalNotifications) {
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
					notificationLargeImage, appContext
							.getString(com.renvolia.framework.R.string.notification_buffering),
					notificationLine1, notificationLine2, isPlaying(), false);
		}

		restart = false;
		try {
			if (headers == null)
				mediaPlayer.setDataSource(url);
			else
				mediaPlayer.setDataSource(appContext, Uri.parse(url), headers);

		} catch (IllegalStateException e) {
			mediaPlayer.reset();

			if (headers == null)
				mediaPlayer.setDataSource(url);
			else
				mediaPlayer.setDataSource(appContext, Uri.parse(url), headers);
		}

		mediaPlayer.prepareAsync();

		notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
				notificationLargeImage, appContext
						.getString(com.renvolia.framework.R.string.notification_buffering),
				notificationLine1, notificationLine2, isPlaying(), false);
		bufferTime = 0;
		bufferStartTime = (new Date().getTime());
	}

	@Override
	public void setStreamParams(String streamParams) {
		this.streamParams = streamParams;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only String notifications from the current proxy are queued, and only when a listener
		// exists to receive them.
		if (o == proxy && arg.getClass() == String.class
				&& streamingServiceListener != null) {
			metaDataList.add(new MetaData((String) arg, new Date().getTime()));

			// While not playing, the entry just stays in metaDataList rather than being posted.
			if (isPlayingOnly()) {
				// Posting is delayed by the measured buffer time, e.g. 3000 ms after the title
				// arrives from the proxy.
				handler.postDelayed(sendMetaDataTask, bufferTime);
			}
		}
	}
}
