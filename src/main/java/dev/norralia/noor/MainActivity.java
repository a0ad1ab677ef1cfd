/*
 * The launcher's start. It restores the notification channel, all alarms and the sync jobs, and
 * syncs at once when the cache has no day for today. It asks once each for the runtime
 * permissions, exact alarms, the battery exemption and the overlay permission, then shows the
 * local page in a WebView with the Noor bridge, whose AlAdhan requests are answered through
 * AladhanCache. A new intent switches the page to the tab in its "tab" extra.
 */
package dev.norralia.noor;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The app's one screen: the page in a WebView. */
public class MainActivity extends Activity {
  private WebView web;
  private Bridge bridge;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    Notifications.ensureChannels(this);
    AlarmScheduler.rescheduleAll(this);
    SyncJobService.schedulePeriodic(this);
    if (!PrayerCache.load(this).has(PrayerCache.ymd(PrayerCache.now()))) SyncJobService.runNow(this);
    askOnce();

    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setBackgroundColor(Theme.bg(new Prefs(this).theme()));
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // Only AlAdhan requests are answered here; everything else loads as usual.
        Uri u = r.getUrl();
        return u.toString().startsWith(Aladhan.api()) ? AladhanCache.serve(getApplicationContext(), u) : null;
      }
    });
    bridge = new Bridge(this, web);
    web.addJavascriptInterface(bridge, "Noor");
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String tab = intent.getStringExtra("tab");
    if (tab != null) web.evaluateJavascript("showTab(" + JSONObject.quote(tab) + ")", null);
  }

  @Override protected void onDestroy() {
    bridge.geo.stopFix();
    bridge.geo.stopTracking();
    bridge.geo.stopHeading();
    super.onDestroy();
  }

  /** The runtime permissions in one request, then one system screen a start, each asked once. */
  private void askOnce() {
    List<String> need = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
    need.add(Manifest.permission.ACCESS_FINE_LOCATION);
    need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    need.removeIf(x -> checkSelfPermission(x) == PackageManager.PERMISSION_GRANTED);
    if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 1);

    Prefs p = new Prefs(this);
    AlarmManager am = AlarmScheduler.am(this);
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    Uri pkg = Uri.parse("package:" + getPackageName());
    if (Build.VERSION.SDK_INT >= 31 && am != null && !am.canScheduleExactAlarms() && !p.exactAsked()) {
      p.setExactAsked(true);
      open(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
    } else if (!p.batteryAsked() && pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
      p.setBatteryAsked(true);
      open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg));
    } else if (!p.overlayAsked() && !Overlay.canOverlay(this)) {
      p.setOverlayAsked(true);
      open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg));
    }
  }

  private void open(Intent i) {
    // A phone without that settings screen just skips the ask.
    try { startActivity(i); } catch (Exception ignored) {}
  }
}
