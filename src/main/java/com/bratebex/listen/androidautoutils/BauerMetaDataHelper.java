/*
 * Builds Android Auto media metadata for live stations and on-demand episodes. Each method
 * composes a media ID, a display name and an image URL, then hands them to the inherited
 * createMediaMetaData or createNowPlayingMediaMetaData. Media IDs use "&" to join two parts and
 * "|" before the media type, so a reader can split them on those separators.
 */
package com.bratebex.listen.androidautoutils;

import android.support.v4.media.MediaMetadataCompat;

import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.renvolia.framework.androidauto.MetaDataHelper;

public class BauerMetaDataHelper extends MetaDataHelper
{
	/**
	 * Prepended to the display name of premium items.
	 */
	public static final String CROWN = "\uD83D\uDC51 ";
	
	public static MediaMetadataCompat createMediaMetaData(final StationItem stationItem, final StationListItem stationListItem)
	{
		if (stationItem == null) return null;
		
		String name = stationItem.getName();
		if (stationListItem != null && stationListItem.isPremium()) name = CROWN + name;
		
		// A live station ID takes the form "<id>|" plus MUSIC_TYPE_LIVE. A null stationListItem
		// just skips the premium prefix.
		return createMediaMetaData(stationItem.getId() + "|" + BauerMetaDataHelper.MUSIC_TYPE_LIVE, 0 , null, stationItem.getLogoUrl(), name);
	}
	
	public static MediaMetadataCompat createMediaMetaData(final StationItem stationItem, final String nowPlayingTrack)
	{
		if (stationItem == null) return null;
		
		// The track sits between the ID and the type, so station "s1" playing "Song" gives
		// "s1&Song|" plus MUSIC_TYPE_LIVE. No premium prefix is applied here.
		return createMediaMetaData(stationItem.getId() + "&" + nowPlayingTrack + "|" + BauerMetaDataHelper.MUSIC_TYPE_LIVE, 0 , null, stationItem.getLogoUrl(), stationItem.getName());
	}
		
	public static MediaMetadataCompat createMediaMetaData(final AudibleOnDemandItem audibleOnDemandItem)
	{
		if (audibleOnDemandItem == null) return null;
		
		String name = audibleOnDemandItem.getPubDate() + " | " + audibleOnDemandItem.title;
		if (audibleOnDemandItem.isPremiumOnly) name = CROWN + name;
		// The show name is passed as the second field, and the name reads "<pubDate> | <title>".
		return createNowPlayingMediaMetaData(audibleOnDemandItem.id + "|" + BauerMetaDataHelper.MUSIC_TYPE_OD, audibleOnDemandItem.show, 0 , audibleOnDemandItem.imageUrl, name);
	}
	
	public static MediaMetadataCompat createMediaMetaData(final AudibleItem audibleItem, final ShowItem showItem)
	{
		if (audibleItem == null) return null;
		
		// Premium status comes from the show rather than the episode. The ID pairs both IDs as
		// "<episodeId>&<showId>|" plus MUSIC_TYPE_OD.
		String name = audibleItem.getPubDateText() + " | " + audibleItem.title;
		if (showItem.isPremiumOnly) name = CROWN + name;
		return createNowPlayingMediaMetaData(audibleItem.id + "&" + showItem.id + "|" + BauerMetaDataHelper.MUSIC_TYPE_OD, showItem.title, 0 , audibleItem.getImageUrl(), name);
	}
}
