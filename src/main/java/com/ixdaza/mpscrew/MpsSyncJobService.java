/*
 * Runs cloud sync in the background through JobScheduler, using a persisted periodic job every 15
 * minutes and a one-off job due within 2 seconds; both need any network. onStartJob hands the work
 * to a new thread and returns true, so the job stays open until that thread calls jobFinished.
 * Each run builds its own AppStore and CloudSyncManager, syncs only when cloud is enabled and
 * authenticated, and always closes the manager.
 */
package com.ixdaza.mpscrew;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Runs background cloud sync through JobScheduler. */
public final class MpsSyncJobService extends JobService {
  /**
   * The periodic and immediate jobs use separate IDs, so scheduling one replaces only a pending
   * job with the same ID and never the other kind.
   */
  private static final int PERIODIC_JOB_ID = 61001;
  private static final int IMMEDIATE_JOB_ID = 61002;
  private volatile boolean stopped;

  public static void schedulePeriodic(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler == null) return;
    scheduler.schedule(new JobInfo.Builder(PERIODIC_JOB_ID, new ComponentName(context, MpsSyncJobService.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(15 * 60 * 1000L).build());
  }

  public static void scheduleImmediate(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler == null) return;
    scheduler.schedule(new JobInfo.Builder(IMMEDIATE_JOB_ID, new ComponentName(context, MpsSyncJobService.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(0).setOverrideDeadline(2000).build());
  }

  @Override public boolean onStartJob(JobParameters parameters) {
    // stopped is read only once, before the sync begins, so a stop that arrives during
    // syncBlocking does not interrupt it.
    stopped = false;
    new Thread(() -> {
      // Bounded worker: runs one blocking sync, then finishes the job.
      AppStore backgroundStore = new AppStore(getApplicationContext());
      CloudSyncManager backgroundCloud = new CloudSyncManager(getApplicationContext(), backgroundStore, null);
      boolean retry = false;
      try {
        if (!stopped && backgroundStore.cloudEnabled() && backgroundStore.cloudAuthenticated()) {
          backgroundCloud.syncBlocking(true);
        }
      } catch (Exception ignored) {
        // Ask the system to reschedule the job after a failed sync.
        retry = true;
      } finally {
        // The finally block runs whether the sync succeeded, was skipped or threw. retry is true
        // only when something in the try block threw.
        backgroundCloud.close();
        jobFinished(parameters, retry);
      }
    }, "mps-background-sync").start();
    return true;
  }

  /**
   * Returning true asks the system to reschedule the interrupted job.
   */
  @Override public boolean onStopJob(JobParameters parameters) {
    stopped = true;
    return true;
  }
}
