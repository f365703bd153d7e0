/*
 * Fetches points of interest for one area's tiles and flattens them into ContainerClientPoi
 * entries. An empty tile list skips the network and yields an empty result. Otherwise the task
 * bumps a daily "count_poi" counter and calls getClientGeoPoints synchronously with the stored
 * framework credentials. A non-success response sets a backoff and records an APIError with the
 * HTTP code, and an IOException records one with status 499. Every path returns a PoiFetchResult,
 * whose list is empty on failure.
 */
package app.poi.task;

import app.common.SdkDateUtils;
import app.storage.AppPreferences;
import app.network.ApiUtils;
import app.sdk.core.impl.modules.poi.PoiDefaults;
import app.poi.fetch.PoiTaskContext;
import app.poi.result.PoiFetchResult;
import app.webapi.WebApiClient;

import android.content.Context;
import android.util.Pair;

import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseClientPoi;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.PoiCoordinate;
import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.PoiPoint;
import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.PoiTile;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

public class PoiFetchTask implements Callable {
    public final PoiTaskContext dependencies;

    /**
     * first is the area id; second is the tile ids to request.
     */
    public final Pair<String, List<String>> input;


    public PoiFetchTask(Pair<String, List<String>> input, PoiTaskContext dependencies) {
        this.input = input;
        this.dependencies = dependencies;
    }

    @Override
    public Object call() {
        ArrayList<ContainerClientPoi> pois = new ArrayList<>();
        Context context = dependencies.context;
        AppPreferences preferences = dependencies.preferences;
        String areaId = input.first;
        List<String> tileIds = input.second;
        Pair<Boolean, ResponseClientPoi> result;
        if (!ApiUtils.isNotEmpty(tileIds)) {
            result = new Pair<>(Boolean.FALSE, null);
        } else {
            // Counted before the request is made, so failed calls are included in the daily total.
            preferences.incrementCount(context, SdkDateUtils.formatDay(System.currentTimeMillis()), "count_poi");
            FrameworkData data = preferences.getFrameworkData();
            Call<ResponseClientPoi> call = WebApiClient.getInstance(preferences).service
                    .getClientGeoPoints(data.getAuthenticationToken(), data.getClientId(), data.getFrameworkId(),
                            areaId, tileIds);
            System.nanoTime();
            try {
                // Blocks the calling thread until the response arrives, which is why the work is
                // packaged as a Callable.
                Response<ResponseClientPoi> response = call.execute();
                System.nanoTime();
                if (response.isSuccessful()) {
                    ResponseClientPoi body = response.body();
                    new Gson().toJson(body);
                    result = new Pair<>(Boolean.TRUE, body);
                } else {
                    response.code();
                    ApiUtils.getErrorMessage(response);
                    // The backoff is set before the error is recorded, and only for HTTP error
                    // responses, not for IOExceptions.
                    preferences.setBackoff(21600L);
                    preferences.recordApiError(context, SdkDateUtils.formatDay(System.currentTimeMillis()),
                            new Gson().toJson(new APIError("client_poi", response.code(),
                                    SdkDateUtils.formatTimestamp(System.currentTimeMillis()), 1), APIError.class));
                    result = new Pair<>(Boolean.FALSE, null);
                }
            } catch (IOException e) {
                // Network failures are reported with status 499
                preferences.recordApiError(context, SdkDateUtils.formatDay(System.currentTimeMillis()),
                        new Gson().toJson(new APIError("client_poi", 499,
                                SdkDateUtils.formatTimestamp(System.currentTimeMillis()), 1), APIError.class));
                result = new Pair<>(Boolean.FALSE, null);
            }
        }
        if (result.first) {
            List<PoiTile> poiTiles = result.second.getPoiTiles();
            poiTiles.size();
            // All entries from one response share this timestamp.
            long now = System.currentTimeMillis();
            // Example: tiles A with two points and B with none yield three entries: two for A,
            // then one placeholder for B.
            for (PoiTile tile : poiTiles) {
                tile.getPoints().size();
                String tileId = tile.getId();
                List<PoiPoint> points = tile.getPoints();
                if (ApiUtils.isNotEmpty(points)) {
                    for (PoiPoint point : points) {
                        pois.add(new ContainerClientPoi(input.first, point.getName(), point.getPoiId(), tileId,
                                point.getCoordinate(), now));
                    }
                    continue;
                }
                // A tile without points is stored as a single placeholder entry
                String placeholder = PoiDefaults.PLACEHOLDER_ID;
                pois.add(new ContainerClientPoi(input.first, placeholder, placeholder, tileId,
                        new PoiCoordinate(-77.8499966, 166.7499971), now));
            }
        }
        // Uses the input area id even when the fetch failed, so callers always get the area back
        // alongside a possibly empty list.
        return new PoiFetchResult(input.first, pois);
    }
}
