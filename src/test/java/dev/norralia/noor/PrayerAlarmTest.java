/*
 * Caches today's times as past and tomorrow's as ahead, arms the prayer alarms, and fires the
 * earliest one. It checks the notification's title, its 12-hour time, and the tab its tap opens,
 * and also that nothing is posted when prayer alerts are off.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Prayer alarms from the cache, and the notification they post. */
@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ShadowAlarmManager alarms;

  @Before public void setUp() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
    // Times of 00:00 are already past, so every armed alarm must come from tomorrow's 05:12.
    TestData.cacheDays(0, "00:00");   // today's times are past
    TestData.cacheDays(1, "05:12");   // tomorrow's are ahead
    AlarmScheduler.rescheduleAll(app);
  }

  @Test public void armsFutureTimesAndPostsThePrayer() {
    List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
    // One alarm per prayer key, every one in the future.
    assertEquals(PrayerCache.KEYS.length, armed.size());
    for (ScheduledAlarm a : armed) assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());
    fire(earliest(armed));
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("صلاة الفجر", n.extras.getString(Notification.EXTRA_TITLE));
    // The 24-hour 05:12 is shown in the 12-hour form with the morning mark.
    assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("5:12 ص"));
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // Tapping opens MainActivity on the home tab through its "tab" extra.
    assertEquals("home", open.getStringExtra("tab"));
  }

  @Test public void prayerSwitchOffPostsNothing() {
    new Prefs(app).setPrayerOn(false);
    // The alarm still fires, but with the switch off it posts nothing.
    fire(earliest(alarms.getScheduledAlarms()));
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
  }

  private ScheduledAlarm earliest(List<ScheduledAlarm> armed) {
    ScheduledAlarm first = armed.get(0);
    // The comparison is strict, so among alarms that tie, the first in list order is picked.
    for (ScheduledAlarm a : armed) if (a.getTriggerAtMs() < first.getTriggerAtMs()) first = a;
    return first;
  }

  private void fire(ScheduledAlarm a) {
    alarms.fireAlarm(a);
    // Idling lets the receiver started by the alarm finish on the main looper before the test
    // checks the result.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
