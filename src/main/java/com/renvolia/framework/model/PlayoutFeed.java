/*
 * Parses an XML broadcast feed into two lists, playout items and EPG items, and works out which
 * item of each is on air, notifying observers when it changes. parseData reads the root's
 * children, addItem merges each entry by name and start time, and updateLists sorts both lists
 * newest first before processLists evaluates them. Each process method compares the clock, shifted
 * back by the combined stream, buffer, server and feed delays, against every item's start and end.
 * It then reposts itself on the Handler for when the current item ends or the next one starts.
 * When no item matches, the station defaults built by initDefaultItems stand in, and clean cancels
 * the pending checks.
 */
package com.renvolia.framework.model;

import android.os.Handler;

import com.renvolia.framework.utils.Log;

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

/**
 * <code>PlayoutFeed</code> class parses and processes the contents of an object
 * containing a host of data about a stations latest broadcast information.
 */
@Deprecated
public class PlayoutFeed extends Feed {
	// Tags
	private static final String PLAYOUT_ITEM_TAG = "playoutItem";
	private static final String EPG_ITEM_TAG = "epgItem";
	/**
	 * epgDataNext wraps a single upcoming epgItem, which is kept aside as epgItemNext rather than
	 * merged into epgItems.
	 */
	private static final String EPG_DATA_TAG = "epgData", EPG_DATA_NEXT_TAG = "epgDataNext";
	private static final String PLAYOUT_DATA_TAG = "playoutData";
	private static final String CUSTOM_FIELDS_TAG = "customFields";
	/**
	 * These two tags are matched exactly, while the tags above are matched ignoring case.
	 */
	private static final String CUSTOM_FIELD_TAG = "customField";

	// Miscellaneous Constants
	private static final int DEFAULT_UPDATE_INTERVAL = 10000;
	/**
	 * Default for bufferTime; all times, durations and delays here are milliseconds, as they are
	 * compared with Date.getTime().
	 */
	private static final int DEFAULT_TIME_TO_FILL_BUFFER = 10000;
	/**
	 * addItem rejects items shorter than this, so they never enter either list.
	 */
	private static final int MINIMUM_DURATION = 10000; // Minimum 10 seconds
	/**
	 * Cap for each list; once it is exceeded, addItem drops the item with the earliest start time.
	 */
	private static final int MAX_ITEMS = 100;

	// Listing Items
	private PlayoutItem currentPlayoutItem, lastPlayoutItem, nextPlayoutItem;
	private EPGItem currentEPGItem;
	private PlayoutItem defaultPlayoutItem;
	private EPGItem defaultEPGItem;

	/** Extra EPG item that is always the next EPG item */
	private Element epgItemNext;

	// Misc
	private long bufferTime = DEFAULT_TIME_TO_FILL_BUFFER;
	/**
	 * Sum of all delays, refreshed only by updateLists; the process methods subtract it from the
	 * clock, so an item counts as playing only this long after its start time.
	 */
	private long latestOffset = 0;
	private long lowQualityStreamDelay = 0;
	private long highQualityStreamDelay = 0;
	/**
	 * The delay in effect, switched between the two quality values by setHighQuality.
	 */
	private long streamDelay = 0;
	private long feedDelay = 0;
	/**
	 * When false, the process methods post no further checks and notify observers with null
	 * instead.
	 */
	private boolean update = true;
	private boolean playoutDataEnabled = true;
	private boolean epgDataEnabled = true;
	/**
	 * When true, a playout item stays current past its end time and checks repeat every
	 * DEFAULT_UPDATE_INTERVAL.
	 */
	private boolean ignoreDuration = false;
	/**
	 * Used without a null check by the process methods and clean, so it must be set before they
	 * run.
	 */
	private Handler handler = null;

	/**
	 * Passed to the default items built in initDefaultItems.
	 */
	public int id;

	// Lists
	private ArrayList<PlayoutFeedItem> playoutItems = new ArrayList<PlayoutFeedItem>();
	/**
	 * updateLists sorts both lists newest first, and processPlayoutItems relies on that order for
	 * its next and last items.
	 */
	private ArrayList<PlayoutFeedItem> epgItems = new ArrayList<PlayoutFeedItem>();

	// Constructors
	public PlayoutFeed(Handler thisHandler, int feedID) {
		super();
		id = feedID;
		handler = thisHandler;
	}

