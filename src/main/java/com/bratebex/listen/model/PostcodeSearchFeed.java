package com.bratebex.listen.model;

/**
 * The regional variants of a station near a searched postcode's point: the same request and
 * answer as the near-station feed, kept as its own type so each region screen knows its feed.
 */
public class PostcodeSearchFeed extends NearStationFeed {
}
