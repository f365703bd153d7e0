package com.renvolia.framework.model;

/**
 * One stream of a playlist: its URL and, when the playlist names it, its title.
 */
public class PlayListEntry {

    public String file;
    public String title;

    public PlayListEntry(String file, String title) {
        this.file = file;
        this.title = title;
    }
}
