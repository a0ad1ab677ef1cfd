/*
 * The page's JavaScript interface, added by MainActivity under the name Noor. Getters hand the
 * page JSON built from Prefs, the cache, the theme and the phone's state; setters save to Prefs
 * and act at once, rebuilding the alarms or asking for a new sync. Location, trail and compass
 * run through the activity's one Geo on the UI thread, and their results come back to the page
 * through evaluateJavascript, also on the UI thread, since the page's calls arrive off it.
 */
package dev.norralia.noor;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;

/** What the page may ask of the phone. */
final class Bridge {
  private final MainActivity activity;
  private final WebView web;
  private final Context ctx;
  final Geo geo;

  Bridge(MainActivity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    this.ctx = activity.getApplicationContext();
    this.geo = new Geo(activity);
  }

  /** The tab the activity was opened on. */
  @JavascriptInterface public String tab() {
    String t = activity.getIntent().getStringExtra("tab");
    return t == null ? "home" : t;
  }

  @JavascriptInterface public String settings() {
    Prefs p = new Prefs(ctx);
    return json("api", Aladhan.api(), "prayerOn", p.prayerOn(), "dhikrSeconds", p.dhikrSeconds(),
        "overlayOn", p.overlayOn(), "theme", Theme.normalize(p.theme()), "font", p.font(),
        "method", p.method(), "tz", p.tz(), "hasPlace", p.hasPlace(), "lat", p.placeLat(),
        "lon", p.placeLon(), "label", p.placeLabel(), "country", p.placeCountry());
  }

  @JavascriptInterface public String status() {
    Prefs p = new Prefs(ctx);
    return json("lastSync", p.lastSync(), "days", PrayerCache.load(ctx).dayCount(),
        "lastAlarm", p.lastAlarm(), "lastDhikr", p.lastDhikr(), "geom", p.geom(),
        "canOverlay", Overlay.canOverlay(ctx), "providers", geo.providersEnabled());
  }

  /** The saved theme's colours as #RRGGBB. */
  @JavascriptInterface public String palette() {
    String t = new Prefs(ctx).theme();
    return json("bg", hex(Theme.bg(t)), "ink", hex(Theme.ink(t)), "muted", hex(Theme.muted(t)),
        "gold", hex(Theme.gold(t)), "accent", hex(Theme.accent(t)));
  }

  @JavascriptInterface public void setPrayerOn(boolean on) {
    new Prefs(ctx).setPrayerOn(on);
    AlarmScheduler.rescheduleAll(ctx);
  }

  @JavascriptInterface public void setDhikrSeconds(int seconds) {
    new Prefs(ctx).setDhikrSeconds(seconds);
    AlarmScheduler.rescheduleAll(ctx);
  }

  @JavascriptInterface public void setOverlayOn(boolean on) {
    new Prefs(ctx).setOverlayOn(on);
    AlarmScheduler.rescheduleAll(ctx);
  }

  @JavascriptInterface public void setTheme(String id) { new Prefs(ctx).setTheme(id); }

  @JavascriptInterface public void setFont(String key) { new Prefs(ctx).setFont(key); }

  @JavascriptInterface public void setPlace(double lat, double lon, String label, String country) {
    new Prefs(ctx).setPlace(lat, lon, label, country);
    SyncJobService.runNow(ctx);
  }

  @JavascriptInterface public void setMethod(int method) {
    new Prefs(ctx).setMethod(method);
    SyncJobService.runNow(ctx);
  }

  @JavascriptInterface public void setTz(String tz) {
    new Prefs(ctx).setTz(tz);
    SyncJobService.runNow(ctx);
  }

  @JavascriptInterface public String dhikr() { return DhikrData.next(); }

  /** Shows a card now; false without the overlay permission. */
  @JavascriptInterface public boolean showCard() { return Overlay.show(ctx, null); }

  @JavascriptInterface public void locate() {
    activity.runOnUiThread(() -> geo.requestFix(15000, fix -> call("onFix(" + JSONObject.quote(fix) + ")")));
  }

  @JavascriptInterface public String lastFix() { return geo.lastKnownJson(); }

  @JavascriptInterface public void track(boolean on) {
    activity.runOnUiThread(() -> {
      if (on) geo.startTracking(fix -> call("onTrack(" + JSONObject.quote(fix) + ")"));
      else geo.stopTracking();
    });
  }

  @JavascriptInterface public void compass(boolean on) {
    activity.runOnUiThread(() -> {
      if (on) geo.startHeading((alpha, acc) -> call(String.format(Locale.US, "onHeading(%.1f,%.1f)", alpha, acc)));
      else geo.stopHeading();
    });
  }

  @JavascriptInterface public double km(double lat1, double lon1, double lat2, double lon2) {
    return Geo.km(lat1, lon1, lat2, lon2);
  }

  private void call(String script) {
    activity.runOnUiThread(() -> web.evaluateJavascript(script, null));
  }

  private static String hex(int color) { return String.format("#%06X", color & 0xFFFFFF); }

  /** A JSON object from name, value pairs. */
  private static String json(Object... pairs) {
    JSONObject o = new JSONObject();
    try {
      for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
    } catch (Exception ignored) {}
    return o.toString();
  }
}
