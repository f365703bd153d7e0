package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;

/**
 * Keeps the current live station, sets up its stream and answers what the player can do with it
 * (HLS, quality, time-shift and skips, which come from the station list data).
 */
public class StationManager {

    private static StationManager instance;

    /**
     * How far behind the end of a time-shift window the player still counts as live. Playing live
     * already holds back three segments (30 s of 10 s segments), so one more segment is allowed.
     */
    private static final long LIVE_EDGE_MS = 40000;

    protected StationManager() {
    }

    private static ListenMainApplication app() {
        return ListenMainApplication.getInstance();
    }

    public static StationManager getInstance() {
        if (instance == null) {
            instance = new StationManager();
        }
        return instance;
    }

    /**
     * Called as the first screen hands on: sets up the stream of the station chosen at start, so
     * the player can start it at once.
     */
    public void init() {
        if (app().currentStation != null) {
            initStream(app().currentStation.getId());
        }
    }

    /**
     * Makes the station current for the app and for the framework, whose field of the same name
     * the player and the Android Auto service read.
     */
    public void setCurrentStation(StationItem station) {
        Log.d("setCurrentStation(" + station + ")");
        if (station == null) return;
        app().currentStation = station;
        ((MainApplication) app()).currentStation = station;
        app().setCurrentStationInfo();
    }

    /**
     * Sets the station, points the station feeds at it (dropping the old station's now playing),
     * sets up its stream and starts it when asked to.
     */
    public void changeStation(StationItem station, boolean start) {
        setCurrentStation(station);
        if (app().currentStation == null) return;
        app().updateCurrentStationBrandStations();
        app().settings.set("lastPlayedStationId", app().currentStation.getId());
        app().settings.save();
        initStream(app().currentStation.getId());
        if (start) app().startStreaming();
    }

    /**
     * Sets up the stream of the station with this id in the current quality.
     */
    public void initStream(String stationId) {
        StationItem station = app().initFeed.getStation(stationId);
        if (station == null) return;
        if (station != app().currentStation) setCurrentStation(station);
        app().setStreamParams(app().initFeed.settingsItem.streamParams);
        app().initStream(station.getRootAttribute("name"), station.getDescription(), station.getHqUrl(), station.getLqUrl(), isHq(), true);
    }

    /**
     * High quality on Wi-Fi, and on mobile data when the user asked for it.
     */
    public boolean isHq() {
        return Utils.isNetworkWiFi(app()) || app().settings.getBoolean("hqOnMobileData");
    }

    public boolean isHls() {
        StationListItem item = getCurrentStationListItem();
        if (item != null) return item.hlsStreamEnabled == 1;
        String url = app().currentStation != null ? app().currentStation.getHqUrl() : null;
        return url != null && url.contains(".m3u8");
    }

    /**
     * A stream without a time-shift window is always live.
     */
    public boolean isLive() {
        long duration = app().getDuration();
        return duration <= 0 || app().getPosition() >= duration - LIVE_EDGE_MS;
    }

    public boolean isPremium() {
        StationListItem item = getCurrentStationListItem();
        return item != null && item.isPremium();
    }

    public boolean isHlsDvrSkipEnabled() {
        StationListItem item = getCurrentStationListItem();
        return item != null && item.hlsDvrSkipEnabled == 1;
    }

    public boolean isRcsSkipEnabled() {
        StationListItem item = getCurrentStationListItem();
        return item != null && item.rcsSkipEnabled == 1;
    }

    public boolean isSkipEnabled() {
        return isHlsDvrSkipEnabled() || isRcsSkipEnabled();
    }

    /**
     * Stations that allow skips offer them to every listener: a premium user skips, others are
     * offered premium (the skip button's handler checks which).
     */
    public boolean canSkip() {
        return isSkipEnabled();
    }

    /**
     * True while a skip has taken the stream off the live edge.
     */
    public boolean isSkipTrack() {
        return !isLive();
    }

    /**
     * Skips the rest of the current track by moving on in the time-shift buffer; false when no
     * skip can be made or none is left this hour.
     */
    public boolean skipTrack() {
        if (!canSkip() || !app().isUserPremium() || !isHls() || isLive() || !StationSkipManager.getInstance().useSkip()) return false;
        app().skipping = true;
        app().forwardLive();
        return true;
    }

    public void returnToLive() {
        app().forwardToLive();
    }

    public void previous() {
        step(-1);
    }

    public void next() {
        step(1);
    }

    /**
     * Moves through the app's featured stations, keeping the player's state.
     */
    private void step(int direction) {
        ArrayList<StationItem> stations = app().getFeaturedInitStations(app().isUserPremium());
        if (stations.isEmpty()) return;
        int idx = app().currentStation == null ? -1 : stations.indexOf(app().currentStation);
        int next = (idx + direction + stations.size()) % stations.size();
        boolean playing = app().isPlaying();
        if (playing) app().stopStreaming();
        changeStation(stations.get(next), playing);
    }

    public StationListItem getCurrentStationListItem() {
        if (app().currentStation == null || app().allStationsFeed == null) return null;
        StationListItem item = app().allStationsFeed.getStationListItem(app().currentStation.getId());
        return item != null ? item : app().allStationsFeed.getStationListItem(app().currentStation.getRootAttribute("id"));
    }
}
