/*
 * Holds one promotional block as Gson maps it from the blocks JSON, plus helpers that turn its raw
 * fields into what the home page shows: an image URL, button URL and text, trimmed info text, a
 * premium or non-premium audience test and a drawable for its type. Image and button lookups read
 * nested `data` lists and return null when a list is absent or too short. Equality and hashing use
 * only title, subtitle and url.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;

public class BlockItem {

    public String title;
    public String subtitle;
    public String url;
    public ImagesItem images;
    public String type;
    public String slug;
    public String status;
    public ButtonsItem buttons;
    @SerializedName("expires_at") public String expiresAt;
    @SerializedName("published_at") public String publishedAt;
    @SerializedName("highlighted_until") public String highlightedUntil;
    @SerializedName("is_premium_only") public boolean isPremiumOnly;
    @SerializedName("application_id") public String applicationId;
    /**
     * Gson fills this private field by reflection; it is read only by `isPremiumBlock` and
     * `isNonPremiumBlock`.
     */
    private String targeting;

    public boolean closed = false;

    /**
     * Positions in `buttons.data` for `getButtonUrl` and `getButtonText`.
     */
    public static final int BUTTON1_IDX = 0;
    public static final int BUTTON2_IDX = 1;

    @Override
    public String toString() {
        return "BlockItem{" +
            "title='" + title + '\'' +
            ", type='" + type + '\'' +
            '}';
    }

    /**
     * Matches by substring, so any type containing "episode" or "listenagain" counts as audio;
     * `type` must be non-null.
     */
    public PageItemType getType() {
        if (type.contains("episode") || type.contains("listenagain")) {
            return PageItemType.PROMO_AUDIO;
        } else {
            return PageItemType.PROMO_GENERIC;
        }
    }

    /**
     * The first image is kept as a fallback, and each later image of type "feed" replaces it, so
     * the last "feed" image wins. For [hero, feed] the feed URL is returned; for [hero, banner]
     * the hero URL is. The first item's type is never read, because `imageUrl == null`
     * short-circuits the test.
     */
    public String getImageUrl() {
        String imageUrl = null;
        if (images != null && images.data != null && images.data.size() > 0) {
            for (BlockImageItem item: images.data) {
                if (imageUrl == null || item.type.equals("feed")) {
                    imageUrl = item.url;
                }
            }
        }
        return imageUrl;
    }

    /**
     * Same selection as `getImageUrl`, but it prefers images of type "highlighted".
     */
    public String getHighlightedImageUrl() {
        String imageUrl = null;
        if (images != null && images.data != null && images.data.size() > 0) {
            for (BlockImageItem item: images.data) {
                if (imageUrl == null || item.type.equals("highlighted")) {
                    imageUrl = item.url;
                }
            }
        }
        return imageUrl;
    }

    /**
     * Returns null unless the list has more than `idx` entries, so index 1 on a one-button block
     * gives null.
     */
    public String getButtonUrl(int idx) {
        if (buttons != null && buttons.data != null && buttons.data.size() > idx) {
            return buttons.data.get(idx).url;
        } else {
            return null;
        }
    }

    public String getButtonText(int idx) {
        if (buttons != null && buttons.data != null && buttons.data.size() > idx) {
            return buttons.data.get(idx).text;
        } else {
            return null;
        }
    }

    public String getInfoText() {
        return (subtitle != null ? subtitle.trim() : null);
    }

    /**
     * "all_users" counts for both audiences, while a null targeting counts only in
     * `isNonPremiumBlock`.
     */
    public boolean isPremiumBlock() {
        return (targeting != null && (targeting.equals("all_users") || targeting.equals("premium_users")));
    }

    public boolean isNonPremiumBlock() {
        return (targeting == null || targeting.equals("all_users") || targeting.equals("non_premium_users"));
    }

    /**
     * Falls back to the audio drawable for any type not listed here; `type` must be non-null.
     */
    public int getTypeImageResId() {
        int resId = R.drawable.audio;
        if (type.equals("video")) {
            resId = R.drawable.video;
        } else if (type.equals("news")) {
            resId = R.drawable.news;
        } else if (type.equals("competition")) {
            resId = R.drawable.competition;
        } else if (type.equals("tickets")) {
            resId = R.drawable.tickets;
        } else if (type.equals("offer")) {
            resId = R.drawable.offer;
        } else if (type.equals("coming_up")) {
            resId = R.drawable.coming_up;
        }
        return resId;
    }

    public static class ImagesItem {

        public ArrayList<BlockImageItem> data;
    }

    public static class ButtonsItem {

        public ArrayList<BlockButtonItem> data;
    }

    /**
     * Type, images, buttons and the other fields are ignored, so two blocks with the same title,
     * subtitle and url are equal; `hashCode` uses the same three fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlockItem that = (BlockItem) o;
        return Objects.equals(title, that.title) &&
            Objects.equals(subtitle, that.subtitle) &&
                Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, subtitle, url);
    }

}
