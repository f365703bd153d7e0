/*
 * Checks for pending data when a job intent carries queue_processor and the device is online, and
 * if any is found triggers FrameworkManager.refresh. Counts come from four stores, each read under
 * its own SyncLocks lock. The decision uses only consumptions, unsent journeys and queued
 * analytics requests.
 */
package com.norrilor.serendipity.internal.service;

import analytics.storage.AnalyticsDatabase;
import analytics.storage.ConsumptionStore;
import analytics.storage.EventDatabase;
import analytics.storage.JourneyDatabase;
import analytics.storage.SyncLocks;
import app.common.AppConstants;
import app.common.BuildConstants;
import app.common.ConnectivityCheck;
import app.storage.AppPreferences;
import app.sync.upload.FrameworkManager;

import android.content.Context;
import android.content.Intent;

public class QueueProcessorJobIntentService extends NorrilorJobIntentService {

    public static final String LOG_TAG = "QueueProcessorJobIntentService";
    public long startNanos;

    @Override
    public boolean shouldProcess() {
        return false;
    }

    @Override
    public void onHandleWork(Intent intent) {
        intent.getLongExtra("debug_timestamp", this.startNanos = System.nanoTime());
        int debugFlag = BuildConstants.DEBUG_FLAG;
        System.nanoTime();
        if (intent.hasExtra("queue_processor")) {
            Context context = getApplicationContext();

            Context applicationContext = getApplicationContext();
            AppPreferences prefs = new AppPreferences(applicationContext);
            // Offline, the job ends before any store is opened or counted.
            if (!ConnectivityCheck.isConnected(context)) {
                return;
            }

            long consumptions;
            // Each lock is held only for its own count and never nested, so the counts come from
            // slightly different moments.
            synchronized (SyncLocks.consumptionLock) {
                ConsumptionStore set = new ConsumptionStore(context);
                consumptions = set.count();
            }
            synchronized (SyncLocks.eventLock) {
                EventDatabase db = new EventDatabase(context);
                db.countUnsent();
            }
            long journeys;
            synchronized (SyncLocks.journeyLock) {
                journeys = new JourneyDatabase(context).countUnsentJourneys();
            }
            long queuedRequests;
            synchronized (SyncLocks.analyticsLock) {
                queuedRequests = new AnalyticsDatabase(context).countQueued();
            }
            int SHORT_DELAY_MS = AppConstants.SHORT_DELAY_MS;

            // For example, zero journeys, zero consumptions and 2 queued requests still trigger a
            // refresh, while all three at zero skip it.
            if (journeys > 0 || consumptions > 0 || queuedRequests > 0) {
                FrameworkManager frameworkManager = new FrameworkManager();
                frameworkManager.refresh(context, prefs);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int debugFlag = BuildConstants.DEBUG_FLAG;
        System.nanoTime();
    }
}
