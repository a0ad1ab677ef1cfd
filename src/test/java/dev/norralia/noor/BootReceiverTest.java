/*
 * Sends the boot broadcast after caching tomorrow's times, then checks that the prayer alarms and
 * the sync jobs come back.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot restores the alarms and both sync jobs. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
  @Test public void bootRestoresAlarmsAndJobs() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TestData.cacheDays(1, "05:12");
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    // The count equals the prayer keys, so default settings arm no dhikr alarm beside them.
    assertEquals(PrayerCache.KEYS.length, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    // Two jobs, the periodic sync and the one run at once.
    assertEquals(2, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
  }
}
