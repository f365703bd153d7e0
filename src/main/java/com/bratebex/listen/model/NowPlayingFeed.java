/*
 * Holds the current track for now-playing display. It parses a JSON response and keeps the item
 * only when it has a non-empty song title, then notifies observers with the item, with null, or
 * with the exception when the JSON is bad. setItem builds an item locally from a "Title - Artist"
 * string instead.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NowPlayingFeed
	extends Feed
{
	private NowPlayingItem nowPlayingItem;
	private Gson gson = new Gson();
	
	//*******
	//Feed
	//*******

	@Override
	public void startFeed() {
		// Cleared on every start, so getItem returns null until a new response is parsed.
		nowPlayingItem = null;
		super.startFeed();
	}

    @Override
    public void parseData(InputStream is) {
        Log.d("parseData()");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            NowPlayingItem newNowPlayingItem = gson.fromJson(reader, NowPlayingItem.class);
            nowPlayingItem = newNowPlayingItem;
            // A null item, or one with a missing or empty title, is stored as null, and observers
            // receive null.
            if ((newNowPlayingItem != null) && (newNowPlayingItem.eventSongTitle != null) && (!newNowPlayingItem.eventSongTitle.isEmpty())) {
                Log.d("NOW nowPlayingItem: " + nowPlayingItem.toString());
            } else {
                Log.e("NOW nowPlayingItem: Invalid");
                nowPlayingItem = null;
            }
        } catch (JsonSyntaxException e) {
            // Observers receive the exception; nowPlayingItem keeps its earlier value, because the
            // assignment is skipped when fromJson throws.
            setChanged();
            notifyObservers(e);
            return;
        }

        Log.d("nowPlayingItem: " + nowPlayingItem);

        setChanged();
        notifyObservers(nowPlayingItem);
    }

	public NowPlayingItem getItem() {
		return nowPlayingItem;
	}

    /**
     * Splits on " - ": "Song - Artist" gives the title Song and the artist Artist. Input with no
     * separator or more than one separator clears the item. One image URL is used for both sizes.
     */
    public void setItem(String artistDash, String imageUrl) {
        String[] items = artistDash.split(" - ");
        if (items.length == 2) {
            nowPlayingItem = new NowPlayingItem();
            nowPlayingItem.eventSongTitle = items[0];
            nowPlayingItem.eventSongArtist = items[1];
            nowPlayingItem.eventImageUrl = imageUrl;
            nowPlayingItem.eventImageUrlSmall = imageUrl;
        } else {
            clearItem();
        }
    }

    public void clearItem() {
        nowPlayingItem = null;
    }

}
