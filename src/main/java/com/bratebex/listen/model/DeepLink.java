/*
 * Splits a deep link's encoded path into up to two segments and a play flag, and URL-decodes its
 * query; `getUrl` pulls the value after the first '=' out of that query.
 */
package com.bratebex.listen.model;

import java.net.URLDecoder;

public class DeepLink {
    public DeepLinkActionType action;
    public String segment1;
    public String segment2;
    public boolean play = false;
    public boolean fromBlocksFeed = false;
    public String query;
    public String host;

    public DeepLink(DeepLinkActionType action, String host, String encodedPath, String encodedQuery) {
        this.action = action;
        // `encodedPath` must be non-null, and its segments stay URL-encoded. A leading '/' gives
        // an empty first element, so real segments start at index 1. For example, "/abc/def/play"
        // becomes segment1 abc, segment2 def and play true. "/" and "" give one element or none,
        // so segment1 becomes the host and play is set.
        String[] segments = encodedPath.split("/");

        this.host = host;
        if (segments == null || segments.length <= 1) {
            segment1 = host;
            play = true; // Default deep links intent to play an episode if nothing else has been selected
        }

        if (segments != null && segments.length > 1) segment1 = segments[1];
        if (segments != null && segments.length > 2) {
            // A "play" second segment sets the flag and leaves segment2 null.
            if (segments[2].equals("play")) {
                play = true;
            } else {
                segment2 = segments[2];
            }
        }

        if (segments != null && segments.length > 3) {
            if (segments[3].equals("play")) {
                play = true;
            }
        }

        // If decoding fails, `query` stays null, so `getUrl` returns null.
        if (encodedQuery != null) {
            try {
                query = URLDecoder.decode(encodedQuery, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public String getUrl() {
        if (query != null) {
            try {
                // Without '=' `indexOf` gives -1, so `substring(0)` returns the whole query.
                // "u=abc" gives "abc".
                int idx = query.indexOf('=');
                return query.substring(idx + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getHost() {
        return host;
    }

    public boolean isFromBlocksFeed() {
        return fromBlocksFeed;
    }

    public void setFromBlocksFeed(boolean fromBlocksFeed) {
        this.fromBlocksFeed = fromBlocksFeed;
    }

    @Override
    public String toString() {
        return "DeepLink{" +
            "action='" + action.name() + '\'' +
            ", segment1='" + (segment1 != null ? segment1 : "null") + '\'' +
            ", segment2='" + (segment2 != null ? segment2 : "null") + '\'' +
            ", query='" + (query != null ? query : "null") + '\'' +
            ", play='" + play + '\'' +
            ", fromBlocksFeed='" + fromBlocksFeed + '\'' +
            '}';
    }
}
