/*
 * Runs a once-per-day maintenance cycle when a job intent carries lifecycle_manager_timestamp. A
 * gate under SyncState.lock compares LIFE_CYCLE_TIMESTAMP with the current time and saves the new
 * time before the lock is released. The cycle then processes locations and, when online, refreshes
 * config. Next it runs analytics, plus clustering and generation when due, in parallel under one
 * time limit. Last come home-haunt building, profile-name matching, a framework refresh and a
 * purge of expired data. Each periodic step keeps its own preference timestamp, which it checks
 * and updates with processingStamp.
 */
package com.norrilor.serendipity.internal.service;

import app.common.AppConstants;
import app.common.BuildConstants;
import app.common.ConnectivityCheck;
import app.common.SdkDateUtils;
import app.network.ApiUtils;
import app.storage.AppPreferences;
import app.storage.DataPurger;
import app.sync.SyncState;
import app.sync.analytics.AnalyticsTask;
import app.sync.upload.FrameworkManager;
import app.clustering.ClusterTask;
import app.profile.eval.ProfileNameMatcher;
import app.woo.generation.GenerationTask;
import haunt.home.HomeHauntDetector;
import a.a.a.a.location.JourneyProcessor;

import android.content.Context;
import android.content.Intent;

import com.norrilor.serendipity.internal.lifecycle.haunt.HauntManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LifeCycleJobIntentService extends NorrilorJobIntentService {

    public static final String LOG_TAG = "LifeCycleJobIntentService";
    public long startNanos;

    /**
     * Job id 7673 is used for both the check and the enqueue, and the caller's intent is stamped
     * with the current nanoTime as debug_timestamp before it is queued.
     */
    public static void enqueue(Context context, Intent incomingIntent) {
        if (canEnqueue(context, 7673))
            enqueueWork(context,
                    LifeCycleJobIntentService.class,
                    7673,
                    incomingIntent.putExtra("debug_timestamp", System.nanoTime()));
    }

    @Override
    public boolean shouldProcess() {
        return false;
    }

    @Override
    public void onHandleWork(Intent intent) {
        intent.getLongExtra("debug_timestamp", this.startNanos = System.nanoTime());
        int debugFlag = BuildConstants.DEBUG_FLAG;
        System.nanoTime();
        // Intents without this extra finish at once with no work done.
        if (intent.hasExtra("lifecycle_manager_timestamp")) {

            Context context = getApplicationContext();

            AppPreferences prefs;
            long lifeCycleTimestamp;
            long processingStamp;
            synchronized (SyncState.lock) {
                prefs = new AppPreferences(context);

                long now = System.currentTimeMillis();
                lifeCycleTimestamp = prefs.getLifeCycleTimestamp();
                // The stored time is overwritten with now while the lock is still held, so a
                // second job that takes the lock later compares against this run's time.
                boolean needsRun = SdkDateUtils.isLaterDay(now, lifeCycleTimestamp);

                if (!needsRun) {
                    // The running flag is cleared on this early exit as well as after the main
                    // work further down.
                    SyncState.running.set(false);
                    return;
                } else {
                    prefs.prefs.new Editor().putLong("LIFE_CYCLE_TIMESTAMP", now).apply();
                }
                // One captured time is reused for every stamp written in this cycle, so all of
                // them agree.
                processingStamp = now;
            }

            JourneyProcessor journeyProcessor = new JourneyProcessor(context, prefs);
            journeyProcessor.processLocations();

            // Config is fetched only when online, not locked down and holding a valid token; a
            // failed reauthentication skips the fetch for this cycle.
            if (ConnectivityCheck.isConnected(context)) {
                if (!prefs.isLockedDown()) {
                    if (!prefs.isTokenValid()) {
                        boolean valid = FrameworkManager.reauthenticate(context, prefs);
                        if (valid) {
                            if (SdkDateUtils.shouldRunMassProcessing(prefs, processingStamp, prefs.prefs.getLong("CONFIG_TIMESTAMP", prefs.getInitialTimestamp()), 31L)) {
                                // The config stamp is written before fetchConfig runs, so a fetch
                                // that fails still waits a full interval of 31 before it is tried
                                // again.
                                prefs.setConfigTimestamp(processingStamp);

                                FrameworkManager.fetchConfig(context, prefs);
                            }
                        }
                    } else {
                        if (SdkDateUtils.shouldRunMassProcessing(prefs, processingStamp, prefs.prefs.getLong("CONFIG_TIMESTAMP", prefs.getInitialTimestamp()), 31L)) {
                            prefs.setConfigTimestamp(processingStamp);

                            FrameworkManager.fetchConfig(context, prefs);
                        }
                    }
                }

            }


            long startProcessingNanos = System.nanoTime();

            // AnalyticsTask is always queued, while ClusterTask and GenerationTask are added only
            // when the interval of 3 since PROCESSING_TIMESTAMP has passed, so the pool below has
            // 1 or 3 threads.
            List<Callable<Boolean>> callables = new ArrayList<>();

            AnalyticsTask analyticsTask = new AnalyticsTask(context, prefs, lifeCycleTimestamp, processingStamp);
            callables.add(analyticsTask);
            long clusteringStamp = prefs.prefs.getLong("PROCESSING_TIMESTAMP", prefs.getInitialTimestamp());

            if (SdkDateUtils.shouldRunMassProcessing(prefs, processingStamp, clusteringStamp, 3L)) {
                // This stamp is saved before the tasks run, so a task that fails or times out is
                // not retried until the next interval.
                prefs.prefs.new Editor().putLong("PROCESSING_TIMESTAMP", processingStamp).apply();
                callables.add(new ClusterTask(context, prefs, processingStamp));
                callables.add(new GenerationTask(context, prefs, processingStamp));
            }

            List<Boolean> processingResultList = new ArrayList<>();

            // One thread per task lets every task run at the same time.
            ExecutorService executor = Executors.newFixedThreadPool(callables.size());
            try {
                // invokeAll waits until all tasks finish or 90000 ms pass and cancels any still
                // running; get on a cancelled or failed future throws, which ends the loop and
                // leaves the later results unrecorded.
                for (Future<Boolean> future : executor.invokeAll(callables, 90000L, TimeUnit.MILLISECONDS)) {
                    Boolean result = future.get();
                    processingResultList.add(result);
                }
            } catch (ExecutionException | CancellationException | InterruptedException e) {

                int SHORT_DELAY_MS = AppConstants.SHORT_DELAY_MS;

            } finally {
                // Shutdown lets the pool threads end once invokeAll has returned, whether or not
                // the loop above finished.
                executor.shutdown();
            }


            debugFlag = BuildConstants.DEBUG_FLAG;
            long endProcessingNanos = System.nanoTime();
            if (ApiUtils.isNotEmpty(processingResultList)) {
                processingResultList.size();
                processingResultList.contains(false);
            }

            // The flag defaults to true, so on the first pass the haunt stamp is reset to 0 and
            // the flag is stored as false; later passes leave the stamp alone.
            boolean needsResetHaunt = prefs.prefs.getBoolean("RESET_HAUNT_TIMESTAMP", true);
            if (needsResetHaunt) {
                prefs.prefs.new Editor().putBoolean("RESET_HAUNT_TIMESTAMP", false).apply();
                prefs.prefs.new Editor().putLong("WOO_PROCESSING_TIMESTAMP", 0L).apply();
            }
            long wooTimestamp = prefs.prefs.getLong("WOO_PROCESSING_TIMESTAMP", 0L);
            // Home haunts are rebuilt when the interval of 5 since WOO_PROCESSING_TIMESTAMP has
            // passed, and the stamp is saved before building.
            boolean needsUpdate = SdkDateUtils.shouldRunMassProcessing(prefs, processingStamp, wooTimestamp, 5L);
            if (needsUpdate) {
                prefs.prefs.new Editor().putLong("WOO_PROCESSING_TIMESTAMP", processingStamp).apply();
                new HomeHauntDetector(context, prefs)
                        .buildHaunts(processingStamp, HauntManager.HauntType.HOME);
            }

            ProfileNameMatcher profileNameMatcher = new ProfileNameMatcher(context, prefs);
            profileNameMatcher.match();


            // The running flag is cleared here, so the refresh and purge below run while it
            // already reads false.
            SyncState.running.set(false);


            new FrameworkManager().refresh(context, prefs);

            int SHORT_DELAY_MS = AppConstants.SHORT_DELAY_MS;

            DataPurger dataPurger = new DataPurger();
            // Expiry is judged against this cycle's processingStamp rather than a fresh clock
            // reading.
            dataPurger.purgeExpired(context, prefs, processingStamp);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int debugFlag = BuildConstants.DEBUG_FLAG;
        System.nanoTime();
    }
}
