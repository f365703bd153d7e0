/*
 * Turns a JSON search response into a SearchResultsItem with Gson and passes the outcome to
 * observers. parseData stores the parsed object and notifies observers with it, or notifies them
 * with the JsonSyntaxException and keeps the earlier result. getResults reads the stored results
 * list, and clear drops it so that getResults falls back to a new empty list. The nested classes
 * only mirror the response shape, and SerializedName maps snake_case keys such as total_pages onto
 * the Java fields.
 */
package com.bratebex.listen.model.search;

import android.util.Log;

import com.bratebex.listen.model.AudibleItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SearchFeed extends Feed {
    private static final String TAG = SearchFeed.class.getSimpleName();
    private Gson gson = new Gson();
    private SearchResultsItem searchResultsItem;

    @Override
    public void parseData(InputStream inputStream) {
        Log.d(TAG, "parseData()" + ")");
        try {
            // No charset is given to InputStreamReader, so the body is decoded with the platform
            // default charset.
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            // An empty stream makes Gson return null, which getResults then treats the same as
            // having no search yet.
            searchResultsItem = gson.fromJson(r, SearchResultsItem.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: " + e.getMessage());
            // setChanged must come first, or notifyObservers sends nothing; observers tell a
            // failure from a result by checking whether the argument is an exception.
            setChanged();
            notifyObservers(e);
            return;
        }
        setChanged();
        notifyObservers(searchResultsItem);
    }

    public void clear() {
        searchResultsItem = null;
    }

    public List<SearchResult> getResults() {
        // Returns the stored list itself, not a copy, so callers that change it change the feed's
        // state; a response without a "results" key still yields null here, because only a missing
        // item is replaced by an empty list.
        return (this.searchResultsItem != null) ? this.searchResultsItem.results : new ArrayList<>();
    }

    private class SearchResultsItem {
        SearchMetadata meta;
        ArrayList<SearchResult> results;

        @Override
        public String toString() {
            return "SearchResultsItem{" +
                    "meta=" + meta +
                    ", results=" + results +
                    '}';
        }
    }

    private class SearchMetadata {
        SearchPagination page;
        @SerializedName("request_id")
        String requestId = null;

        @Override
        public String toString() {
            return "SearchMetadata{" +
                    "page=" + page +
                    ", requestId='" + requestId + '\'' +
                    '}';
        }
    }

    private class SearchPagination {
        int current = 0;
        @SerializedName("total_pages")
        int totalPages = 0;
        @SerializedName("total_results")
        int totalResults = 0;
        int size = 0;

        @Override
        public String toString() {
            return "SearchPagination{" +
                    "current=" + current +
                    ", totalPages=" + totalPages +
                    ", totalResults=" + totalResults +
                    ", size=" + size +
                    '}';
        }
    }

    /**
     * Public so that callers of getResults can hold its entries, but its fields are
     * package-private and can be read only inside this package.
     */
    public class SearchResult {
        @SerializedName("entity_id")
        String entityId = null;
        @SerializedName("entity_type")
        String entityType = null;
        String id = null;
        String name = null;
        @SerializedName("station_codes")
        ArrayList<String> stationCodes = new ArrayList<>();
        AudibleItem resource = null;

        @Override
        public String toString() {
            return "SearchResult{" +
                    "entityId='" + entityId + '\'' +
                    ", entityType='" + entityType + '\'' +
                    ", id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", resource=" + resource +
                    '}';
        }
    }
}
