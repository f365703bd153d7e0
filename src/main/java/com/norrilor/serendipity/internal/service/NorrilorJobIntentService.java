package com.norrilor.serendipity.internal.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import androidx.core.app.JobIntentService;

/**
 * Base of the SDK's job-intent services. A job id is free for new work while no job with that id
 * is pending in the JobScheduler.
 */
public abstract class NorrilorJobIntentService extends JobIntentService {

    /**
     * Whether the work left in the queue is processed again after the system stops the job.
     */
    public abstract boolean shouldProcess();

    @Override
    public boolean onStopCurrentWork() {
        return shouldProcess();
    }

    public static boolean canEnqueue(Context context, int jobId) {
        return isJobEnabled(context, jobId);
    }

    public static boolean isJobEnabled(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return true;
        }
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == jobId) {
                return false;
            }
        }
        return true;
    }
}
