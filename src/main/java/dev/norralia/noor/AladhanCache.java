/*
 * Answers a request to the AlAdhan API on behalf of a WebView. It first repeats the request over
 * the network and returns the body unchanged. Only when that yields nothing does it build a
 * minimal AlAdhan-shaped reply from PrayerCache for the date at the end of the URL path. Both
 * paths go through json, so the caller receives either a 200 JSON response or null.
 */
package dev.norralia.noor;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * يعيد ردّ طلبات api.aladhan.com للواجهة: من الشبكة إن أمكن، وإلا من الكاش.
 */
final class AladhanCache {
  private AladhanCache() {}

  static WebResourceResponse serve(Context c, Uri uri) {
    if (uri == null) return null;
    // أولًا حاول الشبكة (لو فيه نت يأتي الردّ حقيقي)
    try {
      String data = httpGet(uri.toString());
      // An empty body counts as failure and falls through to the cache.
      if (data != null && !data.isEmpty()) return json(data);
    } catch (Exception ignore) {}
    // وإلا: رُدّ من الكاش بما يطابق شكل AlAdhan
    try {
      String path = uri.getPath() == null ? "" : uri.getPath();
      String[] parts = path.split("/");
      // The last path segment must be a DD-MM-YYYY date, e.g. 05-03-2025 looks up 2025-03-05. A
      // path of just "/" splits to an empty array and throws here, which the catch below turns
      // into null.
      String last = parts[parts.length - 1];
      String[] d = last.split("-");
      if (d.length != 3) return null;
      String ymd = d[2] + "-" + d[1] + "-" + d[0];
      PrayerCache cache = PrayerCache.load(c);
      JSONObject tim = new JSONObject();
      boolean any = false;
      for (String k : PrayerCache.KEYS) {
        String t = cache.time(ymd, k);
        if (t != null) { tim.put(k, t); any = true; }
      }
      // null is returned when the cache holds no time for any key on that day.
      if (!any) return null;
      JSONObject g = new JSONObject();
      g.put("date", last);
      JSONObject dateObj = new JSONObject();
      dateObj.put("gregorian", g);
      JSONObject dataObj = new JSONObject();
      dataObj.put("timings", tim);
      dataObj.put("date", dateObj);
      // Only code, status, data.timings and data.date.gregorian.date are filled, in the same
      // nesting as the live API reply.
      JSONObject resp = new JSONObject();
      resp.put("code", 200);
      resp.put("status", "OK");
      resp.put("data", dataObj);
      return json(resp.toString());
    } catch (Exception e) {
      return null;
    }
  }

  private static WebResourceResponse json(String body) {
    Map<String, String> h = new HashMap<>();
    // The wildcard origin lets page scripts read the reply from any origin, and no-store asks that
    // it not be cached.
    h.put("Access-Control-Allow-Origin", "*");
    h.put("Cache-Control", "no-store");
    return new WebResourceResponse(
        "application/json", "utf-8", 200, "OK", h,
        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
  }

  private static String httpGet(String url) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      // Connect and read timeouts of 8 s each mean a dead network can delay the cached fallback by
      // up to about 16 s.
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestProperty("User-Agent", "NoorAndroid/1.0");
      conn.setRequestProperty("Accept", "application/json");
      if (conn.getResponseCode() != 200) return null;
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      in.close();
      return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
