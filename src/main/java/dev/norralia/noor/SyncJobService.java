/*
 * Runs the prayer-time refresh as JobScheduler jobs. One job repeats every 12 hours across
 * reboots, and a one-shot job runs as soon as any network is up. Both jobs call Aladhan.sync on a
 * worker thread, rebuild alarms through AlarmScheduler when the sync succeeds, and report the
 * result back to JobScheduler.
 */
package dev.norralia.noor;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** JobScheduler-based network work for the prayer-time refresh. JobScheduler retries
 *  failed jobs with backoff, and the periodic job is persisted across reboots. */
public class SyncJobService extends JobService {
  /**
   * Two distinct ids, so scheduling the one-shot job never replaces the periodic one, and the
   * reverse.
   */
  private static final int JOB_PERIODIC = 4101;
  private static final int JOB_NOW      = 4102;

  @Override public boolean onStartJob(final JobParameters params) {
    // Run the network refresh off the main thread, then tell the system we're done.
    new Thread(new Runnable() {
      @Override public void run() {
        boolean ok = false;
        // An exception counts as a failed sync.
        try { ok = Aladhan.sync(getApplicationContext()); } catch (Exception e) { ok = false; }
        // Alarms are rebuilt only after a successful sync; on failure the existing schedule stays
        // as it is.
        if (ok) AlarmScheduler.rescheduleAll(getApplicationContext());
        // Passing true on failure asks JobScheduler to run the job again with backoff.
        jobFinished(params, !ok); // reschedule (back off) if it failed
      }
    }).start();
    return true; // work is ongoing
  }
  /**
   * Returning true asks JobScheduler to reschedule a job it stops before jobFinished is called.
   */
  @Override public boolean onStopJob(JobParameters params) { return true; }

  /** Schedule the periodic refresh every 12 hours. It survives reboot and is
   *  network-gated. Idempotent — schedule() replaces an existing job of the same id. */
  static void schedulePeriodic(Context c) {
    JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (js == null) return;
    // The interval is 12 * 60 * 60 * 1000 = 43,200,000 ms.
    js.schedule(new JobInfo.Builder(JOB_PERIODIC, new ComponentName(c, SyncJobService.class))
        .setPeriodic(12L * 60L * 60L * 1000L)     // every 12 h
        .setPersisted(true)                        // survive reboot
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .build());
  }

  /** One-shot sync as soon as a network is available. */
  static void runNow(Context c) {
    JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (js == null) return;
    js.schedule(new JobInfo.Builder(JOB_NOW, new ComponentName(c, SyncJobService.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setOverrideDeadline(0)                    // run ASAP
        .build());
  }
}
