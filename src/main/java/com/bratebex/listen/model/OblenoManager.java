/*
 * Keeps per-request state that links each URL decoration request to the ad SDK's later callback.
 * decorateLiveUrl and decorateOnDemandUrl store the caller's listener and the audio type, then
 * pass the URL to the stream manager's play. The stream manager later calls willStartPlayingUrl,
 * which reads those two fields to return the decorated URL through the live or the on-demand
 * callback. initObleNo creates the stream manager, so it has to run before the decorate methods,
 * stop, onMetaData or audioEventReceived. Live audio events become resume, pause and stop calls on
 * that same stream manager.
 */
package com.bratebex.listen.model;

import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.welredor.WelredorManager;
import com.bratebex.listen.utils.APIManager;
import com.ad.core.adBaseManager.AdBaseManager;
import com.ad.core.adBaseManager.AdPlayer;
import com.ad.core.macro.PlayerCapabilities;
import com.ad.core.macro.PlayerState;
import com.ad.core.streaming.AdManagerStreamingSettings;
import com.ad.core.streaming.AdStreamManager;
import com.ad.core.video.AdVideoState;
import com.obleno.core.privacy.GDPRConsent;
import com.obleno.core.streaming.OblenoAdStreamManager;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.UrlDecoratedListener;
import com.renvolia.framework.player.UrlDecorationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 * Bridges the app's player to the OblenoSDK: it decorates live and on-demand stream URLs through
 * the ad stream manager and forwards live playback state to it. Most AdPlayer methods are empty or
 * return placeholders.
 */
public class OblenoManager implements AdPlayer, AudioEventListener, UrlDecorationListener {

	private final static String TAG = "ADSWManager";

	/**
	 * getInstance creates this shared instance lazily. The constructor is public, so separate
	 * instances can still be made.
	 */
	private static OblenoManager instance = null;

	private ListenMainApplication app;

	private UrlDecoratedListener urlDecoratedListener;

	private OblenoAdStreamManager adStreamManager = null;

	private AudioEvent.AudioType currentAudioType = AudioEvent.AudioType.LIVE;

	/**
	 * Only willStartPlayingUrl acts; the other callbacks just log.
	 */
	private final AdStreamManager.Listener adStreamManagerListener = new AdStreamManager.Listener() {
		@Override
		public void willStartPlayingUrl(AdStreamManager adStreamManager, Uri decoratedMediaUrl) {
			Log.d(TAG, "willStartPlayingUrl()");
			Log.d(TAG, "decoratedMediaUrl: " + decoratedMediaUrl.toString());
			Log.d(TAG, "currentAudioType: " + currentAudioType.name());

			// currentAudioType is read when the callback fires. It therefore reflects the most
			// recent decorate call, which may not be the one that produced this URL.
			if (currentAudioType == AudioEvent.AudioType.LIVE) {
				urlDecoratedListener.onLiveUrlDecorated(decoratedMediaUrl.toString());
			} else {
				urlDecoratedListener.onOnDemandUrlDecorated(decoratedMediaUrl.toString());
			}
		}

		@Override
		public void didResumePlayingUrl(AdStreamManager adStreamManager, Uri uri) {
			Log.d(TAG, "didResumePlayingUrl()");
		}

		@Override
		public void didPausePlayingUrl(AdStreamManager adStreamManager, Uri uri) {
			Log.d(TAG, "didPausePlayingUrl()");
		}

		@Override
		public void didFinishPlayingUrl(AdStreamManager adStreamManager, Uri uri) {
			Log.d(TAG, "didFinishPlayingUrl()");
		}

		@Override
		public void onMetadataChanged(AdStreamManager adStreamManager, MetadataItem metadataItem) {
			Log.d(TAG, "onMetadataChanged()");
			Log.d(TAG, "metadataItem: " + metadataItem.toString());
		}

		@Override
		public void onError(AdStreamManager adStreamManager, Error error) {
			Log.e(TAG, "onError()");
			Log.e(TAG, "error: " + error.toString());
		}

		@Override
		public void adBreakStarted(AdStreamManager adStreamManager, AdBaseManager adBaseManager) {
			Log.d(TAG, "adBreakStarted()");
		}

		@Override
		public void adBreakEnded(AdStreamManager adStreamManager, AdBaseManager adBaseManager) {
			Log.d(TAG, "adBreakEnded()");
		}
	};

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static OblenoManager getInstance() {
		if (instance == null) {
			instance = new OblenoManager();
		}
		return instance;
	}

