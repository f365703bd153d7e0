/*
 * Parses an XML feed of playout (now-playing) and EPG entries into two lists and keeps them sorted
 * newest first. It also works out which entry is current, using a clock shifted back by the
 * stream, buffer, server and feed delays. parseData sends item elements through parsePlayoutItems
 * and parseEPGItems, which build the items, attach custom fields and merge them with addItem;
 * updateLists then recomputes the offset, sorts both lists and runs processLists.
 * processPlayoutItems and processEPGItems choose the current entry, notify observers when it
 * changes, and re-post themselves on the Handler so the choice advances over time. The lists,
 * current items and offset are shared between parsing and those Handler callbacks, and most
 * methods touching them synchronize on the instance.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Handler;

import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutFeedItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PlayoutFeed extends Feed {
	
	private static final String PLAYOUT_ITEM_TAG = "playoutItem";
	private static final String CUSTOM_FIELDS_TAG = "customFields";
	private static final String CUSTOM_FIELD_TAG = "customField";
	private static final String EPG_ITEM_TAG = "epgItem";
	private static final String EPG_DATA_TAG = "epgData";
	private static final String EPG_DATA_NEXT_TAG = "epgDataNext";
	private static final String PLAYOUT_DATA_TAG = "playoutData";

	/**
	 * addItem rejects items shorter than this; durations are compared with millisecond clock
	 * values, so this is 10 seconds.
	 */
	private static final int MINIMUM_DURATION = 10000;
	/**
	 * Cap on each list; addItem evicts the entry with the earliest start time once it is exceeded.
	 */
	private static final int MAX_ITEMS = 100;
	/**
	 * Re-check delay used when no upcoming start is known or ignoreDuration is set.
	 */
	private static final int DEFAULT_UPDATE_INTERVAL = 10000;
	private static final int DEFAULT_TIME_TO_FILL_BUFFER = 10000;

	private long bufferTime = DEFAULT_TIME_TO_FILL_BUFFER;
	/**
	 * Recomputed by updateLists and subtracted from the wall clock, so the current item matches
	 * what the listener actually hears.
	 */
	private long latestOffset = 0;
	private long lowQualityStreamDelay = 0;
	private long highQualityStreamDelay = 0;
	/**
	 * Holds either the low or the high quality delay, chosen by setHighQuality; it stays 0 until
	 * setStreamDelay is called.
	 */
	private long streamDelay = 0;
	private long feedDelay = 0;

	/**
	 * When false, the process methods stop re-posting their tasks and notify observers with null
	 * on each pass instead.
	 */
	private boolean update = true;
	private boolean playoutDataEnabled = true;
	private boolean epgDataEnabled = true;
	/**
	 * When set, a playout item counts as current once it has started, whatever its end, and checks
	 * repeat at the fixed interval.
	 */
	private boolean ignoreDuration = false;

	private Handler handler = null;

	public int id;

	private ArrayList<PlayoutFeedItem> playoutItems = new ArrayList<PlayoutFeedItem>();
	/**
	 * Neighbours of the current item in the newest-first list: lastPlayoutItem is the older entry
	 * after it and nextPlayoutItem the newer entry before it.
	 */
	private PlayoutItem lastPlayoutItem;
	private PlayoutItem nextPlayoutItem;
	private ArrayList<PlayoutFeedItem> epgItems = new ArrayList<PlayoutFeedItem>();
	private PlayoutItem currentPlayoutItem;
	private EPGItem currentEPGItem;

	/**
	 * Raw element from epgDataNext; when several epgItem children exist, the last one is kept.
	 */
	private Element epgItemNext;

	/**
	 * When true, addItem matches an existing entry by name alone and not by name plus start time.
	 */
	private boolean ignoreRepeatTime = false;

	/**
	 * Built by initDefaultItems; shown whenever no list entry covers the current shifted time.
	 */
	protected PlayoutItem defaultPlayoutItem;
	protected EPGItem defaultEPGItem;

	public PlayoutFeed(Handler handler, int id) {
		this.id = id;
		this.handler = handler;
	}

	public void setStreamDelay(long lowQualityStreamDelay,
			long highQualityStreamDelay) {
		this.lowQualityStreamDelay = lowQualityStreamDelay;
		this.highQualityStreamDelay = highQualityStreamDelay;
		// The high quality delay is the initial choice until setHighQuality says otherwise.
		streamDelay = highQualityStreamDelay;
	}

	public void setFeedDelay(long feedDelay) {
		this.feedDelay = feedDelay;
	}

	public void setBufferTime(long time) {
		bufferTime = time;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public void setHighQuality(boolean highQualityStreamEnabled) {
		if (highQualityStreamEnabled) {
			streamDelay = highQualityStreamDelay;
		} else {
			streamDelay = lowQualityStreamDelay;
		}
	}

	public void disablePlayoutData() {
		playoutDataEnabled = false;
	}

	public void disableEPGData() {
		epgDataEnabled = false;
	}

	public void ignoreDurationEnabled(boolean ignoreDuration) {
		this.ignoreDuration = ignoreDuration;
	}

	public synchronized ArrayList<PlayoutFeedItem> getPlayoutItems() {
		// The live list is returned, not a copy, so later parses and evictions show through to the
		// caller.
		return playoutItems;
	}
	
	public synchronized PlayoutItem[] getPlayoutItemsArray() {
		if (playoutItems == null) {
			return null;
		}
		PlayoutItem[] items = new PlayoutItem[playoutItems.size()];
		playoutItems.toArray(items);
		return items;
	}

	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems() {
		ArrayList<PlayoutItem> historyItems = new ArrayList<PlayoutItem>();
		Iterator<PlayoutFeedItem> pi = playoutItems.iterator();
		while (pi.hasNext()) {
			PlayoutFeedItem item = pi.next();
			if (item.status.equalsIgnoreCase("history")) {
				PlayoutItem fi = (PlayoutItem) item;
				historyItems.add(fi);
			}
		}
		return historyItems;
	}
	
	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems(boolean withCurrent) {
		ArrayList<PlayoutItem> historyItems = new ArrayList<PlayoutItem>();
		Iterator<PlayoutFeedItem> pi = playoutItems.iterator();
		while (pi.hasNext()) {
			PlayoutFeedItem item = pi.next();
			if (withCurrent) {
				if (item.status.equalsIgnoreCase("history") || item.status.equalsIgnoreCase("playing")) {
					PlayoutItem fi = (PlayoutItem) item;
					historyItems.add(fi);
				}
			} else {
				if (item.status.equalsIgnoreCase("history")) {
					PlayoutItem fi = (PlayoutItem) item;
					historyItems.add(fi);
				}
			}
		}

		return historyItems;
	}
	
	/**
	 * Counts an item as history when its status says so or it ended before the raw clock, which is
	 * not shifted by latestOffset; for example, time 1000 and duration 20000 with now at 25000 is
	 * included.
	 */
	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItemsByTime() {
		ArrayList<PlayoutItem> historyItems = new ArrayList<PlayoutItem>();
		Iterator<PlayoutFeedItem> pi = playoutItems.iterator();
		while (pi.hasNext()) {
			PlayoutFeedItem item = pi.next();
			long now = Calendar.getInstance().getTimeInMillis();
			if (item.status.equalsIgnoreCase("history") || item.time + item.duration < now) {
				PlayoutItem fi = (PlayoutItem) item;
				historyItems.add(fi);
			}
		}
		return historyItems;
	}

	public synchronized PlayoutItem getPlayoutLastItem() {
		return lastPlayoutItem;
	}
	
	public synchronized PlayoutItem getPlayoutNextItem() {
		return nextPlayoutItem;
	}

	public synchronized ArrayList<PlayoutItem> getPlayoutFutureItems() {
		ArrayList<PlayoutItem> futureItems = new ArrayList<PlayoutItem>();
		Iterator<PlayoutFeedItem> pi = playoutItems.iterator();
		while (pi.hasNext()) {
			PlayoutFeedItem item = pi.next();
			if (item.status.equalsIgnoreCase("queued")) {
				PlayoutItem fi = (PlayoutItem) item;
				futureItems.add(fi);
			}
		}

		return futureItems;
	}

	public synchronized PlayoutItem[] getPlayoutHistoryItemsArray() {
		ArrayList<PlayoutItem> historyItems = getPlayoutHistoryItems();
		if (historyItems == null) {
			return null;
		}
		PlayoutItem[] items = new PlayoutItem[historyItems.size()];
		historyItems.toArray(items);
		return items;
	}
	
	public synchronized PlayoutItem[] getPlayoutHistoryItemsArrayByTime() {
		ArrayList<PlayoutItem> historyItems = getPlayoutHistoryItemsByTime();
		if (historyItems == null) {
			return null;
		}
		PlayoutItem[] items = new PlayoutItem[historyItems.size()];
		historyItems.toArray(items);
		return items;
	}

	public synchronized PlayoutItem[] getPlayoutFutureItemsArray() {
		ArrayList<PlayoutItem> futureItems = getPlayoutFutureItems();
		if (futureItems == null) {
			return null;
		}
		PlayoutItem[] items = new PlayoutItem[futureItems.size()];
		futureItems.toArray(items);
		return items;
	}

	public synchronized boolean hasPlayoutHistoryItems() {
		return !getPlayoutHistoryItems().isEmpty();
	}

	public synchronized boolean hasPlayoutFutureItems() {
		return !getPlayoutFutureItems().isEmpty();
	}

	private synchronized void parsePlayoutItems(NodeList items) {
		for (int i = 0; i < items.getLength(); i++) {
			Node player = items.item(i);
			// Only playoutItem elements are taken, and only while playout data is enabled, so text
			// nodes and other siblings are skipped.
			if (player.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)
					&& player.getNodeType() == Node.ELEMENT_NODE
					&& playoutDataEnabled) {
				PlayoutItem item = new PlayoutItem();
				item.populate((Element) player);
				Hashtable<String, String> customFields = parseCustomFieldsNode(player);
				item.addCustomFields(customFields);
				addItem(playoutItems, item);
			}
		}
	}

	private synchronized void parseEPGItems(NodeList items) {
		for (int i = 0; i < items.getLength(); i++) {
			Node epger = items.item(i);
			if (epger.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)
					&& epger.getNodeType() == Node.ELEMENT_NODE
					&& epgDataEnabled) {
				EPGItem item = new EPGItem();
				item.populate((Element) epger);
				Hashtable<String, String> customFields = parseCustomFieldsNode(epger);
				item.addCustomFields(customFields);
				addItem(epgItems, item);
			}
		}
	}

	@Override
	public void parseData(InputSource is) {
		try {
			// parse data
			Document doc = builder.parse(is);
			Element rootElement = doc.getDocumentElement();

			NodeList items = rootElement.getChildNodes();
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				// A playoutItem directly under the root makes the whole root child list be parsed,
				// and every such sibling repeats that pass; addItem merges the repeats because
				// their name and time match.
				if (item.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
					parsePlayoutItems(items);
				} else if (item.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
					parseEPGItems(items);
				} else if (item.getNodeName().equalsIgnoreCase(EPG_DATA_TAG)) {
					parseEPGItems(item.getChildNodes());
				} else if (item.getNodeName().equalsIgnoreCase(
						EPG_DATA_NEXT_TAG)) {
					NodeList epgNexts = item.getChildNodes();
					for (int j = 0; j < epgNexts.getLength(); j++) {
						Node epgNext = epgNexts.item(j);
						if (epgNext.getNodeName().equalsIgnoreCase(
								EPG_ITEM_TAG)
								&& epgNext.getNodeType() == Node.ELEMENT_NODE) {
							// Only the element is kept; its attributes are read later through
							// getEpgItemNextAttribute.
							epgItemNext = (Element) epgNext;
						}
					}
				} else if (item.getNodeName().equalsIgnoreCase(PLAYOUT_DATA_TAG)) {
					NodeList playoutDatas = item.getChildNodes();
					parsePlayoutItems(playoutDatas);
				}
			}

			// Runs once after the whole document is walked; on a parse error the exception is
			// logged and the lists and schedule stay as they were.
			updateLists();

		} catch (SAXException e) {
			Log.e(e.getMessage());
		} catch (IOException e) {
			Log.e(e.getMessage());
		}
	}

	public void setIgnoreRepeatTime(boolean ignore) {
		ignoreRepeatTime = ignore;
	}

	public synchronized void addItem(ArrayList<PlayoutFeedItem> playlistList,
			PlayoutFeedItem item) {
		// An existing entry that matches by name, and also by start time unless ignoreRepeatTime
		// is set, is updated in place; otherwise the item is appended. Items under 10 s or with a
		// null or empty name are logged and dropped.
		if (item.duration >= MINIMUM_DURATION) {
			if (item.name != null && item.name.length() > 0) {
				PlayoutFeedItem findItem = null;
				Iterator<PlayoutFeedItem> i = playlistList.iterator();
				while (i.hasNext()) {
					PlayoutFeedItem listed = i.next();
					// Listed names are never null, because only items with non-empty names are
					// ever added, so equals is called on the listed entry.
					if (listed.name.equals(item.name)) {
						if (ignoreRepeatTime || listed.time == item.time) {
							findItem = listed;
						}
					}
				}
				// The loop does not stop at the first hit, so when several entries match, the last
				// one is the one updated.
				if (findItem != null) {
					findItem.time = item.time;
					findItem.duration = item.duration;
					findItem.status = item.status;
				} else {
					playlistList.add(item);
					// The entry with the earliest start time is dropped, whether the list is
					// still in insertion order or already sorted newest first by updateLists.
					if (playlistList.size() > MAX_ITEMS) {
						playlistList.remove(Collections.min(playlistList, new Comparator<PlayoutFeedItem>() {
							public int compare(PlayoutFeedItem o1, PlayoutFeedItem o2) {
								return o1.time < o2.time ? -1 : (o1.time == o2.time ? 0 : 1);
							}
						}));
					}
				}
			} else {
				Log.e("name: " + "<Empty>");
			}
		} else {
			Log.e(item.duration + " < " + "MINIMUM_DURATION");
		}
	}

	/**
	 * Walks the newest-first list using the clock minus latestOffset and takes the first item with
	 * start < now < end. A future item met before it sets nextLongTime, so the wake-up is the
	 * earliest upcoming start or the current item's end, whichever comes first. Example: with
	 * shifted now 100000 and items starting at 130000, 110000 and 80000 (duration 40000), the
	 * third is current, nextLongTime is 110000 and the delay is 10000.
	 */
	public synchronized void processPlayoutItems() {
		Date now = new Date();
		long currentTime = now.getTime() - latestOffset;

		long nextLongTime = -1;
		for (int i = 0; i < playoutItems.size(); i++) {
			PlayoutItem item = (PlayoutItem) playoutItems.get(i);
			// A null entry stops processing without posting a new check.
			if (item == null) {
				return;
			}
			long endTime = item.time + item.duration;
			if (currentTime > item.time
					&& (currentTime < endTime || ignoreDuration)) {
				// Notifies only when there is no current item, or a different object with a
				// different name takes over, so consecutive entries with equal names do not fire a
				// change.
				if (currentPlayoutItem == null
						|| currentPlayoutItem != item
						&& !Utils.isEqual(currentPlayoutItem.name, item.name)) {
					currentPlayoutItem = item;
					// At either end of the list the matching neighbour keeps its earlier value.
					// The ++i below only reads the following index, since the method returns right
					// after.
					if (i > 0) {
						nextPlayoutItem = (PlayoutItem) playoutItems.get(i - 1);
					}
					if (playoutItems.size() > ++i) {
						lastPlayoutItem = (PlayoutItem) playoutItems.get(i);
					}
					this.setChanged();
					this.notifyObservers(currentPlayoutItem);
				}
				long delay;
				if (nextLongTime != -1 && nextLongTime < endTime) {
					delay = nextLongTime - currentTime;
				} else {
					delay = endTime - currentTime;
				}
				if (update) {
					// Removing the pending task first keeps at most one check queued.
					handler.removeCallbacks(checkPlayoutListTask);
					if (!ignoreDuration) {
						handler.postDelayed(checkPlayoutListTask, delay);
					} else {
						handler.postDelayed(checkPlayoutListTask,
								DEFAULT_UPDATE_INTERVAL);
					}
				} else {
					this.setChanged();
					this.notifyObservers(null);
				}
				return;
			} else {
				if (currentTime < item.time) {
					nextLongTime = item.time;
				}
			}
		}

		// No entry covers the shifted time, so the default item becomes current, with a single
		// notification when it changes.
		if (currentPlayoutItem != defaultPlayoutItem) {
			currentPlayoutItem = defaultPlayoutItem;
			this.setChanged();
			this.notifyObservers(currentPlayoutItem);
		}
		long delay;
		if (nextLongTime != -1) {
			delay = nextLongTime - currentTime;
		} else {
			delay = DEFAULT_UPDATE_INTERVAL;
		}
		if (update) {
			handler.removeCallbacks(checkPlayoutListTask);
			if (!ignoreDuration) {
				handler.postDelayed(checkPlayoutListTask, delay);
			} else {
				handler.postDelayed(checkPlayoutListTask,
						DEFAULT_UPDATE_INTERVAL);
			}
		} else {
			this.setChanged();
			this.notifyObservers(null);
		}
	}

	/**
	 * Same selection as processPlayoutItems, but ignoreDuration affects only the re-check delay
	 * here and not the match. Names are compared with equals, and the fallback delay is 1000 ms.
	 */
	public synchronized void processEPGItems() {
		Date now = new Date();
		long currentTime = now.getTime() - latestOffset;

		long nextLongTime = -1;
		for (int i = 0; i < epgItems.size(); i++) {
			EPGItem item = (EPGItem) epgItems.get(i);
			if (item == null) {
				return;
			}
			long endTime = item.time + item.duration;
			if (currentTime > item.time && currentTime < endTime) {
				if (currentEPGItem == null
						|| currentEPGItem != item
						&& !currentEPGItem.name.equals(item.name)) {
					currentEPGItem = item;
					this.setChanged();
					this.notifyObservers(currentEPGItem);
				}
				long delay;
				if (nextLongTime != -1 && nextLongTime < endTime) {
					delay = nextLongTime - currentTime;
				} else {
					delay = endTime - currentTime;
				}
				if (update) {
					handler.removeCallbacks(checkEPGListTask);
					if (!ignoreDuration) {
						handler.postDelayed(checkEPGListTask, delay);
					} else {
						handler.postDelayed(checkEPGListTask,
								DEFAULT_UPDATE_INTERVAL);
					}
				} else {
					this.setChanged();
					this.notifyObservers(null);
				}
				return;
			} else {
				if (currentTime < item.time) {
					nextLongTime = item.time;
				}
			}
		}

		if (currentEPGItem != defaultEPGItem) {
			currentEPGItem = defaultEPGItem;
			this.setChanged();
			this.notifyObservers(currentEPGItem);
		}
		long delay;
		if (nextLongTime != -1) {
			delay = nextLongTime - currentTime;
		} else {
			delay = 1000;
		}
		if (update) {
			handler.removeCallbacks(checkEPGListTask);
			if (!ignoreDuration) {
				handler.postDelayed(checkEPGListTask, delay);
			} else {
				handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
			}
		} else {
			this.setChanged();
			this.notifyObservers(null);
		}
	}

	public synchronized void updateLists() {
		// Example: a 5000 stream delay, 10000 buffer, 2000 server offset and 1000 feed delay give
		// 18000, so the current item is the one that was playing 18 seconds earlier.
		latestOffset = streamDelay + bufferTime + getHttpServerOffset()
				+ feedDelay;
		// newest items first
		if (playoutDataEnabled) {
			Collections.sort(playoutItems, new Comparator<PlayoutFeedItem>() {
				public int compare(PlayoutFeedItem o1, PlayoutFeedItem o2) {

					return (int) (o2.time - o1.time);
				}
			});
		}
		if (epgDataEnabled) {
			Collections.sort(epgItems, new Comparator<PlayoutFeedItem>() {
				public int compare(PlayoutFeedItem o1, PlayoutFeedItem o2) {

					return (int) (o2.time - o1.time);
				}
			});
		}
		processLists();
	}

	/**
	 * Posted on the Handler by processPlayoutItems; each run recomputes the current item and posts
	 * itself again while update is true.
	 */
	private Runnable checkPlayoutListTask = new Runnable() {
		@Override
		public void run() {
			processPlayoutItems();
		}
	};

	private Runnable checkEPGListTask = new Runnable() {
		@Override
		public void run() {
			processEPGItems();
		}
	};

	/**
	 * Entry point for a full re-evaluation; each list is processed only while its data type is
	 * enabled.
	 */
	public void processLists() {
		if (playoutDataEnabled) {
			processPlayoutItems();
		}
		if (epgDataEnabled) {
			processEPGItems();
		}
	}

	public EPGItem getCurrentEPGItem() {
		if (currentEPGItem != null) {
			return currentEPGItem;
		}
		return null;
	}

	/**
	 * Returns null only when no epgDataNext item has been parsed.
	 */
	public String getEpgItemNextAttribute(String attr) {
		if (epgItemNext != null) {
			return epgItemNext.getAttribute(attr);
		}
		return null;
	}

	public PlayoutItem getCurrentPlayoutItem() {
		if (currentPlayoutItem != null) {
			return currentPlayoutItem;
		}
		return null;
	}

	/**
	 * Defaults are always created, but they are filled in and made current, and both lists
	 * cleared, only when the station exists. The EPG name falls back from defaultNowEpgTitle to
	 * defaultEpgName to an empty string.
	 */
	public void initDefaultItems(StationsFeed stationsFeed, int station) {
		defaultEPGItem = new EPGItem(id);
		defaultPlayoutItem = new PlayoutItem(id);
		Station curStation = stationsFeed.getStation(station);
		if (curStation != null) {
			defaultPlayoutItem.type = "";
			defaultPlayoutItem.time = 0;
			defaultPlayoutItem.imageUrl = curStation
					.getValue("defaultNowPlayingImageUrl");
			defaultPlayoutItem.duration = 0;
			defaultPlayoutItem.artist = "";
			defaultPlayoutItem.buyUrl1 = "";
			defaultPlayoutItem.album = "";
			defaultPlayoutItem.name = curStation
					.getValue("defaultNowPlayingTitle");
			if (defaultPlayoutItem.name == null) {
				defaultPlayoutItem.name = "";
			}
			defaultEPGItem.name = curStation
					.getValue("defaultNowEpgTitle");
			if (defaultEPGItem.name == null) {
				defaultEPGItem.name = curStation
						.getValue("defaultEpgName");
				if (defaultEPGItem.name == null) {
					defaultEPGItem.name = "";
				}
			}
			defaultEPGItem.description = curStation
					.getValue("defaultNowEpgSubtitle");
			if (defaultEPGItem.description == null) {
				defaultEPGItem.description = "";
			}
			defaultEPGItem.imageUrl = curStation
					.getValue("defaultNowEpgImageUrl");
			defaultEPGItem.time = 0;
			defaultEPGItem.duration = 0;
			currentPlayoutItem = defaultPlayoutItem;
			currentEPGItem = defaultEPGItem;
			epgItems.clear();
			playoutItems.clear();
		}
	}

	/**
	 * Resets current items and lists and cancels both pending checks; the default items stay, so
	 * the next processing pass falls back to them.
	 */
	public void clean() {
		currentPlayoutItem = null;
		currentEPGItem = null;
		if (epgItems != null)
			epgItems.clear();
		if (playoutItems != null)
			playoutItems.clear();
		handler.removeCallbacks(checkPlayoutListTask);
		handler.removeCallbacks(checkEPGListTask);
	}
	/**
	 * Reads the first customFields child element; each customField with both a name and a value
	 * attribute is stored, and a repeated name keeps the later value. Tag names here match
	 * case-sensitively, unlike the item tags.
	 */
	public Hashtable<String, String> parseCustomFieldsNode(Node node) {
		
		Hashtable<String, String> customFields = new Hashtable<String, String>();
		
		Node child = findSubNode(CUSTOM_FIELDS_TAG, node);
		if (child != null) {
			NodeList children = child.getChildNodes();
			for (int i = 0, length = children.getLength(); i < length; i++) {
				Node n = children.item(i);
				if (n.getNodeName().equals(CUSTOM_FIELD_TAG)) {
					
					String name = null;
					String value = null;
					
					NamedNodeMap attrMaps = n.getAttributes();
					for (int j = 0; j < attrMaps.getLength(); j++) {
						Attr att = (Attr) attrMaps.item(j);
						if (att.getNodeName().equals("name")) {
							name = att.getNodeValue();
						} else if (att.getNodeName().equals("value")) {
							value = att.getNodeValue();
						}
					}
					
					if (name != null && value != null) {
						customFields.put(name, value);
					}
				}
			}
		}
		return customFields;
	}

	/**
	 * Searches direct children only and returns the first element whose name matches exactly, or
	 * null for non-element or childless parents.
	 */
	public Node findSubNode(String nodeName, Node parent) {
		if (parent.getNodeType() != Node.ELEMENT_NODE)
			return null;
		if (!parent.hasChildNodes())
			return null;
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& node.getNodeName().equals(nodeName))
				return node;
		}
		return null;
	}


}
