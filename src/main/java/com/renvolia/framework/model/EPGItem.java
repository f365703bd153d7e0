package com.renvolia.framework.model;

import org.w3c.dom.Element;

/**
 * A programme of the EPG feed: the base item's times plus its title, description and image.
 */
public class EPGItem extends PlayoutFeedItem {

    public String description = "";
    public String imageUrl = "";

    public EPGItem() {
        super(0);
    }

    public EPGItem(int feedId) {
        super(feedId);
    }

    @Override
    public void populate(Element n) {
        super.populate(n);
        name = n.getAttribute("title");
        description = n.getAttribute("description");
        imageUrl = n.getAttribute("imageUrl");
    }

    @Override
    public String toString() {
        return "EPGItem{name='" + name + "', description='" + description + "', imageUrl='" + imageUrl + "'}";
    }
}