	// Settings
	public void setStreamDelay(long lowQualityDelay, long highQualityDelay) {
		lowQualityStreamDelay = lowQualityDelay;
		highQualityStreamDelay = highQualityDelay;
		// High quality is in effect until setHighQuality(false) is called.
		streamDelay = highQualityStreamDelay;
	}

	public void setFeedDelay(long delay) {
		feedDelay = delay;
	}

	public void setBufferTime(long time) {
		bufferTime = time;
	}

	public void setUpdate(boolean bool) {
		update = bool;
	}

	public void setHighQuality(boolean isHighQuality) {
		if (isHighQuality)
			streamDelay = highQualityStreamDelay;
		else
			streamDelay = lowQualityStreamDelay;
	}

	public void disablePlayoutData() {
		playoutDataEnabled = false;
	}

	public void disableEPGData() {
		epgDataEnabled = false;
	}

	public void ignoreDurationEnabled(boolean ignore) {
		ignoreDuration = ignore;
	}

	// ***********************************
	// Get Methods
	//

	public synchronized ArrayList<PlayoutFeedItem> getPlayoutItems() {
		// Returns the live list, so callers share later merges and sorts.
		return playoutItems;
	}

	public synchronized PlayoutItem[] getPlayoutItemsArray() {
		if (playoutItems == null)
			return null;
		PlayoutItem p[] = new PlayoutItem[playoutItems.size()];
		playoutItems.toArray(p);
		return p;
	}

	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems() {
		ArrayList<PlayoutItem> history = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem item : playoutItems) {
			if (item.status.equalsIgnoreCase("history"))
				history.add((PlayoutItem) item);
		}
		return history;
	}

	/**
	 * Will return the playout history items and, optionally, the item playing
	 * now
	 * 
	 * @param includeNow
	 * @return the playout history items
	 */
	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems(
			boolean includeNow) {
		ArrayList<PlayoutItem> history = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem item : playoutItems) {
			if (includeNow) {
				if (item.status.equalsIgnoreCase("history")
						|| item.status.equalsIgnoreCase("playing"))
					history.add((PlayoutItem) item);
			} else {
				if (item.status.equalsIgnoreCase("history"))
					history.add((PlayoutItem) item);
			}
		}
		return history;
	}

	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItemsByTime() {
		ArrayList<PlayoutItem> history = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem item : playoutItems) {
			// Uses the raw clock, not the delayed one, so an item may count as past here while
			// processPlayoutItems still treats it as playing.
			long now = Calendar.getInstance().getTimeInMillis();
			if (item.status.equalsIgnoreCase("history")
					|| (item.time + item.duration) < now)
				history.add((PlayoutItem) item);
		}
		return history;
	}

	public synchronized PlayoutItem getPlayoutLastItem() {
		return lastPlayoutItem;
	}

	public synchronized PlayoutItem getPlayoutNextItem() {
		return nextPlayoutItem;
	}

	public synchronized ArrayList<PlayoutItem> getPlayoutFutureItems() {
		ArrayList<PlayoutItem> future = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem item : playoutItems) {
			// Status matches ignore case; an item whose status is neither queued nor history
			// appears in neither the future nor the history list.
			if (item.status.equalsIgnoreCase("queued"))
				future.add((PlayoutItem) item);
		}
		return future;
	}

	public synchronized PlayoutItem[] getPlayoutHistoryItemsArray() {
		ArrayList<PlayoutItem> history = getPlayoutHistoryItems();
		if (history == null)
			return null;
		PlayoutItem p[] = new PlayoutItem[history.size()];
		history.toArray(p);
		return p;
	}

	public synchronized PlayoutItem[] getPlayoutHistoryItemsArrayByTime() {
		ArrayList<PlayoutItem> history = getPlayoutHistoryItemsByTime();
		if (history == null)
			return null;
		PlayoutItem p[] = new PlayoutItem[history.size()];
		history.toArray(p);
		return p;
	}

	public synchronized PlayoutItem[] getPlayoutFutureItemsArray() {
		ArrayList<PlayoutItem> future = getPlayoutFutureItems();
		if (future == null)
			return null;
		PlayoutItem p[] = new PlayoutItem[future.size()];
		future.toArray(p);
		return p;
	}

	public synchronized boolean hasPlayoutHistoryItems() {
		return !getPlayoutHistoryItems().isEmpty();
	}

	public synchronized boolean hasPlayoutFutureItems() {
		return !getPlayoutFutureItems().isEmpty();
	}

	// ***********************************
	// Parse Data Methods
	//

	private synchronized void parsePlayoutItems(NodeList list) {
		for (int j = 0; j < list.getLength(); j++) {
			Node codeNode = list.item(j);
			// Also requires an element node; when playout data is disabled, the list is still
			// walked but nothing is added.
			if (codeNode.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)
					&& codeNode.getNodeType() == Node.ELEMENT_NODE
					&& playoutDataEnabled) {
				PlayoutItem item = new PlayoutItem();
				item.populate((Element) codeNode);
				item.addCustomFields(parseCustomFieldsNode(codeNode));
				// addItem may reject the item, merge it into a matching entry or append it.
				addItem(playoutItems, item);
			}
		}
	}

	private synchronized void parseEPGItems(NodeList list) {
		for (int j = 0; j < list.getLength(); j++) {
			Node codeNode = list.item(j);
			if (codeNode.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)
					&& codeNode.getNodeType() == Node.ELEMENT_NODE
					&& epgDataEnabled) {
				EPGItem item = new EPGItem();
				item.populate((Element) codeNode);
				item.addCustomFields(parseCustomFieldsNode(codeNode));
				addItem(epgItems, item);
			}
		}
	}

	@Override
	public void parseData(InputSource data) {
		try {
			// builder comes from Feed; a parse failure is logged and leaves both lists and the
			// current items untouched, as updateLists is then skipped.
			Document doc = builder.parse(data);
			Element root = doc.getDocumentElement();

			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
					// Bare playoutItem children are read by passing the whole root list, so each
					// one reruns the pass over all its siblings; the repeats match by name and
					// time in addItem and become updates.
					parsePlayoutItems(nl);
				} else if (node.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
					parseEPGItems(nl);
				} else if (node.getNodeName().equalsIgnoreCase(EPG_DATA_TAG)) {
					parseEPGItems(node.getChildNodes());
				} else if (node.getNodeName()
						.equalsIgnoreCase(EPG_DATA_NEXT_TAG)) {

					NodeList nl2 = node.getChildNodes();
					for (int j = 0; j < nl2.getLength(); j++) {
						Node node2 = nl2.item(j);
						if (node2.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)
								&& node2.getNodeType() == Node.ELEMENT_NODE) {
							// The loop does not break, so when several epgItem children exist the
							// last one is kept.
							epgItemNext = (Element) node2;
						}
					}

				} else if (node.getNodeName().equalsIgnoreCase(
						PLAYOUT_DATA_TAG)) {
					parsePlayoutItems(node.getChildNodes());
				}
			}
			// Runs after every successful parse, so each feed load resorts and re-evaluates both
			// lists.
			updateLists();
		} catch (SAXException e) {
			Log.e(e.getMessage());
		} catch (IOException e) {
			Log.e(e.getMessage());
		}
	}

	private boolean ignoreRepeatTime = false;

	/**
	 * When set, an incoming item matches an existing item by name alone
	 * rather than by name and start time; the matching item is then updated
	 * instead of a new one being added.
	 * 
	 * @param ignore
	 */
	public void setIgnoreRepeatTime(boolean ignore) {
		ignoreRepeatTime = ignore;
	}

	/**
	 * Adds an item to the list, or updates the matching item already in it.
	 * 
	 * @param items
	 *            the list to add to
	 * @param item
	 *            the PlayoutFeedItem to add to the list
	 */
	public synchronized void addItem(ArrayList<PlayoutFeedItem> items, PlayoutFeedItem item) {
		// Rejected items leave the list unchanged; for example, a 9000 ms item is logged and
		// skipped.
		if (item.duration < MINIMUM_DURATION) {
			Log.e(item.duration + " < MINIMUM_DURATION");
			return;
		}

		if (item.name == null || item.name.length() <= 0) {
			Log.e("name: <Empty>");
			return;
		}

		PlayoutFeedItem i = null;
		for (Iterator<PlayoutFeedItem> it = items.iterator(); it.hasNext();) {
			PlayoutFeedItem itms = it.next();

			// The loop does not stop at a match, so with duplicates the last matching entry is the
			// one updated.
			if (itms.name.equals(item.name)
					&& (ignoreRepeatTime || itms.time == item.time))
				i = itms;
		}
		if (i != null) { // Item Exists
			// Only time, duration and status are copied; the existing item's other fields stay as
			// first parsed.
			i.time = item.time;
			i.duration = item.duration;
			i.status = item.status;
		} else { // Item doesn't exist
			items.add(item);
			// Past MAX_ITEMS, the item with the earliest start time is removed, whatever the
			// current order of the list.
			if (items.size() > MAX_ITEMS) {
				// Linear scan, as the list is sorted only later by updateLists; with 101 items the
				// one with the smallest time is removed, which can be the item just added.
				int oldest = 0;
				for (int k = 1; k < items.size(); k++) {
					if (items.get(k).time < items.get(oldest).time)
						oldest = k;
				}
				items.remove(oldest);
			}
		}
	}

	public synchronized void processPlayoutItems() {
		// Delayed clock: with bufferTime 10000 and the other delays 0, an item starting at T
		// becomes current at T + 10 s.
		long now = new Date().getTime() - latestOffset;
		// -1 means no future start has been seen; as the list runs newest first, it ends up
		// holding the earliest future start above the current item.
		long next = -1;
		for (int i = 0; i < playoutItems.size(); i++) {
			PlayoutItem item = (PlayoutItem) playoutItems.get(i);
			if (item == null)
				return;
			long endTime = item.time + item.duration;

			// Strict comparisons, so an item is not current at exactly its start or end
			// millisecond; with ignoreDuration, the newest item already started wins.
			if (now > item.time && (now < endTime || ignoreDuration)) {
				// A different object with the same name counts as unchanged, so a repeated title
				// is not announced again and next and last are not refreshed.
				if (currentPlayoutItem == null
						|| (currentPlayoutItem != item && !currentPlayoutItem.name
								.equals(item.name))) {

					// Given the newest-first order, index i - 1 holds the later item and i + 1 the
					// earlier one; at either end of the list the old value is kept.
					currentPlayoutItem = item;

					// Next Item
					if (i > 0)
						nextPlayoutItem = (PlayoutItem) playoutItems.get(i - 1);

					// Last Item
					if (playoutItems.size() > (i + 1)) {
						lastPlayoutItem = (PlayoutItem) playoutItems.get(i + 1);
					}

					setChanged();
					notifyObservers(currentPlayoutItem);
				}

				// The check wakes at the earlier of this item's end and the next start: now
				// 1,000,000, end 1,020,000 and next start 1,010,000 give a delay of 10,000 ms.
				if (next != -1 && next < endTime)
					endTime = next;

				long delta = endTime - now;

				if (update) {
					// Removing first keeps at most one pending playout check on the handler.
					handler.removeCallbacks(checkPlayoutListTask);

					if (!ignoreDuration)
						handler.postDelayed(checkPlayoutListTask, delta);
					else
						handler.postDelayed(checkPlayoutListTask,
								DEFAULT_UPDATE_INTERVAL);
				} else {
					// With updates off, observers get null after each evaluation instead of a
					// scheduled recheck.
					setChanged();
					notifyObservers(null);
				}

				return;
			} else if (now < item.time) {
				next = item.time;
			}
		}

		// Reached when no item covers now; the default is announced only once, as later passes
		// find it already current.
		if (currentPlayoutItem != defaultPlayoutItem) {
			currentPlayoutItem = defaultPlayoutItem;
			setChanged();
			notifyObservers(currentPlayoutItem);
		}

		// Waits until the earliest future start seen, or polls every DEFAULT_UPDATE_INTERVAL when
		// none is queued.
		long delta = 0;
		if (next != -1)
			delta = next - now;
		else
			delta = DEFAULT_UPDATE_INTERVAL;

		if (update) {
			handler.removeCallbacks(checkPlayoutListTask);

			if (!ignoreDuration)
				handler.postDelayed(checkPlayoutListTask, delta);
			else
				handler.postDelayed(checkPlayoutListTask,
						DEFAULT_UPDATE_INTERVAL);
		} else {
			setChanged();
			notifyObservers(null);
		}
	}

	/**
	 * Posted on handler, so each recheck runs on that handler's thread and takes this object's
	 * lock.
	 */
	private Runnable checkPlayoutListTask = new Runnable() {
		@Override
		public void run() {
			processPlayoutItems();
		}
	};

	public synchronized void processEPGItems() {
		long now = new Date().getTime() - latestOffset;
		long next = -1;
		for (int i = 0; i < epgItems.size(); i++) {
			EPGItem item = (EPGItem) epgItems.get(i);
			if (item == null)
				return;
			long endTime = item.time + item.duration;

			// Unlike the playout pass, ignoreDuration does not widen this match; it only changes
			// the recheck delay.
			if (now > item.time && now < endTime) {
				if (currentEPGItem == null
						|| (currentEPGItem != item && !currentEPGItem.name
								.equals(item.name))) {

					currentEPGItem = item;

					setChanged();
					notifyObservers(currentEPGItem);
				}

				// Same choice as the playout pass: the earlier of this item's end and the next
				// start.
				long delta = 0;
				if (next == -1)
					delta = endTime - now;
				else if (next < endTime)
					delta = next - now;
				else
					delta = endTime - now;

				if (update) {
					handler.removeCallbacks(checkEPGListTask);

					if (!ignoreDuration)
						handler.postDelayed(checkEPGListTask, delta);
					else
						handler.postDelayed(checkEPGListTask,
								DEFAULT_UPDATE_INTERVAL);
				} else {
					setChanged();
					notifyObservers(null);
				}

				return;
			} else if (now < item.time) {
				next = item.time;
			}
		}

		if (currentEPGItem != defaultEPGItem) {
			currentEPGItem = defaultEPGItem;
			setChanged();
			notifyObservers(currentEPGItem);
		}

		// With nothing ahead and ignoreDuration off, EPG checks repeat every 1000 ms rather than
		// every DEFAULT_UPDATE_INTERVAL.
		long delta = 0;
		if (next != -1)
			delta = next - now;
		else
			delta = 1000;

		if (update) {
			handler.removeCallbacks(checkEPGListTask);

			if (!ignoreDuration)
				handler.postDelayed(checkEPGListTask, delta);
			else
				handler.postDelayed(checkEPGListTask,
						DEFAULT_UPDATE_INTERVAL);
		} else {
			setChanged();
			notifyObservers(null);
		}
	}

	private Runnable checkEPGListTask = new Runnable() {
		@Override
		public void run() {
			processEPGItems();
		}
	};

	@SuppressWarnings("unchecked")
	public synchronized void updateLists() {
		// httpServerOffset comes from Feed; changes made by the delay setters reach the process
		// methods only when this runs again.
		latestOffset = streamDelay + bufferTime + httpServerOffset + feedDelay;

		if (playoutDataEnabled) {
			// Sorts by start time, descending, which the next and last lookups in
			// processPlayoutItems depend on.
			Collections.sort(playoutItems, new Comparator() {
				public int compare(Object arg0, Object arg1) {
					return (int) (((PlayoutFeedItem) arg1).time - ((PlayoutFeedItem) arg0).time);
				}
			});
		}
		if (epgDataEnabled) {
			Collections.sort(epgItems, new Comparator() {
				public int compare(Object arg0, Object arg1) {
					return (int) (((PlayoutFeedItem) arg1).time - ((PlayoutFeedItem) arg0).time);
				}
			});
		}

		processLists();
	}

	/**
	 * Not synchronized itself; each process method takes the lock on its own, so the two
	 * evaluations are separate.
	 */
	public void processLists() {
		if (playoutDataEnabled)
			processPlayoutItems();
		if (epgDataEnabled)
			processEPGItems();
	}

	// //////////////////////////////////
	// Public Methods
	//

	public EPGItem getCurrentEPGItem() {
		if (currentEPGItem != null)
			return currentEPGItem;
		else
			return null;
	}

	/**
	 * Null only when no epgDataNext item has been parsed; DOM getAttribute gives an empty string
	 * for an absent attribute.
	 */
	public String getEpgItemNextAttribute(String attribute) {
		if (epgItemNext != null)
			return epgItemNext.getAttribute(attribute);
		return null;
	}

	public PlayoutItem getCurrentPlayoutItem() {
		if (currentPlayoutItem != null)
			return currentPlayoutItem;
		else
			return null;
	}

	/**
	 * Both defaults are rebuilt on every call; if the station is not found they get no station
	 * values, and the current items and lists are left as they were.
	 */
	public void initDefaultItems(StationsFeed stationsFeed, int station) {
		defaultEPGItem = new EPGItem(id);
		defaultPlayoutItem = new PlayoutItem(id);

		Station s = stationsFeed.getStation(station);
		if (s != null) {
			defaultPlayoutItem.type = "";
			defaultPlayoutItem.time = 0;
			defaultPlayoutItem.imageUrl = s
					.getValue("defaultNowPlayingImageUrl");
			defaultPlayoutItem.duration = 0;
			defaultPlayoutItem.artist = "";
			defaultPlayoutItem.buyUrl1 = "";
			defaultPlayoutItem.album = "";
			defaultPlayoutItem.name = s
					.getValue("defaultNowPlayingTitle");
			if (defaultPlayoutItem.name == null)
				defaultPlayoutItem.name = "";

			// Falls back from defaultNowEpgTitle to defaultEpgName, then to an empty string.
			defaultEPGItem.name = s.getValue("defaultNowEpgTitle");
			if (defaultEPGItem.name == null) {
				defaultEPGItem.name = s.getValue("defaultEpgName");
				if (defaultEPGItem.name == null)
					defaultEPGItem.name = "";
			}
			defaultEPGItem.description = s
					.getValue("defaultNowEpgSubtitle");
			if (defaultEPGItem.description == null)
				defaultEPGItem.description = "";
			defaultEPGItem.imageUrl = s
					.getValue("defaultNowEpgImageUrl");
			defaultEPGItem.time = 0;
			defaultEPGItem.duration = 0;

			// With the defaults already current, the next pass notifies observers only if an item
			// matches.
			currentPlayoutItem = defaultPlayoutItem;
			currentEPGItem = defaultEPGItem;

			// Clean lists
			epgItems.clear();
			playoutItems.clear();
		}
	}

	/**
	 * Afterwards the current items are null, so the next pass notifies observers with the default
	 * or a matching item.
	 */
	public void clean() {
		currentPlayoutItem = null;
		currentEPGItem = null;

		if (epgItems != null)
			epgItems.clear();
		if (playoutItems != null)
			playoutItems.clear();

		// Cancels pending checks; a later updateLists or processLists starts them again.
		handler.removeCallbacks(checkPlayoutListTask);
		handler.removeCallbacks(checkEPGListTask);
	}

	// Utility Methods
	public Hashtable<String, String> parseCustomFieldsNode(final Node node) {
		final Hashtable<String, String> customFields = new Hashtable<String, String>();
		// Only the first customFields child element is read.
		final Node customFieldsNode = findSubNode(CUSTOM_FIELDS_TAG, node);

		if (customFieldsNode != null) {
			NodeList fields = customFieldsNode.getChildNodes();
			final int fieldCount = fields.getLength();

			for (int i = 0; i < fieldCount; i++) {
				Node field = fields.item(i);
				// Matched case-sensitively; text nodes between fields fail this test and are
				// skipped.
				if (field.getNodeName().equals(CUSTOM_FIELD_TAG)) {
					NamedNodeMap attributes = field.getAttributes();
					String name = null;
					String value = null;

					for (int j = 0; j < attributes.getLength(); j++) {
						Attr attribute = (Attr) attributes.item(j);
						if (attribute.getNodeName().equals("name")) {
							name = attribute.getNodeValue();
						} else if (attribute.getNodeName().equals("value")) {
							value = attribute.getNodeValue();
						}
					}
					// Hashtable rejects null keys and values, so a field missing either attribute
					// is dropped; a repeated name keeps its last value.
					if (name != null && value != null)
						customFields.put(name, value);
				}
			}
		}
		return customFields;
	}

	/**
	 * Returns the first direct child element named exactly subNodeName, or null when there is none
	 * or node is not an element.
	 */
	public Node findSubNode(final String subNodeName, final Node node) {
		Node o = null;

		if (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
			NodeList children = node.getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);

				if (child.getNodeType() == Node.ELEMENT_NODE
						&& child.getNodeName().equals(subNodeName)) {
					o = child;
					break;
				}
			}
		}

		return o;
	}

}
