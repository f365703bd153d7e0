/*
 * Builds the flat list of page items for a stations page. Unless the app is an aggregator, it
 * starts with a large title and the app's own stations. From the aggregated feed it then adds a
 * section of related radio stations and a section of all radio stations, leaving out premium-only
 * stations for non-premium apps. updateItems rebuilds the items list in place, and getItems
 * returns that same list.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class StationsPageManager {

	private ArrayList<PageItem> items;

	private ListenMainApplication app;

	public StationsPageManager() {
		super();
		items = new ArrayList<PageItem>();
		app = ListenMainApplication.getInstance();
	}

	public ArrayList<PageItem> getItems() {
		return items;
	}

	public void updateItems(StationListFeed getStationsAgg) {
		Log.d("MOR updateItems()");
		// Cleared first so each call rebuilds from scratch; any exception below is printed and
		// leaves the items added before it.
		items.clear();
		try {
			if (!app.isAggregator()) {
				items.add(new PageItem(PageItemType.TITLE_LARGE, app.getLanguageString("main_navbar_stations")));
				for (StationListItem station : app.getAppStations()) {
					items.add(new PageItem(PageItemType.STATION, station));
				}
			}

			if (getStationsAgg != null) {
				// Getting all stations

				ArrayList<StationListItem> allStations = getStationsAgg.getStations();
				if (allStations.size() > 0) {

					// Related stations
					if (!app.isAggregator()) {
						ArrayList<PageItem> relatedStations = new ArrayList<>();
						for (StationListItem brandStation : app.getAppStations()) {
							Log.d("MOR brandStation: " + brandStation.stationCode);
							// Only show stations related to this station
							StationListItem brand = getStationsAgg.getStationListItem(brandStation.stationCode);
							for (StationListItem station : brand.stationRelated) {
								// Only related stations that are radio
								if (station.stationType.equals("radio")) {
									Log.d("MOR station.stationCode: " + station.stationCode);
									// Each related entry is replaced by the feed's own item for
									// the same code, so the premium flag and display data come
									// from the full list.
									StationListItem foundStation = getStationsAgg.getStationListItem(station.stationCode);

									// If this is not a premium user, then
									// do not add it.
									if (foundStation.isPremium() && !app.isAppPremium())
										continue;

									PageItem pageItem = new PageItem(PageItemType.STATION, foundStation);
									// Keeps one entry per station when several app stations share
									// a related station, relying on PageItem equality.
									if (!relatedStations.contains(pageItem)) {
										Log.d("MOR add: " + foundStation.stationCode);
										relatedStations.add(pageItem);
									}
								}
							}
						}
						// The header is added only when at least one related station passed the
						// filters.
						if (relatedStations.size() > 0) {
							items.add(new PageItem(PageItemType.TITLE,
									app.getLanguageString("more_stations_something_else_header")));
							items.addAll(relatedStations);
						}
					}

					// All stations
					items.add(new PageItem(PageItemType.TITLE,
							app.getLanguageString("more_stations_all_stations_header")));
					for (StationListItem station : allStations) {
						if (station.stationType.equals("radio")) {
							// Equivalent to "not premium, or premium app": premium-only stations
							// appear only in premium apps.
							if(!station.isPremium() || (station.isPremium() && app.isAppPremium())) {
								items.add(new PageItem(PageItemType.STATION, station));
							}
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