	/**
	 * Captures the application singleton. Every later method reads it for feeds, flags and
	 * listener registration.
	 */
	public OblenoManager() {
		this.app = ListenMainApplication.getInstance();
	}

	/**
	 * Returns early when obleNoEnabled is false, leaving adStreamManager null, and later calls
	 * such as stop, onMetaData and audioEventReceived dereference it.
	 */
	public void initObleNo() {

		Log.d(TAG, "initObleNo()");

		if (!obleNoEnabled()) {
			return;
		}

		// Registers this object with the app as its URL decoration listener, which happens only
		// after the enabled check passes.
		app.setUrlDecorationListener(this);

		// When Sourcepoint is enabled, consent counts as granted only if a consent string exists.
		// Otherwise the oblenoGdpr flag from the init feed decides.
		if (SourcepointManager.getInstance().isEnabled()) {
			OblenoSDK.INSTANCE.setGdprConsent((SourcepointManager.getInstance().getConsent() != null ? GDPRConsent.GRANTED : GDPRConsent.DENIED));
		} else {
			OblenoSDK.INSTANCE.setGdprConsent(isGDPR() ? GDPRConsent.GRANTED : GDPRConsent.DENIED);
		}

		// Consent is set ahead of initialize. A failure in initialize is only logged, and the
		// stream manager below is still created.
		try {
			OblenoSDK.INSTANCE.initialize(app, new OblenoSDKConfig(app.initFeed.settingsItem.oblenoInstallId, app.initFeed.settingsItem.oblenoPlayerId));
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}

		AdManagerStreamingSettings.Builder builder = new AdManagerStreamingSettings.Builder();
		// This object is given to the SDK as its ad player, so the SDK calls the AdPlayer methods
		// below.
		builder.adPlayerInstance(this);
		AdManagerStreamingSettings settings = builder.build();
		adStreamManager = new OblenoAdStreamManager(settings);

		adStreamManager.addListener(adStreamManagerListener);
	}

	/**
	 * The remote flag enables the feature when it is absent or exactly "true"; any other text,
	 * such as "false" or "TRUE", disables it. A missing init feed also disables it.
	 */
	public boolean obleNoEnabled() {

		String res = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "oblenoEnabled");

