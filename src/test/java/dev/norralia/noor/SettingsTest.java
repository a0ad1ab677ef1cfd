/*
 * Calls the bridge the way the page does, with today and tomorrow cached, and checks what the
 * getters report after the setters run. The setters must both save and act: rearming the dhikr
 * alarm, queueing a sync, switching the palette.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The page's settings and status, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private Bridge noor;

  @Before public void setUp() throws Exception {
    TestData.cacheDays(0, "04:10");
    TestData.cacheDays(1, "04:11");
    // With today cached, start-up leaves only the periodic job pending, which the job count below
    // relies on.
    noor = (Bridge) TestData.page().getJavascriptInterface("Noor");
  }

  @Test public void settersSaveAndAct() throws Exception {
    noor.setDhikrSeconds(30);
    assertEquals(30, new JSONObject(noor.settings()).getInt("dhikrSeconds"));
    // Saving the interval rearms at once: the next alarm is the dhikr one.
    assertEquals(AlarmScheduler.ACTION_DHIKR,
        shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent().getAction());

    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    assertEquals(1, jobs.getAllPendingJobs().size());
    noor.setPlace(21.5, 39.75, "مكة", "SA");
    // A new place queues a sync right away, beside the periodic job.
    assertEquals(2, jobs.getAllPendingJobs().size());
    assertEquals("مكة", new JSONObject(noor.settings()).getString("label"));

    // The saved theme before any change gives this background, and cream gives its own.
    assertEquals("#07090C", new JSONObject(noor.palette()).getString("bg"));
    noor.setTheme("cream");
    assertEquals("#F6F0E3", new JSONObject(noor.palette()).getString("bg"));
  }

  @Test public void statusReportsDaysAndTheCardsGeometry() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(noor.showCard());
    // The card saves its geometry after 400 ms. It is then hidden, and status still reports what
    // was saved.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    Overlay.hide();
    JSONObject s = new JSONObject(noor.status());
    // Both cached days are counted.
    assertEquals(2, s.getInt("days"));
    assertTrue(s.getString("geom").contains("screen="));
    assertTrue(s.getBoolean("canOverlay"));
  }
}
