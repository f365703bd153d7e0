/*
 * Runs two playback services, one for a live stream and one for on-demand tracks. init starts and
 * binds both services, and the other methods then forward calls to whichever binder is connected.
 * Both binder fields stay null until the ServiceConnection callbacks fire, and until then nearly
 * every method does nothing or returns 0, false, null or IDLE, so settings given too early are
 * dropped rather than queued. This object is handed to the live binder as its listener, and
 * callbacks such as setState, setError, setMetadata and setTimeToFillBuffer store values that the
 * matching getters return. Pre-roll, remote-control and notification calls also consult the
 * AimChromecast singleton, and PlayerState converts each state to and from a fixed integer code.
 */
package com.renvolia.framework.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Deprecation warnings are suppressed because the bitmap decoding below sets
 * BitmapFactory.Options.inPurgeable, which is a deprecated field.
 */
@SuppressWarnings("deprecation")
public class StreamingApplication extends Application implements StreamingServiceListener, AudioEventListener {

	/**
	 * Same object as this; onStreamingServiceConnected hands it to the live binder as its
	 * listener.
	 */
	public StreamingApplication app = this;
	/**
	 * Created at the end of init with this instance, so it is null before init runs.
	 */
	public StreamingServiceMonitor monitor = null;
	public boolean playing = false;

	/**
	 * Set in onStreamingServiceConnected and cleared on disconnect or in clean. While it is null,
	 * every live-stream call below is a no-op or returns a default.
	 */
	public StreamingServiceBinder streamingServiceBinder = null;
	/**
	 * Set in onOnDemandServiceConnected and cleared in onOnDemandServiceDisconnected. While it is
	 * null, on-demand calls below do nothing or return defaults.
	 */
	public OnDemandServiceBinder onDemandServiceBinder = null;

	@SuppressWarnings("rawtypes")
	public Class streamingIntentReceiverClass = null;
	@SuppressWarnings("rawtypes")
	public Class onDemandIntentReceiverClass = null;
	/**
	 * Holds the last string passed to setError until getError reads it and clears it.
	 */
	public String error = null;
	public String info = null;
	public String appName;
	public String appId;
	/**
	 * Starts at IDLE and is replaced by each setState callback; getPlayerState returns it without
	 * asking either binder.
	 */
	public PlayerState playerState = PlayerState.IDLE;
	/**
	 * Reset to 0 by clean; otherwise holds the last value given to setTimeToFillBuffer.
	 */
	public long timeToFillBuffer = 0L;
	/**
	 * Latest value given to setMetadata, returned by getMetadata; null until the first call.
	 */
	public String metadata = null;

	/**
	 * Service that init starts and binds for the live stream. setStreamingService replaces it, but
	 * the change only takes effect if it is made before init builds its Intent.
	 */
	@SuppressWarnings("rawtypes")
	protected Class streamingServiceClass = StreamingService.class;
	/**
	 * On-demand counterpart of streamingServiceClass, with the same rule: replace it before init
	 * runs.
	 */
	@SuppressWarnings("rawtypes")
	protected Class onDemandServiceClass = OnDemandService.class;

