package app.poi.fetch;

import analytics.storage.ClientPoiStore;
import analytics.storage.PoiDatabase;
import analytics.storage.SyncLocks;
import app.clustering.ClusterProcessor;
import app.common.SdkDateUtils;
import app.common.GeoHash;
import app.network.ApiUtils;
import app.poi.result.PoiFetchResult;
import app.poi.task.PoiFetchTask;
import app.sdk.core.impl.modules.poi.PoiDefaults;
import app.storage.AppPreferences;
import app.webapi.WebApiClient;

import android.content.Context;
import android.util.Pair;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponsePOI;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.POI;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * Downloads the public POIs of the tile around the user, and the client POI sets of the cluster
 * tiles, into their stores.
 */
public class PoiFetcher {

    /**
     * Id of the entry stored for a tile that holds no points or postcodes.
     */
    public static final String placeholder = PoiDefaults.PLACEHOLDER_ID;

    /**
     * Stores the public POIs of the zoom-10 tile holding the location that are not stored yet, and
     * saves the location as the last POI update point.
     */
    public void fetchPois(Context context, AppPreferences prefs, LatLng latLng) {
        prefs.incrementCount(context, SdkDateUtils.formatDay(System.currentTimeMillis()), "count_poi");
        FrameworkData data = prefs.getFrameworkData();
        List<String> tileIds = Collections.singletonList(GeoHash.latLngToTile(latLng, 10).getQuadKey());
        try {
            Response<ResponsePOI> response = WebApiClient.getInstance(prefs).service
                    .getGeoPoints(data.getAuthenticationToken(), data.getClientId(), data.getFrameworkId(), tileIds).execute();
            if (!response.isSuccessful()) {
                prefs.setBackoff(21600L);
                recordError(context, prefs, response.code());
                return;
            }
            List<ContainerPOI> pois = new ArrayList<>();
            long now = System.currentTimeMillis();
            synchronized (SyncLocks.poiLock) {
                Map<String, String> stored = new PoiDatabase(context).getAllGeohashes();
                if (response.body() != null && response.body().getPois() != null) {
                    for (POI poi : response.body().getPois()) {
                        if (!stored.containsKey(poi.getPoiId())) {
                            pois.add(new ContainerPOI(poi.getPoiId(), poi.getGeohash(), now));
                        }
                    }
                }
                if (!pois.isEmpty()) {
                    new PoiDatabase(context).insertAll(pois);
                }
            }
            prefs.setPoiLastUpdate(latLng);
        } catch (IOException e) {
            recordError(context, prefs, 499);
        }
    }

    /**
     * Fetches each client POI set for its tiles in parallel, stores the points and tags the
     * clusters with the sets they are near.
     */
    public void clusterAndStore(Context context, AppPreferences prefs, List<Pair<String, List<String>>> setTiles) {
        PoiTaskContext taskContext = new PoiTaskContext(context, prefs);
        List<Callable<Object>> tasks = new ArrayList<>();
        for (Pair<String, List<String>> input : setTiles) {
            tasks.add(new PoiFetchTask(input, taskContext));
        }
        List<ContainerClientPoi> pois = new ArrayList<>();
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(4, tasks.size()));
        try {
            for (Future<Object> future : executor.invokeAll(tasks, 60L, TimeUnit.SECONDS)) {
                pois.addAll(((PoiFetchResult) future.get()).pois);
            }
        } catch (ExecutionException | InterruptedException | RuntimeException e) {
            // a task that failed or timed out adds nothing
        } finally {
            executor.shutdown();
        }
        if (ApiUtils.isNotEmpty(pois)) {
            synchronized (SyncLocks.CLIENT_POIS) {
                new ClientPoiStore(context).insertPois(pois);
            }
            new ClusterProcessor(context, prefs).labelClusters();
        }
    }

    private void recordError(Context context, AppPreferences prefs, int code) {
        prefs.recordApiError(context, SdkDateUtils.formatDay(System.currentTimeMillis()),
                new Gson().toJson(new APIError("poi", code, SdkDateUtils.formatTimestamp(System.currentTimeMillis()), 1), APIError.class));
    }
}
