/*
 * Starts MainActivity through Robolectric and checks what onCreate sets up: the prayer channel,
 * the sync jobs, the loaded page with its Noor interface, and the interceptor. It also checks that
 * a new intent switches the page's tab.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startJoinsChannelJobsPageAndTab() {
    // setup() carries the activity through create, start and resume.
    ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = ctl.get();
    assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(Notifications.CH_PRAYER));
    // Nothing cached for today: the periodic job and a sync right away.
    assertEquals(2, a.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    // The activity's content view is the WebView itself, so its shadow shows loads, interfaces and
    // evaluated scripts.
    ShadowWebView web = shadowOf((WebView) shadowOf(a).getContentView());
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    assertTrue(web.getJavascriptInterface("Noor") instanceof Bridge);
    // A request outside the AlAdhan base gets null, so the WebView loads it as usual.
    assertNull(web.getWebViewClient().shouldInterceptRequest(null, TestData.request("file:///android_asset/index.html")));
    ctl.newIntent(new Intent().putExtra("tab", "home"));
    // The tab name reaches the page quoted as a JSON string.
    assertEquals("showTab(\"home\")", web.getLastEvaluatedJavascript());
  }

  /**
   * With today already cached, only the periodic job is pending: no sync is queued right away.
   */
  @Test public void noSyncRightAwayWhenTodayIsCached() throws Exception {
    TestData.cacheDays(0, "04:10");
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(1, a.getSystemService(JobScheduler.class).getAllPendingJobs().size());
  }
}
