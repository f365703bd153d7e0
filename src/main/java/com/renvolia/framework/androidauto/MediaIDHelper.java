/*
 * Builds media ID strings by joining a music ID and type with "/|", or a parent and child category
 * with "/". The extract methods split these strings again on "|" or "/".
 */
package com.renvolia.framework.androidauto;

/**
 * Static helper methods for dealing with MediaIDs
 * 
 */
public class MediaIDHelper {

    private static final String TAG = "MediaIDHelper";

    public static final String MEDIA_ID_ROOT = "__ROOT__";

    public static final String createTrackMediaID(String musicId, String musicType) {
        return musicId + "/|" + musicType;
    }

    public static final String createBrowseCategoryMediaID(String parentCategory, String category) {
        return parentCategory + "/" + category;
    }

    public static final String extractMusicIDFromMediaID(String mediaID) {
        String[] parts = mediaID.split("\\|");
        if (parts.length > 1) {
            // With several '|' in the ID the last two pieces are used, so "x|y|z" gives "y"; an ID
            // with no '|' gives null.
            return parts[parts.length - 2];
        }
        return null;
    }

    public static final String extractMusicTypeFromMediaID(String mediaID) {
        String[] parts = mediaID.split("\\|");
        if (parts.length > 1) {
            return parts[parts.length - 1];
        }
        return null;
    }

    public static final String[] extractBrowseCategoryFromMediaID(String mediaID) {
        // An ID that starts with '/' is returned whole, with a null second element.
        if (mediaID.indexOf('/') == 0) {
            return new String[]{mediaID, null};
        }
        String[] categoryAndType = mediaID.indexOf('|') >= 0 ? mediaID.split("\\|") : null;
        if (categoryAndType != null && categoryAndType.length == 2) {
            if (categoryAndType[0] != null &&
                    categoryAndType[0].length() > 0) {
                int ix = categoryAndType[0].lastIndexOf("/");
                if (ix != -1) {
                    // For "p/c|t", the split gives ["p/c", "t"], and cutting at the last slash
                    // turns this into ["p", "t"].
                    categoryAndType[0] = categoryAndType[0].substring(0, ix);
                }
            }
            return categoryAndType;
        }
        // The limit of 2 splits only at the first slash, so "a/b/c" gives ["a", "b/c"]; an ID with
        // no slash gives a one-element array.
        return mediaID.split("/", 2);
    }
}
