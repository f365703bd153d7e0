/*
 * Holds the one pending deep link for the app as a lazily created singleton. `setLink` maps the
 * Uri's host to an action type and builds a `DeepLink` from the host, encoded path and encoded
 * query. Callers check `hasLink`, read `getDeepLink` and call `clearLink` once the link is
 * handled. A universal link id and a default action and station are stored alongside, each set
 * separately.
 */
package com.bratebex.listen.model;

import android.net.Uri;

import com.renvolia.framework.utils.Log;

public class DeepLinkManager {

    /**
     * Hosts are compared case-sensitively with `equals`. Any non-null host not listed here is
     * treated as a station code in `getAction`.
     */
    private static final String URI_HOST_HOME = "home";
    private static final String URI_HOST_SHOWS = "shows";
    private static final String URI_HOST_MY_LIST = "mylist";
    private static final String URI_HOST_QUEUE = "queue";
    private static final String URI_HOST_SETTINGS = "settings";
    private static final String URI_HOST_LISTEN_AGAIN = "listenagain";
    private static final String URI_HOST_BOX_SET = "boxset"; //podcast set (group of audibles)
    private static final String URI_HOST_PODCAST = "podcast"; // podcast episode
    private static final String URI_HOST_RADIO = "radio";
    private static final String URI_HOST_WEB = "web";
    private static final String URI_HOST_LOGIN = "login";
    private static final String URI_HOST_BRAND = "brand";
    private static final String URI_HOST_PREMIUM = "premium";
    private static final String URI_HOST_EVENT = "event";
    private static final String URI_HOST_ALEXA_FLOW = "alexa-flow";

    private static DeepLinkManager instance=null;

    /**
     * Protected rather than private, so a subclass can be created; `getInstance` builds the shared
     * instance on first call.
     */
    protected DeepLinkManager() {
    }

    public static DeepLinkManager getInstance() {
        if (instance==null) {
            instance = new DeepLinkManager();
        }
        return instance;
    }

    private DeepLink link = null;
    private String defaultAction = null;
    private String defaultStation = null;
    private String universalLinkId;

    /**
     * A null Uri clears the pending link, the same as `clearLink`. The host is passed on so
     * `DeepLink` can use it as segment1 when the path is empty.
     */
    public void setLink(Uri link) {
        Log.d("LNK setLink("+ (link!=null?link.toString():null) +")");
        if (link != null) {
            this.link = new DeepLink(getAction(link), link.getHost(), link.getEncodedPath(), link.getEncodedQuery());
        } else {
            this.link = null;
        }
    }

    public void clearLink() {
        Log.d("LNK clearLink()");
        this.link = null;
    }

    /**
     * Stored apart from the link; `clearLink` leaves it unchanged.
     */
    public void setUniversalLinkId(String universalLinkId) {
        Log.d("LNK setUniversalLinkId("+universalLinkId+")");
        this.universalLinkId = universalLinkId;
    }

    public String getUniversalLinkId() {
        Log.d("LNK getUniversalLinkId()");
        return universalLinkId;
    }

    public void setDefaultStation(String station) {
        this.defaultStation = station;
    }

    public void setDefaultAction(String action) {
        this.defaultAction = action;
    }

    /**
     * A Uri with host "radio" maps to RADIO; a host such as "abc" maps to STATION_CODE. A Uri with
     * no host maps to NONE.
     */
    private DeepLinkActionType getAction(Uri link) {
        String host = link.getHost();

        if (host == null) {
            return DeepLinkActionType.NONE;
        } else if (host.equals(URI_HOST_HOME)) {
            return DeepLinkActionType.HOME;
        } else if (host.equals(URI_HOST_SHOWS)) {
            return DeepLinkActionType.SHOWS;
        } else if (host.equals(URI_HOST_QUEUE)) {
            return DeepLinkActionType.QUEUE;
        } else if (host.equals(URI_HOST_MY_LIST)) {
            return DeepLinkActionType.MY_LIST;
        } else if (host.equals(URI_HOST_SETTINGS)) {
            return DeepLinkActionType.SETTINGS;
        } else if (host.equals(URI_HOST_LISTEN_AGAIN)) {
            return DeepLinkActionType.LISTEN_AGAIN;
        } else if (host.equals(URI_HOST_BOX_SET)) {
            return DeepLinkActionType.BOX_SET;
        } else if (host.equals(URI_HOST_PODCAST)) {
            return DeepLinkActionType.PODCAST;
        } else if (host.equals(URI_HOST_RADIO)) {
            return DeepLinkActionType.RADIO;
        } else if (host.equals(URI_HOST_WEB)) {
            return DeepLinkActionType.WEB;
        } else if (host.equals(URI_HOST_LOGIN)) {
            return DeepLinkActionType.LOGIN;
        } else if (host.equals(URI_HOST_BRAND)) {
            return DeepLinkActionType.BRAND;
        } else if (host.equals(URI_HOST_PREMIUM)) {
            return DeepLinkActionType.PREMIUM;
        } else if (host.equals(URI_HOST_EVENT)) {
            return DeepLinkActionType.EVENT;
        } else if (host.equals(URI_HOST_ALEXA_FLOW)) {
            return DeepLinkActionType.ALEXA_FLOW;
        } else {
            return DeepLinkActionType.STATION_CODE;
        }
    }

    public DeepLink getDeepLink() {
        return link;
    }

    public boolean hasLink() {
        return link != null;
    }
}
