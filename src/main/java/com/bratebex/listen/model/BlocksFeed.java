/*
 * Reads the blocks response with Gson into a `BlocksItem` and notifies observers with either that
 * result or the `JsonSyntaxException`. The stored result is what the getters read, so they return
 * empty lists or false until a parse has set it. The getters filter by block status and by the
 * app's current premium state for the user.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BlocksFeed extends Feed {

    private Gson gson = new Gson();
    private BlocksItem blocks;

    @Override
    public void parseData(InputStream is) {
        Log.d("BLO parseData()");

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            blocks = gson.fromJson(reader, BlocksItem.class);
        } catch (JsonSyntaxException ex) {
            Log.d("BLO JsonSyntaxException: " + ex.getMessage());
            // `java.util.Observable` sends nothing unless `setChanged` is called first. Observers
            // can tell a failure apart because the argument is an exception, not a `BlocksItem`.
            setChanged();
            notifyObservers(ex);
            return;
        }

        Log.d("BLO Loaded [" + blocks.data.size());

        setChanged();
        notifyObservers(blocks);
    }

    public ArrayList<BlockItem> getHighlightedBlocks() {
        ArrayList<BlockItem> highlightedBlocks = new ArrayList<>();

        // Read once per call, so a later premium change takes effect on the next call.
        boolean userPremium = ListenMainApplication.getInstance().isUserPremium();

        // Keeps "highlighted" blocks for the user's audience. A premium user gets blocks targeted
        // at all_users or premium_users; a non-premium user gets blocks with null, all_users or
        // non_premium_users targeting. Each item's status must be non-null.
        if (blocks != null && blocks.data != null) {
            for (BlockItem item : blocks.data) {
                if (item.status.equals("highlighted")) {
                    if (userPremium && item.isPremiumBlock()) {
                        highlightedBlocks.add(item);
                    } else if (!userPremium && item.isNonPremiumBlock()) {
                        highlightedBlocks.add(item);
                    }
                }
            }
        }

        return (highlightedBlocks);
    }

    /**
     * Same audience filter as `getHighlightedBlocks`, applied to blocks with status "active".
     */
    public ArrayList<BlockItem> getBlocks() {
        ArrayList<BlockItem> regularBlocks = new ArrayList<>();

        boolean userPremium = ListenMainApplication.getInstance().isUserPremium();

        if (blocks != null && blocks.data != null) {
            for (BlockItem item : blocks.data) {
                if (item.status.equals("active")) {
                    if (userPremium && item.isPremiumBlock()) {
                        regularBlocks.add(item);
                    } else if (!userPremium && item.isNonPremiumBlock()) {
                        regularBlocks.add(item);
                    }
                }
            }
        }

        return (regularBlocks);
    }

    /**
     * Ignores targeting, so this can be true while `getHighlightedBlocks` is empty, for example
     * when the only highlighted block targets premium_users and the user is not premium.
     */
    public boolean hasHighlightedBlocks() {
        if (blocks != null && blocks.data != null) {
            for (BlockItem item : blocks.data) {
                if (item.status.equals("highlighted")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class BlocksItem {

        public ArrayList<BlockItem> data;
    }
}
