/*
 * Downloads two months of prayer times from the AlAdhan calendar API and hands each month to
 * PrayerCache.merge. It uses the saved place, or the built-in coordinates when none is saved. sync
 * builds the request parameters from Prefs and fetchMonth turns the API's per-day entries into an
 * object keyed by YYYY-MM-DD, holding HH:mm strings for each PrayerCache key. readAll drains the
 * HTTP body. A month that fails yields null and is skipped, so the other month can still be
 * stored.
 */
package dev.norralia.noor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Optional background prefetch from AlAdhan, converted to Noor's compact cache. */
final class Aladhan {
  /** The API base: the system property noor.api, read at each use, else the public AlAdhan host. */
  static String api() { return System.getProperty("noor.api", "https://api.aladhan.com"); }
  private static final double LAT = 30.0131, LON = 31.2089; // Cairo fallback

  static boolean sync(Context c) {
    Prefs p = new Prefs(c);
    double lat = p.hasPlace() ? p.placeLat() : LAT;
    double lon = p.hasPlace() ? p.placeLon() : LON;
    // A stored method of zero or below falls back to 5, and the value goes unchanged into the
    // method query parameter.
    int method = p.method() > 0 ? p.method() : 5;
    String tz = p.tz();
    if (tz == null || tz.isEmpty()) tz = TimeZone.getDefault().getID();

    Calendar now = PrayerCache.now();
    boolean any = false;
    // Iteration 0 is the current month and 1 the next. Cloning leaves now unchanged, and add rolls
    // the year, so December gives January of the following year. MONTH is zero-based, hence the +1
    // below.
    for (int i = 0; i < 2; i++) {
      Calendar c2 = (Calendar) now.clone();
      c2.add(Calendar.MONTH, i);
      JSONObject days = fetchMonth(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH) + 1, lat, lon, method, tz);
      if (days != null && days.length() > 0) {
        PrayerCache.merge(c, days);
        any = true;
      }
    }
    // The sync time is stamped only when at least one month was merged, so a fully failed run
    // leaves the previous stamp.
    if (any) new Prefs(c).setLastSync(System.currentTimeMillis());
    return any;
  }

  private static JSONObject fetchMonth(int y, int m, double lat, double lon, int method, String tz) {
    String u;
    // The zone ID contains a slash, so it must be URL-encoded; if encoding throws, a fixed
    // pre-encoded zone is used.
    try { u = URLEncoder.encode(tz, "UTF-8"); } catch (Exception e) { u = "Africa%2FCairo"; }
    String url = api() + "/v1/calendar/" + y + "/" + m + "?latitude=" + lat + "&longitude=" + lon + "&method=" + method
        + "&school=0&timezonestring=" + u;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
      conn.setRequestProperty("User-Agent", "NoorAndroid/1.0");
      conn.setRequestProperty("Accept", "application/json");
      if (conn.getResponseCode() != 200) return null;
      JSONObject root = new JSONObject(readAll(conn.getInputStream()));
      JSONArray data = root.optJSONArray("data");
      if (data == null) return null;
      JSONObject days = new JSONObject();
      for (int i = 0; i < data.length(); i++) {
        JSONObject d = data.optJSONObject(i);
        if (d == null) continue;
        JSONObject timings = d.optJSONObject("timings");
        JSONObject date = d.optJSONObject("date");
        if (timings == null || date == null) continue;
        JSONObject g = date.optJSONObject("gregorian");
        if (g == null) continue;
        // The API date is DD-MM-YYYY, and reversing the parts gives the cache key, e.g. 05-03-2025
        // becomes 2025-03-05; any other shape skips the day.
        String[] split = g.optString("date", "").split("-");
        if (split.length != 3) continue;
        String ymd = split[2] + "-" + split[1] + "-" + split[0];
        JSONObject out = new JSONObject();
        for (String key : PrayerCache.KEYS) {
          String raw = timings.optString(key, "");
          // A timing such as "04:31 (EET)" is cut at the first space and then to five characters,
          // giving 04:31. Keys missing or shorter than five characters are left out, and a day
          // with no usable key is not added.
          int sp = raw.indexOf(' ');
          if (sp > 0) raw = raw.substring(0, sp);
          if (raw.length() >= 5) out.put(key, raw.substring(0, 5));
        }
        if (out.length() > 0) days.put(ymd, out);
      }
      return days;
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private static String readAll(InputStream in) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
    in.close();
    return new String(bo.toByteArray(), StandardCharsets.UTF_8);
  }
}