		// Both the player id and the install id must be non-empty, because initialize passes them
		// to OblenoSDKConfig.
		return (app.initFeed != null) &&
				((res == null || res.equals("true")) && (app.initFeed.settingsItem.oblenoPlayerId != null && !app.initFeed.settingsItem.oblenoPlayerId.isEmpty()) && (app.initFeed.settingsItem.oblenoInstallId != null
						&& !app.initFeed.settingsItem.oblenoInstallId.isEmpty()));
	}

	public boolean isGDPR() {
		if (app.initFeed != null && app.initFeed.settingsItem != null) {
			return app.initFeed.settingsItem.oblenoGdpr;
		}
		return false;
	}

	@Override
	public void addListener(AdPlayer.Listener listener) {

	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public Status status() {
		return null;
	}

	/**
	 * Reports wall-clock milliseconds as the player's current time.
	 */
	@Override
	public double getCurrentTime() {
		return System.currentTimeMillis();
	}

	@Override
	public void reset() {
		Log.d(TAG, "reset()");
	}

	@Override
	public void enqueue(String mediaUrl, int duration) {
		Log.d(TAG, "enqueue()");
	}

	@Override
	public void load(String mediaUrl) {
		Log.d(TAG, "load()");
	}

	@Override
	public void setVolume(float volume) {

	}

	@Override
	public float getVolume() {
		return 0;
	}

	@Override
	public void play() {
		Log.d(TAG, "play()");
	}

	@Override
	public void pause() {
		Log.d(TAG, "pause()");
	}

	@Override
	public void dequeue(int count) {
		Log.d(TAG, "dequeue()");
	}

	@Override
	public void setVideoState(AdVideoState adVideoState) {
	}

	@Override
	public void setVideoSurface(Surface surface) {
	}

	@Override
	public void clearVideoSurface(Surface surface) {
	}

	@Override
	public boolean isBufferingWhilePaused() {
		return false;
	}

	@Override
	public void setEnqueueEnabledHint(boolean b) {

	}

	@Override
	public boolean getEnqueueEnabledHint() {
		return false;
	}

	@Override
	public void setCacheAssetsHint(boolean b) {

	}

	@Override
	public boolean getCacheAssetsHint() {
		return false;
	}

	@Override
	public void seekToTrackEnd() {

	}

	@Override
	public void removeListener(AdPlayer.Listener listener) {

	}

	@Override
	public List<PlayerState> getPlayerState() {
		return null;
	}

	@Override
	public List<PlayerCapabilities> getPlayerCapabilities() {
		return null;
	}

	@Override
	public Double getDuration() {
		return 0.0;
	}

	@Override
	public void audioEventReceived(AudioEvent audioEvent) {

		// Only live and live-seekable events reach the stream manager. On-demand events are
		// ignored, and BUFFERING does nothing.
		if (audioEvent.type == AudioEvent.AudioType.LIVE || audioEvent.type == AudioEvent.AudioType.LIVE_SEEKABLE) {

			switch (audioEvent.state) {
				case BUFFERING:
					break;
				case PLAYING:
					Log.d(TAG, "PLAYING");
					// Resume is sent only when the app reports live audio as paused.
					if (app.isLivePaused()) {
						adStreamManager.resume();
					}
					break;
				case STOPPED:
					Log.d(TAG, "STOPPED");
					adStreamManager.stop();
					// falls through to pause as well
				case PAUSED:
					Log.d(TAG, "PAUSED");
					adStreamManager.pause();
					break;
			}
		}
	}

	/**
	 * On success, the decorated URL arrives later through willStartPlayingUrl. If play throws, the
	 * listener gets the URL with consent straight away. If building that URL also throws, the
	 * listener gets the plain stream URL.
	 */
	@Override
	public void decorateLiveUrl(String streamUrl, UrlDecoratedListener listener) {
		Log.d(TAG, "decorateLiveUrl()");
		Log.d(TAG, "adStreamManager.play(" + streamUrl + ")");

		this.urlDecoratedListener = listener;
		this.currentAudioType = AudioEvent.AudioType.LIVE;

		try {
			adStreamManager.play(addConsent(streamUrl));
		} catch (Exception e) {
			Log.d(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();

			try {
				urlDecoratedListener.onLiveUrlDecorated(addConsent(streamUrl));
			} catch (Exception f) {
				Log.d(TAG, "Exception: " + f.getMessage());
				e.printStackTrace();
				urlDecoratedListener.onLiveUrlDecorated(streamUrl);
			}
		}
	}

	@Override
	public void decorateOnDemandUrl(final String mediaUrl, UrlDecoratedListener listener) {

		Log.d(TAG, "decorateOnDemandUrl()");
		Log.d(TAG, "mediaUrl: " + mediaUrl);

		this.urlDecoratedListener = listener;
		this.currentAudioType = AudioEvent.AudioType.ON_DEMAND;

		// The cast happens outside the try, so an on-demand item of any other type throws here
		// instead of reaching the fallback.
		AudibleOnDemandItem audibleOnDemandItem = (AudibleOnDemandItem) app.currentOnDemand;

		Log.d(TAG, "audibleOnDemandItem: " + audibleOnDemandItem);

		ShowItem showItem = app.showsFeed.getShowItemByName(audibleOnDemandItem.show);
		// The collection id is the show's numeric id when the shows feed knows the show name, and
		// otherwise the show name itself.
		String collectionId = (showItem != null ? String.valueOf(showItem.getId()) : audibleOnDemandItem.show);
		String episodeId = audibleOnDemandItem.id;

		String url = mediaUrl;

		try {
			url = decorateOnDemandUrl(mediaUrl, collectionId, episodeId);

			adStreamManager.play(addConsent(url));
		} catch (Exception e) {
			// The fallback plays url. That is still the raw mediaUrl if building the decorated URL
			// threw, or the decorated URL without consent if addConsent or play threw.
			Log.d(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
			adStreamManager.play(url);
		}
	}

	/**
	 * Builds the on-demand ad URL in order: stream params, platform tag swap, episode and
	 * collection ids, skey cache busters, then Welredor segments. The appended pieces start with
	 * "&", so streamParams is expected to open the query string.
	 */
	private String decorateOnDemandUrl(String url, String collectionId, String episodeId) {
		Log.d(TAG, "decorateOnDemandUrl()");
		Log.d(TAG, url + " (Orig)");

		url += app.initFeed.settingsItem.streamParams;

		Log.d(TAG, url + " (+ streamParams)");

		// Android Auto takes precedence over Chromecast when both apply. The tag is swapped only
		// if streamParams put it into the URL.
		if (app.isAndroidAutoEnabled()) {
			url = url.replace("BMUK_Android", "BMUK_AndroidAuto");
		} else if (AimChromecast.getInstance().isConnected()) {
			url = url.replace("BMUK_Android", "BMUK_Chromecast");
		}

		url += "&aw_0_1st.episodeid=" + episodeId;
		url += "&aw_0_1st.collectionid=" + collectionId;

		Log.d(TAG, url + " (+ episode and collection IDs)");

		// The epoch is in whole seconds, so 12,345,678 ms gives 12345. Each skey is added only
		// when the URL doesn't already carry it.
		int epoch = (int) (System.currentTimeMillis() / 1000);

		if (!url.contains("&skey=")) {
			url += "&skey=" + epoch;
		}
		if (!url.contains("&aw_0_1st.skey=")) {
			url += "&aw_0_1st.skey=" + epoch;
		}

		url += WelredorManager.getInstance().getSegmentsParameterEncoded();

		Log.d(TAG, url + " (Final)");

		return url;
	}

	/**
	 * Rebuilds a URL from scheme, host and encoded path, then adds one name=value pair per query
	 * name using that name's last value, so ?a=1&a=3 becomes ?a=3. Port, user info and fragment
	 * are dropped, and values are appended in OkHttp's decoded form without re-encoding. With no
	 * query names, no "?" is added.
	 */
	private String cleanUrl(String url) {
		Log.d(TAG, "cleanUrl(" + url + ")");

		Uri uri = Uri.parse(url);
		HttpUrl httpUrl = HttpUrl.parse(url);

		Set<String> queryNames = httpUrl.queryParameterNames();

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(httpUrl.scheme());
		urlBuilder.append("://");
		urlBuilder.append(httpUrl.host());
		urlBuilder.append(httpUrl.encodedPath());

		List<String> queryNamesList = new ArrayList<>(queryNames);

		for (int i = 0; i < queryNamesList.size(); i++) {
			if (i == 0) {
				urlBuilder.append("?");
			} else {
				urlBuilder.append("&");
			}
			String name = queryNamesList.get(i);
			List<String> values = httpUrl.queryParameterValues(name);
			urlBuilder.append(name);
			urlBuilder.append("=");
			urlBuilder.append(values.get(values.size() - 1));
		}

		return urlBuilder.toString();
	}

	/**
	 * Turns player metadata into the SDK's MetadataItem list stamped with the current time. Only
	 * the streamUrl and streamTitle keys are read, so the list holds zero to two items.
	 */
	public void onMetaData(HashMap<String, String> map) {
		Log.d(TAG, "onMetaData()");
		Log.d(TAG, "map: " + map.toString());

		ArrayList<MetadataItem> metadataList = new ArrayList<>();
		if (map.containsKey("streamUrl")) {
			metadataList.add(new AdPlayer.MetadataItem("url", map.get("streamUrl")));
		}
		if (map.containsKey("streamTitle")) {
			metadataList.add(new AdPlayer.MetadataItem("url", map.get("streamTitle")));
		}

		adStreamManager.onMetadataFromPlayer(metadataList, System.currentTimeMillis());
	}

	/**
	 * Forwards only the stop call, without the pause that a STOPPED audio event also sends.
	 */
	public void stop() {
		Log.d(TAG, "stop()");

		adStreamManager.stop();
	}

	/**
	 * Appends consent only when ObleNo is enabled and Sourcepoint returns a consent string.
	 * Otherwise the URL is returned unchanged.
	 */
	private String addConsent(String url) {

		if (obleNoEnabled()) {

			if (SourcepointManager.getInstance().isEnabled()) {
				String consent = SourcepointManager.getInstance().getConsent();
				if (consent != null) {
					// The consent string is appended exactly as returned, with no URL encoding.
					url += "&aw_0_req.userConsentV2=" + consent;
				}
			}
		}

		return url;
	}
}
