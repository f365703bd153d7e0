package com.renvolia.framework.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Resolves a stream URL to the streams to try. A .pls or .m3u playlist is fetched and its entries
 * read in order; any other URL is itself the one stream.
 */
public class PlayList {

    private final ArrayList<PlayListEntry> entries = new ArrayList<>();

    public boolean parse(String url) {
        entries.clear();
        if (url == null || url.length() == 0) {
            return false;
        }
        String path = url.split("[?#]", 2)[0].toLowerCase(Locale.US);
        if (!path.endsWith(".pls") && !path.endsWith(".m3u")) {
            entries.add(new PlayListEntry(url, null));
            return true;
        }
        try (Response response = Feed.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                Log.e("PlayList: HTTP " + response.code() + " for " + url);
                return false;
            }
            String text = response.body().string();
            if (path.endsWith(".pls")) {
                parsePls(text);
            } else {
                parseM3u(text);
            }
        } catch (Exception e) {
            Log.e("PlayList: " + e.getMessage());
            return false;
        }
        return !entries.isEmpty();
    }

    // [playlist] with FileN=... and TitleN=... lines, ordered by N
    private void parsePls(String text) throws Exception {
        TreeMap<Integer, String[]> numbered = new TreeMap<>();
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            int eq = line.indexOf('=');
            String key = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.US) : "";
            boolean file = key.startsWith("file");
            if (!file && !key.startsWith("title")) {
                continue;
            }
            try {
                int n = Integer.parseInt(key.substring(file ? 4 : 5));
                String[] entry = numbered.containsKey(n) ? numbered.get(n) : new String[2];
                entry[file ? 0 : 1] = line.substring(eq + 1).trim();
                numbered.put(n, entry);
            } catch (NumberFormatException ignored) {
                // not a numbered entry
            }
        }
        for (String[] entry : numbered.values()) {
            if (entry[0] != null) {
                entries.add(new PlayListEntry(entry[0], entry[1]));
            }
        }
    }

    // one URL a line; an #EXTINF line before it gives its title after the comma
    private void parseM3u(String text) throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line;
        String title = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                int comma = line.indexOf(',');
                title = comma >= 0 ? line.substring(comma + 1).trim() : null;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                entries.add(new PlayListEntry(line, title));
                title = null;
            }
        }
    }

    public PlayListEntry getStream(int idx) {
        return idx >= 0 && idx < entries.size() ? entries.get(idx) : null;
    }
}
