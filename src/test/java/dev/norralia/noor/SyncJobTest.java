/*
 * Runs SyncJobService under Robolectric against a local HTTP server from TestData, which points
 * the noor.api property at itself. One case answers each month request with every day of the month
 * named in the path, then checks the cache, the sync stamp, the query sent and the alarms. The
 * other case answers 500 and checks that nothing is stored and that a reschedule is asked for.
 * stop shuts the server and clears the property so the cases do not share them.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

/** The sync job fetches two months from the AlAdhan API into the cache. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The server's handler thread adds to this list while the test thread reads it, hence a
   * copy-on-write list.
   */
  private final List<String> asked = new CopyOnWriteArrayList<>();
  private HttpServer server;

  @After public void stop() {
    server.stop(0);
    System.clearProperty("noor.api");
  }

  @Test public void fetchesBothMonthsStampsAndArmsAlarms() throws Exception {
    Prefs p = new Prefs(app);
    p.setPlace(21.5, 39.75, "مكة", "SA");
    p.setMethod(4);
    server = TestData.server(200, this::month);
    // Both months succeed, so no reschedule should be asked for.
    assertFalse(run().getIsRescheduleNeeded());
    // The second merge prunes the first month's past days.
    LocalDate today = LocalDate.now();
    PrayerCache cache = PrayerCache.load(app);
    // Days from today to the month's end plus the whole next month: if today is the 20th of a
    // 30-day month and the next month has 31 days, the count is 30 - 20 + 1 + 31 = 42.
    assertEquals(today.lengthOfMonth() - today.getDayOfMonth() + 1 + YearMonth.now().plusMonths(1).lengthOfMonth(),
        cache.dayCount());
    // The server sends "05:12 (EET)", so the cache must keep only the HH:mm part.
    assertEquals("05:12", cache.time(PrayerCache.ymd(PrayerCache.now()), "Fajr"));
    assertTrue(p.lastSync() > 0);
    assertEquals(2, asked.size());
    // Every query must carry the place and method saved in Prefs above.
    for (String q : asked) assertTrue(q, q.contains("latitude=21.5&longitude=39.75&method=4"));
    assertFalse(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
  }

  @Test public void failedMonthsStoreNothingAndAskForRetry() throws Exception {
    // A stamp of 42 lets the last assert show that a failed run leaves lastSync untouched.
    new Prefs(app).setLastSync(42);
    server = TestData.server(500, u -> "{}");
    assertTrue(run().getIsRescheduleNeeded());
    assertEquals(0, PrayerCache.load(app).dayCount());
    assertEquals(42, new Prefs(app).lastSync());
  }

  private ShadowJobService run() throws Exception {
    SyncJobService job = Robolectric.buildService(SyncJobService.class).create().get();
    job.onStartJob(null);
    ShadowJobService shadow = shadowOf(job);
    // Waits up to 100 × 50 ms = 5 s for the job to report it finished, so the asserts see its
    // final state.
    for (int i = 0; i < 100 && !shadow.getIsJobFinished(); i++) Thread.sleep(50);
    return shadow;
  }

  /** Every day of the asked month, AlAdhan-shaped. */
  private String month(URI u) {
    asked.add(u.getQuery());
    // The leading slash makes element 0 empty, so the year and month are elements 3 and 4.
    String[] path = u.getPath().split("/");
    YearMonth ym = YearMonth.of(Integer.parseInt(path[3]), Integer.parseInt(path[4]));
    StringBuilder days = new StringBuilder();
    for (int d = 1; d <= ym.lengthOfMonth(); d++) {
      // Every day gets the same Fajr and Isha times with a zone suffix and a DD-MM-YYYY gregorian
      // date.
      days.append(d > 1 ? "," : "").append(String.format(
          "{\"timings\":{\"Fajr\":\"05:12 (EET)\",\"Isha\":\"18:40 (EET)\"},\"date\":{\"gregorian\":{\"date\":\"%02d-%02d-%d\"}}}",
          d, ym.getMonthValue(), ym.getYear()));
    }
    return "{\"code\":200,\"status\":\"OK\",\"data\":[" + days + "]}";
  }
}
