/*
 * Holds the fixed media ID strings that name the nodes of the Android Auto browse tree, alongside
 * the helpers inherited from MediaIDHelper. A browse request is matched by comparing these
 * strings, so each value must stay distinct from the others.
 */
package com.bratebex.listen.androidautoutils;

import com.renvolia.framework.androidauto.MediaIDHelper;

public class CyroLioIDHelper extends MediaIDHelper 
{
	public static final String MEDIA_ID_HOME = "__HOME__";
	public static final String MEDIA_ID_ALL_STATION = "__ALL_STATION__";
	public static final String MEDIA_ID_STATION = "___STATION__";
	public static final String MEDIA_ID_LAST_PLAYED_STATION = "__LAST_PLAYED_STATION__";
	/**
	 * This differs from MEDIA_ID_ALL_STATION only by the trailing "S", so the two name separate
	 * nodes.
	 */
	public static final String MEDIA_ID_ALL_STATIONS = "__ALL_STATIONS__";
	public static final String MEDIA_ID_MORE_STATIONS = "__MORE_STATIONS__";
	public static final String MEDIA_ID_REGIONS = "__REGIONS__";
	public static final String MEDIA_ID_LOCATIONS = "__LOCATIONS__";
	
	public static final String MEDIA_ID_SHOWS = "__SHOWS__";
	public static final String MEDIA_ID_PODCASTS = "__PODCASTS__";
	public static final String MEDIA_ID_AUDIBLES = "__AUDIBLES__";
	public static final String MEDIA_ID_BOXSET = "__BOXSET__";
	public static final String MEDIA_ID_LISTEN_AGAIN = "__LISTEN_AGAIN__";
	public static final String MEDIA_ID_BOOKMARKS = "__BOOKMARKS__";
}
