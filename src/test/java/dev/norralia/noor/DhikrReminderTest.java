/*
 * Checks the dhikr reminder alarm from scheduling through firing, and that an interval of zero
 * disarms it.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;

/** The dhikr reminder alarm, what it does when it fires, and interval 0. */
@RunWith(RobolectricTestRunner.class)
public class DhikrReminderTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

  /**
   * Overlay is used through static calls, so a card left showing would carry into the next test's
   * window count.
   */
  @After public void tearDown() { Overlay.hide(); }

  @Test public void firesShowsTheCardAndRearms() {
    ShadowSettings.setCanDrawOverlays(true);
    new Prefs(app).setDhikrSeconds(60);
    AlarmScheduler.rescheduleAll(app);
    ScheduledAlarm a = alarms.peekNextScheduledAlarm();
    long now = System.currentTimeMillis();
    // With a 60 second interval, the next slot falls after now and no more than a minute ahead.
    assertTrue(a.getTriggerAtMs() > now && a.getTriggerAtMs() <= now + 60_000);
    assertEquals(AlarmScheduler.ACTION_DHIKR, shadowOf(a.operation).getSavedIntent().getAction());
    alarms.fireAlarm(a);
    shadowOf(Looper.getMainLooper()).idle();
    // One firing stamps lastAlarm, shows exactly one card and leaves exactly one alarm armed for
    // the next slot.
    assertTrue(new Prefs(app).lastAlarm() > 0);
    assertEquals(1, TestData.windows().size());
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  /**
   * Setting 0 and scheduling again must remove the 60 second alarm armed just before, not merely
   * skip arming.
   */
  @Test public void intervalZeroCancels() {
    new Prefs(app).setDhikrSeconds(60);
    AlarmScheduler.scheduleNextDhikr(app);
    new Prefs(app).setDhikrSeconds(0);
    AlarmScheduler.scheduleNextDhikr(app);
    assertNull(alarms.peekNextScheduledAlarm());
  }
}
