package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Shows page items: the sign-in prompt, the highlighted shows in a sideways list, the
 * on-demand videos, then every show A-Z in two columns.
 */
public class ShowPageManager {

    private final ListenMainApplication app;
    private final ArrayList<PageItem> items = new ArrayList<>();

    public ShowPageManager() {
        app = ListenMainApplication.getInstance();
    }

    public ArrayList<PageItem> getItems() {
        return items;
    }

    public void updateItems(ArrayList<ShowItem> shows, ArrayList<ShowItem> highlightedShows) {
        items.clear();

        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("main_navbar_shows")));

        if (app.isAudioPreviewEnabled() && app.isUserLogInEnabled() && !app.isUserLoggedIn()) {
            items.add(new PageItem(PageItemType.SIGN_IN_BUTTON, app.getLanguageString("shows_sign_in_button")));
        }

        if (highlightedShows != null && highlightedShows.size() > 0) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_featured_aod_header")));
            ArrayList<PageItem> highlightedItems = new ArrayList<>();
            for (ShowItem show : highlightedShows) {
                highlightedItems.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED, show));
            }
            highlightedItems.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));
            items.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_LIST, highlightedItems, false));
        }

        if (VideoManager.getInstance().isEnabled() && VideoManager.getInstance().hasOnDemandEvents()) {
            List<VideoEventItem> onDemandEvents = VideoManager.getInstance().getOnDemandEvents();
            if (onDemandEvents.size() == 1) {
                items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("video_watch_on_demand")));
                items.add(new PageItem(PageItemType.VIDEO_EVENT, onDemandEvents.get(0)));
            } else {
                items.add(new PageItem(PageItemType.TITLE_NO_PADDING, app.getLanguageString("video_watch_on_demand")));
                items.add(new PageItem(PageItemType.VIDEO_EVENT_LIST, onDemandEvents));
            }
        }

        if (shows != null && shows.size() > 0) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("shows_all_shows_header")));
            for (int i = 0; i < shows.size(); i++) {
                items.add(new PageItem(PageItemType.SHOW, shows.get(i), i % 2 == 0 ? PageItem.COLUMN_LEFT : PageItem.COLUMN_RIGHT));
            }
        }
    }
}
