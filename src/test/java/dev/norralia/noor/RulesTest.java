/*
 * Pure rules, each checked directly: pruning of the cache on merge, dhikr slot timing, the 12-hour
 * clock, reading of the legacy minutes setting, and mapping of theme ids.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cache pruning, dhikr slots, the 12-hour clock, the legacy interval and theme ids. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void mergePrunesPastDaysAndKeepsToday() throws Exception {
    String yesterday = TestData.cacheDays(-1, "04:00");
    String today = TestData.cacheDays(0, "04:10");
    PrayerCache cache = PrayerCache.load(app);
    assertFalse(cache.has(yesterday));
    assertEquals("04:10", cache.time(today, "Fajr"));
    // Caching today drops yesterday, so only one day is left.
    assertEquals(1, cache.dayCount());
  }

  @Test public void nextSlotCountsFromTheTopOfTheHour() {
    Calendar c = Calendar.getInstance();
    c.set(2025, Calendar.MARCH, 5, 10, 2, 10);
    c.set(Calendar.MILLISECOND, 0);
    long now = c.getTimeInMillis();
    // Slots fall every 45 seconds from 10:00:00, at 0, 45, 90, 135 and so on. Now is 130 seconds
    // past the hour, so the next slot, 135, is 5 seconds away.
    assertEquals(now + 5_000, AlarmScheduler.nextSlot(now, 45));
    // A slot equal to now is passed over.
    assertEquals(now + 50_000, AlarmScheduler.nextSlot(now + 5_000, 45));
  }

  @Test public void to12() {
    // Midnight maps to 12 with the morning mark, 15:08 to 3:08 with the afternoon mark, and noon
    // to 12 with the afternoon mark. Text that is not a time passes through unchanged.
    assertEquals("12:30 ص", Notifications.to12("00:30"));
    assertEquals("3:08 م", Notifications.to12("15:08"));
    assertEquals("12:00 م", Notifications.to12("12:00"));
    assertEquals("soon", Notifications.to12("soon"));
  }

  @Test public void dhikrSecondsReadsLegacyMinutesUntilSecondsAreSaved() {
    app.getSharedPreferences("noor", Context.MODE_PRIVATE).edit().putInt("dhikr_every", 5).commit();
    Prefs p = new Prefs(app);
    // The legacy key stores minutes, so 5 reads as 300 seconds until a seconds value is saved.
    assertEquals(300, p.dhikrSeconds());
    p.setDhikrSeconds(45);
    assertEquals(45, p.dhikrSeconds());
    p.setDhikrSeconds(-3);
    // A negative interval is stored as 0, which turns the reminder off.
    assertEquals(0, p.dhikrSeconds());
    assertFalse(p.dhikrOn());
  }

  @Test public void themeNormalizeMapsLegacyAndUnknownIds() {
    // The legacy light and dark map to cream and night, padding is trimmed, and an unknown id
    // falls back to night.
    assertEquals("cream", Theme.normalize("light"));
    assertEquals("night", Theme.normalize("dark"));
    assertEquals("rose", Theme.normalize(" rose "));
    assertEquals("night", Theme.normalize("sepia"));
  }
}
