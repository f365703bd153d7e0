package com.renvolia.framework.player;

/**
 * One notification button: the action suffix it sends to the player service (e.g. ".action.PLAY"),
 * its icon and its label.
 */
public class MediaButtonItem {

    private final String action;
    private final int imageResourceId;
    private final CharSequence name;

    public MediaButtonItem(String action, int imageResourceId, CharSequence name) {
        this.action = action;
        this.imageResourceId = imageResourceId;
        this.name = name;
    }

    public String getAction() {
        return action;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public CharSequence getName() {
        return name;
    }
}
