package com.bratebex.listen.model.search;

/**
 * Which results a search list shows.
 */
public enum SearchType {
    ALL, STATIONS, PODCASTS, SHOWS
}
