/*
 * Holds one playout entry, adding its own DOM attributes to the shared fields PlayoutFeedItem
 * fills and taking its name from the title attribute.
 */
package com.renvolia.framework.model;

import org.w3c.dom.Element;

public class PlayoutItem extends PlayoutFeedItem {
	public String type, artist, buyUrl1, album, imageUrl;

	public PlayoutItem() {
		super(0);
	}

	public PlayoutItem(final int feedID) {
		super(feedID);
	}

	@Override
	public void populate(final Element n) {
		super.populate(n);

		type = n.getAttribute("type");
		// Replaces whatever super.populate set for name; a missing title gives an empty string,
		// which addItem rejects.
		name = n.getAttribute("title");
		artist = n.getAttribute("artist");
		buyUrl1 = n.getAttribute("buyUrl1");
		album = n.getAttribute("album");
		imageUrl = n.getAttribute("imageUrl");
	}

	@Override
	public String toString() {
		// Name, time and duration are left out of this text.
		String s = "PlayoutItem{";
		s += "artist='" + artist + "\'";
		s += ", type='" + type;
		s += "\', buyUrl1='" + buyUrl1;
		s += "\', album='" + album;
		s += "\', imageUrl='" + imageUrl + '\'';
		s += '}';
		return s;
	}
}
