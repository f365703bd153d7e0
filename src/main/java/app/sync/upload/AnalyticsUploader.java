/*
 * Holds the preferences, context and framework data that the upload tasks and their callbacks
 * share. runTasks builds five Callables (consumption, analytics, woos, profile, journeys), each
 * given this uploader, and runs them together on a thread pool, collecting their Boolean results.
 * postAnalytics sends one request body through the web API client with the stored authentication
 * token and reports the outcome to a ResultCallback. On failure it logs an APIError tagged with
 * the journey ID, and on an error response it also sets a lock-down expiry.
 */
package app.sync.upload;

import android.content.Context;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.common.AppConstants;
import app.common.BuildConstants;
import app.common.SdkDateUtils;
import app.storage.AppPreferences;
import app.network.ApiUtils;
import app.callbacks.ResultCallback;
import app.webapi.WebApiClient;
import app.sync2.AnalyticsTask;
import app.sync2.ConsumptionTask;
import app.sync2.JourneysTask;
import app.sync2.ProfileTask;
import app.sync2.WooTask;

public class AnalyticsUploader {
    public static final String TAG = "g";

    public static final Object LOCK = new Object();
    public final AppPreferences config;
    public final Context context;
    /**
     * Loaded from the preferences in the constructor; postAnalytics reads its authentication token
     * on every call, so it must be non-null by then.
     */
    public FrameworkData frameworkData;

    public final void runTasks() {
        long mS = System.nanoTime();

        // tasks run in parallel, bounded by a 35 second timeout
        ArrayList<Callable<Boolean>> tasks = new ArrayList<>();
        //add all the tasks we want to run

        tasks.add(new ConsumptionTask(this));
        tasks.add(new AnalyticsTask(this));
        tasks.add(new WooTask(this));
        tasks.add(new ProfileTask(this));
        tasks.add(new JourneysTask(this));

        int backOff = AppConstants.SHORT_DELAY_MS;

        List<Boolean> results = new ArrayList<>();
        // Executor that executes all the tasks at the same time
        ExecutorService executor = Executors.newFixedThreadPool(tasks.size());
        try {
            // invokeAll blocks until every task finishes or 35 seconds pass in total; tasks still
            // running at the limit are cancelled, and get() on their futures throws
            // CancellationException.
            List<Future<Boolean>> futures = executor.invokeAll(tasks, 35L, TimeUnit.SECONDS);
            for (Future<Boolean> future : futures) {
                // The first failed or cancelled future throws out of the loop, so results keeps
                // only the values gathered before it.
                results.add(future.get());
            }

        } catch (ExecutionException | CancellationException | InterruptedException e) {
            int newBackOff = AppConstants.SHORT_DELAY_MS;
        } finally {
            executor.shutdown();
        }
        int i = BuildConstants.BUILD_NUMBER;

        mS = System.nanoTime();
        // inspect the task results
        if (ApiUtils.isNotEmpty(results)) {
            int total = results.size();
            boolean anyFailed = results.contains(Boolean.FALSE);
        }
    }

    public final void postAnalytics(RequestServiceLayer body, final ResultCallback callback, final String source, final String journeyID) {
        // The call is only built here; nothing goes over the network until enqueue below.
        Call<Object> call = WebApiClient.getInstance(config).webApi.post2ServiceLayer(frameworkData.getAuthenticationToken(), body, source, journeyID);

        final Gson gson = new Gson();
        final String url = call.request().url().toString();
        final String request = gson.toJson(body);

        // enqueue sends asynchronously, so postAnalytics returns before either callback method
        // runs; callers learn the outcome only through the ResultCallback.
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    gson.toJson(response.body());
                    callback.onSuccess();
                } else {
                    ApiUtils.getErrorBodyString(response);
                    config.setLockDownExpiry(21600L);
                    callback.onFailure();
                    // Same handling as AnalyticsCallback, except that the APIError is tagged with
                    // journeyID instead of a fixed name.
                    config.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError(journeyID, response.code(), SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
                    return;
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                callback.onFailure();
                // No response means no status code, so 499 is logged instead, and no lock-down
                // expiry is set.
                config.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError(journeyID, 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
            }
        });
    }

    public AnalyticsUploader(Context context, AppPreferences config) {
        this.context = context;
        this.config = config;
        this.frameworkData = config.getFrameworkData();
    }

}
