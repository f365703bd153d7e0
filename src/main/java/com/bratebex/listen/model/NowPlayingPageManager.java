package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

/**
 * Builds the sideways row of related episodes on the now playing screen: while the episodes load a
 * loading row, then a sign-in button for logged-out listeners (when previews need a sign-in), the
 * first episodes and a "view all" button when there are more. Live, the episodes of the playing
 * station (or its parent station) are listed; on demand, the others of the feed.
 */
public class NowPlayingPageManager {

    private static final int MAX_AUDIBLES = 5;

    private final ArrayList<PageItem> items = new ArrayList<>();
    private final ListenMainApplication app;

    public NowPlayingPageManager() {
        app = ListenMainApplication.getInstance();
    }

    /**
     * The same list on every call, rebuilt in place, so an adapter can hold it.
     */
    public ArrayList<PageItem> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * stationId is the live station's id, or null while an episode plays.
     */
    public void updateItems(AudiblesFeed audiblesFeed, String stationId) {
        Log.d("NowPlayingPageManager updateItems(" + stationId + ")");
        items.clear();

        if (!audiblesFeed.isLoaded()) {
            items.add(new PageItem(PageItemType.LARGE_DIVIDER));
            items.add(new PageItem(PageItemType.LOADING_RELATED, app.getLanguageString("now_playing_loading_related")));
            return;
        }

        String playingId = null;
        if (stationId == null && app.playlistIdx < app.playlist.size()) {
            playingId = app.playlist.get(app.playlistIdx).id;
        }
        String rootId = app.currentStation != null ? app.currentStation.getRootAttribute("id") : null;

        ArrayList<AudibleItem> related = new ArrayList<>();
        for (AudibleItem audible : audiblesFeed.getAllAudibles()) {
            if (audible.isExpired() || audible.isTeaser() || String.valueOf(audible.getId()).equals(playingId)) continue;
            String code = audible.getStationCode();
            if (stationId != null && code != null && !code.equalsIgnoreCase(stationId) && !code.equalsIgnoreCase(rootId)) continue;
            related.add(audible);
        }
        if (related.isEmpty()) return;

        items.add(new PageItem(PageItemType.LARGE_DIVIDER));
        if (app.isAudioPreviewEnabled() && app.isUserLogInEnabled() && !app.isUserLoggedIn()) {
            items.add(new PageItem(PageItemType.SIGN_IN_BUTTON, app.getLanguageString("audibles_sign_in_button")));
            items.add(new PageItem(PageItemType.LARGE_DIVIDER));
        }
        for (int i = 0; i < related.size() && i < MAX_AUDIBLES; i++) {
            items.add(new PageItem(PageItemType.AUDIBLE, related.get(i)));
            items.add(new PageItem(PageItemType.LARGE_DIVIDER));
        }
        if (related.size() > MAX_AUDIBLES) {
            items.add(new PageItem(PageItemType.VIEW_ALL_BUTTON, app.getLanguageString("home_continue_listening_view_all")));
        }
        items.add(new PageItem(PageItemType.VERY_LARGE_DIVIDER));
    }
}
