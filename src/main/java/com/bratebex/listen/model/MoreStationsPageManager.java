package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

/**
 * Builds the "more stations" list from a station list with related stations: the stations related
 * to the app's own (or, with a brand set, the brand's stations and theirs), then every radio
 * station. Premium-only stations are left out of apps without premium.
 */
public class MoreStationsPageManager {

    private final ListenMainApplication app;
    private final ArrayList<PageItem> items = new ArrayList<>();
    private String brandName = null;

    public MoreStationsPageManager() {
        app = ListenMainApplication.getInstance();
    }

    public ArrayList<PageItem> getItems() {
        return items;
    }

    /**
     * Limits the list to the stations of the brand with this name.
     */
    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void updateItems(StationListFeed feed) {
        items.clear();
        if (feed == null || !feed.hasStations()) return;

        ArrayList<StationListItem> stations = feed.getStations();
        ArrayList<StationListItem> ownStations = new ArrayList<>();
        if (brandName == null) {
            ownStations.addAll(app.getAppStations());
        } else {
            for (StationListItem station : stations) {
                if (isRadio(station) && isShown(station) && brandName.equals(station.getBrandName())) {
                    ownStations.add(station);
                }
            }
            if (ownStations.size() > 0) {
                items.add(new PageItem(PageItemType.TITLE, brandName));
                for (StationListItem station : ownStations) {
                    items.add(new PageItem(PageItemType.STATION, station));
                }
            }
        }

        ArrayList<PageItem> related = new ArrayList<>();
        for (StationListItem own : ownStations) {
            StationListItem withRelated = feed.getStationListItem(own.stationCode);
            if (withRelated == null || withRelated.stationRelated == null) continue;
            for (StationListItem relatedStation : withRelated.stationRelated) {
                StationListItem station = feed.getStationListItem(relatedStation.stationCode);
                if (station == null || !isRadio(station) || !isShown(station) || ownStations.contains(station)) continue;
                PageItem item = new PageItem(PageItemType.STATION, station);
                if (!related.contains(item)) related.add(item);
            }
        }
        if (related.size() > 0) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("more_stations_something_else_header")));
            items.addAll(related);
        }

        if (brandName == null) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("more_stations_all_stations_header")));
            for (StationListItem station : stations) {
                if (isRadio(station) && isShown(station)) {
                    items.add(new PageItem(PageItemType.STATION, station));
                }
            }
        }
    }

    private static boolean isRadio(StationListItem station) {
        return "radio".equals(station.stationType);
    }

    private boolean isShown(StationListItem station) {
        return !station.isPremium() || app.isAppPremium();
    }
}