	/**
	 * Routes binding events for the live service to the protected on... methods below, so a
	 * subclass can extend connection handling by overriding them instead of replacing this object.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			onStreamingServiceConnected(className, service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			onStreamingServiceDisconnected(className);
		}
	};

	/**
	 * Counterpart of serviceConnection for the on-demand service; init passes it to bindService.
	 */
	public ServiceConnection onDemandServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			onOnDemandServiceConnected(className, service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			onOnDemandServiceDisconnected(className);
		}
	};

	/**
	 * Android calls this when the bound service's process is lost, not on a normal unbind, so the
	 * unbindService in clean does not lead here. Both registrations are removed before the field
	 * is nulled, so the old binder no longer calls back into this object.
	 */
	protected void onStreamingServiceDisconnected(ComponentName className) {
		streamingServiceBinder.setListener(null);
		streamingServiceBinder.removeAudioEventListener(this);
		streamingServiceBinder = null;
	}

	/**
	 * The cast requires the configured streaming service to return a StreamingServiceBinder from
	 * onBind; any other binder type throws ClassCastException here. Registering this object as
	 * both audio-event listener and service listener lets the binder call back into it.
	 */
	protected void onStreamingServiceConnected(ComponentName name, IBinder service) {
		streamingServiceBinder = (StreamingServiceBinder) service;
		streamingServiceBinder.addAudioEventListener(this);
		streamingServiceBinder.setListener(app);
	}

	/**
	 * Mirrors onStreamingServiceDisconnected for the on-demand binder.
	 */
	protected void onOnDemandServiceDisconnected(ComponentName className) {
		onDemandServiceBinder.setListener(null);
		onDemandServiceBinder.removeAudioEventListener(this);
		onDemandServiceBinder = null;
	}

	/**
	 * Only the audio-event registration happens here. The on-demand binder's service listener is
	 * set separately through setOnDemandServiceListener, which takes an OnDemandServiceListener.
	 */
	protected void onOnDemandServiceConnected(ComponentName name, IBinder service) {
		onDemandServiceBinder = (OnDemandServiceBinder) service;
		onDemandServiceBinder.addAudioEventListener(this);
	}

	public void setId(String id) {
		this.appId = id;
	}

	/**
	 * Must be called before init to change which service is started and bound; a later call has no
	 * effect until init runs again.
	 */
	public void setStreamingService(@SuppressWarnings("rawtypes") Class service) {
		streamingServiceClass = service;
	}

	public void setOnDemandService(@SuppressWarnings("rawtypes") Class service) {
		onDemandServiceClass = service;
	}

	public void setStreamingIntentReceiver(@SuppressWarnings("rawtypes") Class intentReceiver) {
		streamingIntentReceiverClass = intentReceiver;
	}

	/**
	 * Applies the flag to each local binder that is connected and to the Chromecast service if
	 * AimChromecast has one. A target that is absent at call time does not get the value from this
	 * call.
	 */
	public void setApplyImageToRemoteControl(boolean apply) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setApplyImageToRemoteControl(apply);
		}
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.setApplyImageToRemoteControl(apply);
		}
		AimChromecastService chromecastService = AimChromecast.getInstance().getChromecastService();
		if (chromecastService != null) {
			chromecastService.setApplyImageToRemoteControl(apply);
		}
	}

	public void setOnDemandIntentReceiver(@SuppressWarnings("rawtypes") Class intentReceiver) {
		onDemandIntentReceiverClass = intentReceiver;
	}

	/**
	 * Reports only the live stream and is false before its binder connects; use isOnDemandPlaying
	 * for on-demand playback.
	 */
	public boolean isPlaying() {
		return streamingServiceBinder != null && streamingServiceBinder.isPlaying();
	}

	/**
	 * Each service is started before it is bound, so it keeps running as a started service even
	 * after clean unbinds it. bindService is skipped when a binder is already held, which avoids a
	 * second binding on repeat calls. Binding completes asynchronously, so both binder fields are
	 * usually still null when init returns.
	 */
	public void init() {
		try {

			Log.d("Widget :- startService(streamingServiceIntent)");
			Intent streamingServiceIntent = new Intent(this, streamingServiceClass);
			// startService throws IllegalStateException when the platform refuses to start a
			// service, for example from the background. Catching it separately for each service
			// means the on-demand service is still attempted if the live one fails.
			startService(streamingServiceIntent);
			if (streamingServiceBinder == null) {
				Log.d("Widget :- bindService(streamingServiceIntent, serviceConnection, BIND_AUTO_CREATE)");
				// BIND_AUTO_CREATE creates the service if it is not running; the binder arrives
				// later through serviceConnection.onServiceConnected.
				getApplicationContext().bindService(streamingServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		try {
			Log.d("Widget :- startService(onDemandServiceIntent)");
			Intent onDemandServiceIntent = new Intent(this, onDemandServiceClass);
			startService(onDemandServiceIntent);
			if (onDemandServiceBinder == null) {
				Log.d("Widget :- bindService(onDemandServiceIntent, onDemandServiceConnection, BIND_AUTO_CREATE)");
				getApplicationContext().bindService(onDemandServiceIntent, onDemandServiceConnection, Context.BIND_AUTO_CREATE);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// A new monitor replaces any earlier one each time init is called.
		monitor = new StreamingServiceMonitor(this);
	}

	/**
	 * Returns 0 while the live service is unbound, so callers cannot tell that case from a real
	 * position of zero.
	 */
	public long getPosition() {
		return streamingServiceBinder != null ? streamingServiceBinder.getPosition() : 0;
	}

	public long getDuration() {
		return streamingServiceBinder != null ? streamingServiceBinder.getDuration() : 0;
	}

	public long getStartTime() {
		return streamingServiceBinder != null ? streamingServiceBinder.getStartTime() : 0;
	}

	/**
	 * Ignored without notice if the live binder is not connected.
	 */
	public void seekTo(int pos) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.seekTo(pos);
		}
	}

	/**
	 * Returns false in every case, whether or not the value was forwarded.
	 */
	public boolean setMaxRetryCount(int retryCount) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setMaxRetryCount(retryCount);
		}
		return false;
	}

	/**
	 * Like setMaxRetryCount, the result is always false and says nothing about whether the value
	 * was delivered.
	 */
	public boolean setRetryTimeout(int time) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setRetryTimeout(time);
		}
		return false;
	}

	public void setMinimalNotifications(boolean minimal) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setMinimalNotifications(minimal);
		}
	}

	/**
	 * This setter, like the other live setters, keeps no copy here. A value set before the binder
	 * connects is lost and must be sent again after connection.
	 */
	public void setUserAgent(String userAgent) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setUserAgent(userAgent);
		}
	}

	public void setStreamParams(String streamParams) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setStreamParams(streamParams);
		}
	}

	public void setMimeType(String mimeType) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setMimeType(mimeType);
		}
	}

	/**
	 * Forwards both MIME types to the live binder; the binder decides when the fallback is used.
	 */
	public void setMimeType(String mimeType, String fallbackMimeType) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setMimeType(mimeType, fallbackMimeType);
		}
	}

	public void setHighQualityOnMobileData(boolean highQualityOnMobileData) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setHighQualityOnMobileData(highQualityOnMobileData);
		}
	}

	public void setMetadataOffset(int byteOffset, int millisecondOffset) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setMetadataOffset(byteOffset, millisecondOffset);
		}
	}

	public void setHttpHeaders(Map<String, String> customHttpHeaders) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setHttpHeaders(customHttpHeaders);
		}
	}

	/**
	 * Returns 0 while the live binder is unbound.
	 */
	public long getTotalBytesDownloaded() {
		return streamingServiceBinder != null ? streamingServiceBinder.getTotalBytesDownloaded() : 0;
	}

	public void setBitRate(int wifiBitRate, int mobileBitRate) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setBitRate(wifiBitRate, mobileBitRate);
		}
	}

	public void setSleepTimer(long sleepTimer) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setSleepTimer(sleepTimer);
		}
	}

	public void setAlarmTimer(long alarmTimer) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setAlarmTimer(alarmTimer);
		}
	}

	public void initBuffer(int minSizeMB, int maxSizeMB, long bufferMS, long rebufferMS) {
		// Only a StreamingServiceBinderExo accepts buffer settings. With any other binder type, or
		// with no binder, the four values are dropped without notice.
		if (streamingServiceBinder != null && streamingServiceBinder instanceof StreamingServiceBinderExo) {
			((StreamingServiceBinderExo)streamingServiceBinder).initBuffer(minSizeMB, maxSizeMB, bufferMS, rebufferMS);
		}
	}

	/**
	 * The URL goes to AimChromecast whether or not a cast session is connected, but reaches the
	 * live binder only if it is bound.
	 */
	public void setPreRollUrl(String url) {
		AimChromecast.getInstance().setPreRollUrl(url);
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setPreRollUrl(url);
		}
	}

	public void setStopStreamDuringPreRoll(boolean stopStream) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setStopStreamDuringPreRoll(stopStream);
		}
	}

	/**
	 * Unlike setPreRollUrl, this gives the listener to AimChromecast only while a cast session is
	 * connected. A session that starts later does not get the listener from this call.
	 */
	public void setPreRollListener(PreRollListener listener) {
		if (AimChromecast.getInstance().isConnected()) {
			AimChromecast.getInstance().setPreRollListener(listener);
		}
		if (streamingServiceBinder != null) {
			streamingServiceBinder.setPreRollListener(listener);
		}
	}

	/**
	 * While casting, the answer comes from AimChromecast and the live binder is not asked. When
	 * not casting and unbound, the result is false.
	 */
	public boolean isPreRollPlaying() {
		if (AimChromecast.getInstance().isConnected()) {
			return AimChromecast.getInstance().isPreRollPlaying();
		} else if (streamingServiceBinder != null) {
			return streamingServiceBinder.isPreRollPlaying();
		}
		return false;
	}

	/**
	 * Stops the pre-roll in one place only: on the cast device while connected, otherwise in the
	 * local live service.
	 */
	public void stopPreRoll() {
		if (AimChromecast.getInstance().isConnected()) {
			AimChromecast.getInstance().stopPreRoll();
		} else if (streamingServiceBinder != null) {
			streamingServiceBinder.stopPreRoll();
		}
	}

	/**
	 * Writes the same AimChromecast pre-roll URL as setPreRollUrl, so whichever of the two runs
	 * last decides the cast URL.
	 */
	public void setPreRollOnDemandUrl(String url) {
		AimChromecast.getInstance().setPreRollUrl(url);
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.setPreRollUrl(url);
		}
	}

	public void setStopOnDemandDuringPreRoll(boolean stopStream) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.setStopStreamDuringPreRoll(stopStream);
		}
	}

	/**
	 * Sets the listener on AimChromecast even when no cast session is connected, unlike
	 * setPreRollListener.
	 */
	public void setPreRollOnDemandListener(PreRollListener listener) {
		AimChromecast.getInstance().setPreRollListener(listener);
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.setPreRollListener(listener);
		}
	}

	/**
	 * While casting, this asks the same AimChromecast state as isPreRollPlaying, so both methods
	 * give the same answer then.
	 */
	public boolean isPreRollOnDemandPlaying() {
		if (AimChromecast.getInstance().isConnected()) {
			return AimChromecast.getInstance().isPreRollPlaying();
		} else if (onDemandServiceBinder != null) {
			return onDemandServiceBinder.isPreRollPlaying();
		}
		return false;
	}

	public void stopPreRollOnDemand() {
		if (AimChromecast.getInstance().isConnected()) {
			AimChromecast.getInstance().stopPreRoll();
		} else if (onDemandServiceBinder != null) {
			onDemandServiceBinder.stopPreRoll();
		}
	}

	/**
	 * Live playback takes priority. If the live stream is playing, only it is muted; otherwise the
	 * on-demand player is muted if it is playing; with neither playing, nothing happens.
	 */
	public void mute() {
		if (isPlaying()) {
			if (streamingServiceBinder != null) {
				streamingServiceBinder.mute();
			}
		} else if (isOnDemandPlaying()) {
			if (onDemandServiceBinder != null) {
				onDemandServiceBinder.mute();
			}
		}
	}

	/**
	 * Chooses its target by the same rules as mute. An unMute sent after both players have stopped
	 * therefore reaches neither binder.
	 */
	public void unMute() {
		if (isPlaying()) {
			if (streamingServiceBinder != null) {
				streamingServiceBinder.unMute();
			}
		} else if (isOnDemandPlaying()) {
			if (onDemandServiceBinder != null) {
				onDemandServiceBinder.unMute();
			}
		}
	}

	/**
	 * Tears down only the live side and leaves the on-demand binding in place. The field is nulled
	 * before unbindService so later calls see the binder as gone at once, and timeToFillBuffer is
	 * reset even when nothing was bound.
	 */
	public void clean() {
		Log.e("clean ()");
		if (streamingServiceBinder != null) {
			streamingServiceBinder.clean();
			streamingServiceBinder = null;
			unbindService(serviceConnection);
		}
		timeToFillBuffer = 0L;
	}

	/**
	 * Returns the last error and clears it.
	 */
	public String getError() {
		// A second call returns null until setError stores a new value, and a newer error
		// overwrites an unread older one.
		final String e = error;
		error = null;
		return e;
	}

	/**
	 * Interface callback that only stores the string for getError.
	 */
	@Override
	public void setError(String error) {
		this.error = error;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public String getInfo() {
		return info;
	}

	public long getTimeToFillBuffer() {
		return timeToFillBuffer;
	}

	/**
	 * Interface callback that stores the value returned by getTimeToFillBuffer; clean resets it to
	 * 0.
	 */
	@Override
	public void setTimeToFillBuffer(long timeToFillBuffer) {
		this.timeToFillBuffer = timeToFillBuffer;
	}
	
	/**
	 * Read from the binder on each call, unlike getTimeToFillBuffer, which returns the stored
	 * callback value.
	 */
	public long getBufferTime() {
		return streamingServiceBinder != null ? streamingServiceBinder.getBufferTime() : 0;
	}

	public String getMetadata() {
		return metadata;
	}

	@Override
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * False whenever the on-demand service is unbound, the same as when it is idle.
	 */
	public boolean isOnDemandPlaying() {
		return onDemandServiceBinder != null && onDemandServiceBinder.isPlaying();
	}

	public boolean isOnDemandPaused() {
		return onDemandServiceBinder != null && onDemandServiceBinder.isPaused();
	}

	public int getOnDemandDuration() {
		return onDemandServiceBinder != null ? onDemandServiceBinder.getDuration() : 0;
	}

	public int getOnDemandPosition() {
		return onDemandServiceBinder != null ? onDemandServiceBinder.getPosition() : 0;
	}

	/**
	 * Returns IDLE while the on-demand service is unbound, so callers see it as idle.
	 */
	public PlayerState getOnDemandState() {
		return onDemandServiceBinder != null ? onDemandServiceBinder.getState()
				: PlayerState.IDLE;
	}

	public void seekOnDemand(int position) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.seekTo(position);
		}
	}

	public void setMinimalOnDemandNotifications(boolean minimal) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.setMinimalNotifications(minimal);
		}
	}

	/**
	 * Returns 0 when unbound, which cannot be told apart from a real index of 0.
	 */
	public int getOnDemandPlaylistIdx() {
		return onDemandServiceBinder != null ? onDemandServiceBinder.getCurrentPlaylistIdx() : 0;
	}

	public void setOnDemandPlaylistIdx(int newPlaylistIdx) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.setCurrentPlaylistIdx(newPlaylistIdx);
		}
	}

	public void updateOnDemandPlaylistIdx(int idx) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.updateCurrentPlaylistIdx(idx);
		}
	}

	public void setOnDemandShuffle(boolean shuffle) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.setShuffle(shuffle);
		}
	}

	public void setOnDemandGaplessAudioEnable(boolean onDemandGaplessAudioEnable) {
		// Gapless playback can only be set on an OnDemandServiceBinderExo; with any other binder
		// type the flag is dropped.
		if (onDemandServiceBinder != null && onDemandServiceBinder instanceof OnDemandServiceBinderExo) {
			((OnDemandServiceBinderExo)onDemandServiceBinder).setGaplessAudioEnable(onDemandGaplessAudioEnable);
		}
	}

	/**
	 * Replaces the stored state without comparing it to the previous one. getPlayerState therefore
	 * shows only the latest value, including event-like values such as METADATA or PROGRESS.
	 */
	@Override
	public void setState(PlayerState newState) {
		this.playerState = newState;
	}

	/**
	 * Left empty: the connection callbacks register this object for audio events, but it takes no
	 * action on them here.
	 */
	@Override
	public void audioEventReceived(AudioEvent evt) {

	}

	/**
	 * Registers with whichever binders are connected at call time. A binder that connects later
	 * does not get this listener, so the call must be repeated after binding.
	 */
	public void addAudioEventListener(AudioEventListener listener) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.addAudioEventListener(listener);
		}
		if (streamingServiceBinder != null) {
			streamingServiceBinder.addAudioEventListener(listener);
		}
	}

	/**
	 * Removal also reaches only the binders that are connected now.
	 */
	public void removeAudioEventListener(AudioEventListener listener) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.removeAudioEventListener(listener);
		}
		if (streamingServiceBinder != null) {
			streamingServiceBinder.removeAudioEventListener(listener);
		}
	}

	/**
	 * Returns null when unbound, as well as whenever the binder itself returns null.
	 */
	public OnDemandServiceListener getOnDemandServiceListener() {
		if (onDemandServiceBinder != null) {
			return onDemandServiceBinder.getListener();
		}
		return null;
	}

	public void setOnDemandServiceListener(OnDemandServiceListener listener) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.setListener(listener);
		}
	}

	/**
	 * Returns the application object itself as the context.
	 */
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Returns null when unbound; the od key is passed through unchanged.
	 */
	public OnDemandInfo getOnDemandInfo(String od) {
		return onDemandServiceBinder != null ? onDemandServiceBinder.getOnDemandInfo(od) : null;
	}

	public void clearOnDemandInfo() {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.clearOnDemandInfo();
		}
	}

	/**
	 * Returns 0 when unbound, like getOnDemandPreviousPlaylistIdx.
	 */
	public int getOnDemandNextPlaylistIdx() {
		return onDemandServiceBinder != null ? onDemandServiceBinder.getOnDemandNextPlaylistIdx() : 0;
	}

	public int getOnDemandPreviousPlaylistIdx() {
		return onDemandServiceBinder != null ? onDemandServiceBinder.getOnDemandPreviousPlaylistIdx() : 0;
	}

	public void setOnDemandIgnorePlayed(boolean ignorePlayed, int maxIgnoredItems) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.setOnDemandIgnorePlayed(ignorePlayed, maxIgnoredItems);
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// NOTIFICATIONS
	//------------------------------------------------------------------------------------------------------------------

	public void updateOnDemandNotification(final int iconId, final int drawableId) {
		// The drawable is decoded only when the on-demand binder is connected, so no bitmap is
		// built when there is nowhere to send it.
		if (onDemandServiceBinder != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel instead of four and has no alpha channel. A
			// 512×512 drawable therefore takes 512*512*2 = 524,288 bytes rather than 1,048,576,
			// and transparent areas lose their transparency.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// inPurgeable is a deprecated option, hence the class-level warning suppression.
			// inSampleSize 1 keeps full resolution, where a value of 2 would halve each dimension.
			options.inPurgeable = true;
			options.inSampleSize = 1;
			final Bitmap bitmap = BitmapFactory
					.decodeResource(getResources(), drawableId, options);
			// decodeResource returns null when the resource cannot be decoded, and that null is
			// passed on unchanged.
			onDemandServiceBinder.updateNotification(iconId, bitmap);
		}
	}

	public void setODNotificationBuilder(AimPlayerNotification.Builder baseBuilder) {
		// Dropped if the on-demand binder is not yet connected.
		if (onDemandServiceBinder == null)return;
		onDemandServiceBinder.setNotificationBuilder(baseBuilder);
	}

	public void setLiveNotificationBuilder(AimPlayerNotification.Builder baseBuilder) {
		if (streamingServiceBinder == null)return;
		streamingServiceBinder.setNotificationBuilder(baseBuilder);
	}

	public void setLiveMediaButtonConfig(MediaButtonConfig mediaButtonConfig) {
		if (streamingServiceBinder == null)return;
		streamingServiceBinder.setMediaButtons(mediaButtonConfig);
	}

	public void setLiveNotificationColor(String color) {
		// Modifies the builder object the live binder returns; with no binder or no builder, the
		// color is discarded.
		AimPlayerNotification.Builder builder = getLiveNotificationBuilder();
		if (builder == null)return;

		builder.setNotificationColor(color);
	}

	public void setLiveNotificationColorized(boolean isColorized, boolean isTextColorized) {
		AimPlayerNotification.Builder builder = getLiveNotificationBuilder();
		if (builder == null)return;

		builder.setNotificationColorized(isColorized, isTextColorized);
	}

	public AimPlayerNotification.Builder getODNotificationBuilder() {
		if (onDemandServiceBinder == null) return null;
		return onDemandServiceBinder.getNotificationBuilder();
	}

	public void setODMediaButtonConfig(MediaButtonConfig mediaButtonConfig) {
		if (onDemandServiceBinder == null)return;
		onDemandServiceBinder.setMediaButtons(mediaButtonConfig);
	}

	public void setODNotificationColor(String color) {
		// Same pattern as setLiveNotificationColor, applied to the builder the on-demand binder
		// returns.
		AimPlayerNotification.Builder builder = getODNotificationBuilder();
		if (builder == null)return;

		builder.setNotificationColor(color);
	}

	public void setODNotificationColorized(boolean isColorized, boolean isTextColorized) {
		AimPlayerNotification.Builder builder = getODNotificationBuilder();
		if (builder == null)return;

		builder.setNotificationColorized(isColorized, isTextColorized);
	}

	public AimPlayerNotification.Builder getLiveNotificationBuilder() {
		if (streamingServiceBinder == null)return null;
		return streamingServiceBinder.getNotificationBuilder();
	}

	public void setCCMediaButtonLiveConfig(MediaButtonConfig mediaButtonConfig) {
		// The cast button configurations go straight to AimChromecast without checking for a
		// connected session, unlike the local settings, which need a bound service.
		AimChromecast.getInstance().setMediaButtonConfig(mediaButtonConfig);
	}

	public void setCCMediaButtonODConfig(MediaButtonConfig mediaButtonConfig) {
		AimChromecast.getInstance().setMediaButtonOnDemandConfig(mediaButtonConfig);
	}

	public void setCCNotificationColor(String color) {
		// Modifies the builder AimChromecast returns; the color is discarded when it has none.
		AimPlayerNotification.Builder builder = AimChromecast.getInstance().getNotificationBuilder();
		if (builder == null)return;

		builder.setNotificationColor(color);
	}

	public void setCCNotificationColorized(boolean isColorized, boolean isTextColorized) {
		AimPlayerNotification.Builder builder = AimChromecast.getInstance().getNotificationBuilder();
		if (builder == null)return;

		builder.setNotificationColorized(isColorized, isTextColorized);
	}

	public void updateOnDemandNotification(int iconId, Bitmap icon, String content1, String content2) {
		// This method and the overloads that follow differ only in which fields reach the binder;
		// each one is a no-op when unbound.
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.updateNotification(iconId, icon, content1, content2);
		}
	}

	public void updateOnDemandNotification(int iconId, String content1, String content2, String content3) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.updateNotification(iconId, content1, content2, content3);
		}
	}

	public void updateOnDemandNotification(int iconId, Bitmap icon, String content1, String content2, String content3) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.updateNotification(iconId, icon, content1, content2, content3);
		}
	}

	public void updateOnDemandNotification(int iconId, String content1, String content2, String content3, String content4) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.updateNotification(iconId, content1, content2, content3, content4);
		}
	}

	public void updateOnDemandNotification(int iconId, Bitmap icon) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.updateNotification(iconId, icon);
		}
	}

	public void updateOnDemandNotification(int iconId, String content) {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.updateNotification(iconId, content);
		}
	}

	public void updateStreamingNotification(final int iconId, final int drawableId, String content1, String content2) {
		// Same decoding as updateOnDemandNotification(int, int), followed by two text lines for
		// the live notification.
		if (streamingServiceBinder != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inSampleSize = 1;
			final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId, options);
			streamingServiceBinder.updateNotification(iconId, bitmap, content1, content2);
		}
	}

	public void updateStreamingNotification(final int iconId, final int drawableId, String content1, String content2, String content3) {
		if (streamingServiceBinder != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inSampleSize = 1;
			final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId, options);
			streamingServiceBinder.updateNotification(iconId, bitmap, content1, content2, content3);
		}
	}

	public void updateStreamingNotification(int iconId, Bitmap icon, String content1, String content2) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.updateNotification(iconId, icon, content1, content2);
		}
	}

	public void updateStreamingNotification(int iconId, Bitmap icon, String content1, String content2, String content3) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.updateNotification(iconId, icon, content1, content2, content3);
		}
	}

	public void updateStreamingNotification(final int iconId, final int drawableId) {
		// The drawable is decoded again on every call, on the calling thread, even when it has not
		// changed.
		if (streamingServiceBinder != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inSampleSize = 1;
			final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId, options);
			streamingServiceBinder.updateNotification(iconId, bitmap);
		}
	}

	public void updateStreamingNotification(int iconId, Bitmap icon) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.updateNotification(iconId, icon);
		}
	}

	public void updateStreamingNotification(int iconId, String content) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.updateNotification(iconId, content);
		}
	}

	public void updateStreamingNotification(int iconId, String content1, String content2, String content3) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.updateNotification(iconId, content1, content2, content3);
		}
	}

	public void updateStreamingNotification(int iconId, String content1, String content2, String content3, String content4) {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.updateNotification(iconId, content1, content2, content3, content4);
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// REMOTE CONTROL
	//------------------------------------------------------------------------------------------------------------------
	@Deprecated
	public void setStreamingRemoteControl(@SuppressWarnings("rawtypes") Class remoteControl) {
		// Unlike the on-demand variant further down, this does not check for a cast session before
		// initializing.
		if (streamingServiceBinder != null) {
			streamingServiceBinder.initRemoteControl(remoteControl);
		}
	}

	public void setRemoteControl(@SuppressWarnings("rawtypes") Class broadcastReceiverClass) {
		// Passes the receiver class to each target that is available now: the on-demand binder,
		// the live binder and the Chromecast service. Absent targets are skipped and are not
		// retried later.
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.initRemoteControl(broadcastReceiverClass);
		}
		if (streamingServiceBinder != null) {
			streamingServiceBinder.initRemoteControl(broadcastReceiverClass);
		}
		AimChromecastService chromecastService = AimChromecast.getInstance().getChromecastService();
		if (chromecastService != null) {
			chromecastService.initRemoteControl(broadcastReceiverClass);
		}
	}

	@Deprecated
	public void setOnDemandRemoteControl(@SuppressWarnings("rawtypes") Class remoteControl) {
		// Skipped entirely while casting. setRemoteControl covers both local services and the cast
		// service in one call.
		if (!AimChromecast.getInstance().isConnected() && onDemandServiceBinder != null) {
			onDemandServiceBinder.initRemoteControl(remoteControl);
		}
	}

	public void updateStreamingRemoteControl(Bitmap bitmap) {
		// This update and every local remote-control update below do nothing while a cast session
		// is connected. Passing false makes this call equal to
		// updateStreamingRemoteControl(bitmap, false).
		if (!AimChromecast.getInstance().isConnected() && streamingServiceBinder != null) {
			streamingServiceBinder.updateRemoteControl(bitmap, false);
		}
	}

	public void updateStreamingRemoteControl(String artist) {
		if (!AimChromecast.getInstance().isConnected() && streamingServiceBinder != null) {
			streamingServiceBinder.updateRemoteControl(artist);
		}
	}

	public void updateStreamingRemoteControl(Bitmap bitmap, String title, String artist) {
		if (!AimChromecast.getInstance().isConnected() && streamingServiceBinder != null) {
			streamingServiceBinder.updateRemoteControl(bitmap, title, artist);
		}
	}

	public void updateStreamingRemoteControl(Bitmap bitmap, boolean use5x) {
		if (!AimChromecast.getInstance().isConnected() && streamingServiceBinder != null) {
			streamingServiceBinder.updateRemoteControl(bitmap, use5x);
		}
	}

	public void updateStreamingRemoteControl(Bitmap bitmap, int width, int height) {
		if (!AimChromecast.getInstance().isConnected() && streamingServiceBinder != null) {
			streamingServiceBinder.updateRemoteControl(bitmap, width, height);
		}
	}

	public void updateStreamingRemoteControl(final int drawableId) {
		if (!AimChromecast.getInstance().isConnected() && streamingServiceBinder != null) {
			streamingServiceBinder.updateRemoteControl(drawableId);
		}
	}

	public void updateOnDemandRemoteControl(Bitmap bitmap) {
		// Same as the two-argument form with false, mirroring
		// updateStreamingRemoteControl(Bitmap).
		if (!AimChromecast.getInstance().isConnected() && onDemandServiceBinder != null) {
			onDemandServiceBinder.updateRemoteControl(bitmap, false);
		}
	}

	public void updateOnDemandRemoteControl(Bitmap bitmap, int width, int height) {
		if (!AimChromecast.getInstance().isConnected() && onDemandServiceBinder != null) {
			onDemandServiceBinder.updateRemoteControl(bitmap, width, height);
		}
	}

	public void updateOnDemandRemoteControl(int drawableId) {
		if (!AimChromecast.getInstance().isConnected() && onDemandServiceBinder != null) {
			onDemandServiceBinder.updateRemoteControl(drawableId);
		}
	}

	public void updateOnDemandRemoteControl(String trackTitle) {
		if (!AimChromecast.getInstance().isConnected() && onDemandServiceBinder != null) {
			onDemandServiceBinder.updateRemoteControl(trackTitle);
		}
	}

	public void setForwardSeekDuration(int seconds) {
		// Seek durations are forwarded only when not casting, so a value set during a cast session
		// is lost.
		if (!AimChromecast.getInstance().isConnected() && onDemandServiceBinder != null) {
			onDemandServiceBinder.setForwardSeekDuration(seconds);
		}
	}

	public void setRewindSeekDuration(int seconds) {
		if (!AimChromecast.getInstance().isConnected() && onDemandServiceBinder != null) {
			onDemandServiceBinder.setRewindSeekDuration(seconds);
		}
	}

	public void forward() {
		// forward and rewind act on the on-demand player. forwardLive, forwardToLive and
		// rewindLive act on the live stream; none of them checks for a cast session.
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.forward();
		}
	}

	public void forwardLive() {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.forward();
		}
	}

	public void forwardToLive() {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.forwardToLive();
		}
	}

	public void rewind() {
		if (onDemandServiceBinder != null) {
			onDemandServiceBinder.rewind();
		}
	}

	public void rewindLive() {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.rewind();
		}
	}

	public boolean isLivePaused() {
		if (streamingServiceBinder != null) {
			// Reads the binder's isPaused field directly rather than calling a method; returns
			// false when unbound.
			return streamingServiceBinder.isPaused;
		}
		return false;
	}

	/**
	 * Each constant carries a distinct fixed code from 0 to 25, used to convert states to and from
	 * integers.
	 */
	public enum PlayerState {
		IDLE(0), STOPPED(1), PAUSED(2), BUFFERING(3), COMPLETE(4), PLAYING(5),
		ERROR(6), NEXT(7), PRE_ROLL_STARTED(8), PRE_ROLL_STOPPED(9),
		PREVIOUS(10), METADATA(11), UNMUTE_CALL_END(12), MUTE_FOR_CALL(13), UNMUTE(14), MUTE(15),
		PRE_ROLL_1ST_QUARTILE(16), PRE_ROLL_MIDPOINT(17), PRE_ROLL_3RD_QUARTILE(18), PRE_ROLL_COMPLETE(19),
		CHROMECAST_HIJACK(20), PROGRESS(21), SEEK_FORWARD(22), SEEK_BACKWARD(23), CLOSE(24), LOAD_COMPLETED(25);

		/**
		 * The numeric code. It is separate from the ordinal, although the two match for every
		 * constant here.
		 */
		private int legNo;

		/**
		 * Filled by the static block below. Java creates the enum constants first, then runs this
		 * initializer, then the block, so the constructor must not touch the map, which is still
		 * null while the constants are built.
		 */
		private static Map<Integer, PlayerState> map = new HashMap<Integer, StreamingApplication.PlayerState>();

		PlayerState(int n) {
			this.legNo = n;
		}

		static {
			for (PlayerState legEnum : PlayerState.values()) {
				map.put(legEnum.legNo, legEnum);
			}
		}

		/**
		 * Overloads the generated valueOf(String). An unknown code such as 26 or -1 returns null
		 * rather than throwing.
		 */
		public static PlayerState valueOf(int legNo) {
			return map.get(legNo);
		}

		public static int getValue(PlayerState state) {
			// Returns 0 both for null and for IDLE, which reaches the default branch. The switch
			// repeats each constant's code instead of reading legNo, so a renumbered constant must
			// be changed in both places.
			if (state == null) return 0;
			switch (state) {
				case STOPPED: return 1;
				case PAUSED: return 2;
				case BUFFERING: return 3;
				case COMPLETE: return 4;
				case PLAYING: return 5;
				case ERROR: return 6;
				case NEXT: return 7;
				case PRE_ROLL_STARTED: return 8;
				case PRE_ROLL_STOPPED: return 9;
				case PREVIOUS: return 10;
				case METADATA: return 11;
				case UNMUTE_CALL_END: return 12;
				case MUTE_FOR_CALL: return 13;
				case UNMUTE: return 14;
				case MUTE: return 15;
				case PRE_ROLL_1ST_QUARTILE: return 16;
				case PRE_ROLL_MIDPOINT: return 17;
				case PRE_ROLL_3RD_QUARTILE: return 18;
				case PRE_ROLL_COMPLETE: return 19;
				case CHROMECAST_HIJACK: return 20;
				case PROGRESS: return 21;
				case SEEK_FORWARD: return 22;
				case SEEK_BACKWARD: return 23;
				case CLOSE: return 24;
				case LOAD_COMPLETED: return 25;
				default: return 0;
			}
		}

		public boolean isCallState(){
			// True only for the two call-related states; plain MUTE and UNMUTE are not call
			// states.
			return (this == UNMUTE_CALL_END || this == MUTE_FOR_CALL);
		}

		public boolean isPlaybackState(){
			// True for six states: IDLE, STOPPED, PAUSED, BUFFERING, COMPLETE and PLAYING.
			// Event-like values such as METADATA, PROGRESS or the pre-roll states return false.
			return (this == PLAYING || this == STOPPED || this == BUFFERING || this == PAUSED || this == IDLE || this == COMPLETE);
		}
	}
}
