package com.renvolia.framework.model;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, per request type (e.g. "advertHost"), the hosts that have served it, with their last
 * response time and whether they last failed, and hands feeds the fastest host that did not fail.
 * The record is kept in the "DynamicHosts" settings, so it lasts between starts.
 */
public class DynamicHostManager {

    private static final int DEFAULT_TIMEOUT_SECS = 5;

    private static DynamicHostManager instance;

    private final HashMap<String, HashMap<String, DynamicHost>> hosts = new HashMap<>();
    private Settings settings;

    protected DynamicHostManager() {
    }

    public static synchronized DynamicHostManager getInstance() {
        if (instance == null) {
            instance = new DynamicHostManager();
        }
        return instance;
    }

    /** Loads the stored record; entries are "type|host" = "responseTimeMs,error". */
    public synchronized void initHosts(Context context) {
        settings = new Settings();
        settings.load(context, "DynamicHosts");
        hosts.clear();
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            String[] key = entry.getKey().split("\\|", 2);
            String[] value = String.valueOf(entry.getValue()).split(",");
            if (key.length == 2 && value.length == 2) {
                DynamicHost host = host(key[0], key[1]);
                host.responseTime = Long.parseLong(value[0]);
                host.error = Boolean.parseBoolean(value[1]);
            }
        }
    }

    private DynamicHost host(String type, String hostName) {
        HashMap<String, DynamicHost> ofType = hosts.get(type);
        if (ofType == null) {
            ofType = new HashMap<>();
            hosts.put(type, ofType);
        }
        DynamicHost host = ofType.get(hostName);
        if (host == null) {
            host = new DynamicHost(hostName, DEFAULT_TIMEOUT_SECS);
            ofType.put(hostName, host);
        }
        return host;
    }

    /** The fastest host of this type that did not fail last time, or null when there is none. */
    public synchronized DynamicHost getHost(String type) {
        DynamicHost best = null;
        HashMap<String, DynamicHost> ofType = hosts.get(type);
        if (ofType != null) {
            for (DynamicHost host : ofType.values()) {
                if (!host.error && (best == null || host.responseTime < best.responseTime)) {
                    best = host;
                }
            }
        }
        return best;
    }

    public synchronized void setResponseTime(String type, String url, long ms) {
        String hostName = Uri.parse(url).getHost();
        if (hostName != null) {
            DynamicHost host = host(type, hostName);
            host.responseTime = ms;
            host.error = false;
            store(type, host);
        }
    }

    public synchronized void setError(String type, String url) {
        String hostName = Uri.parse(url).getHost();
        if (hostName != null) {
            DynamicHost host = host(type, hostName);
            host.error = true;
            store(type, host);
        }
    }

    private void store(String type, DynamicHost host) {
        if (settings != null) {
            settings.set(type + "|" + host.hostName, host.responseTime + "," + host.error);
            settings.saveAsync();
        }
    }
}
