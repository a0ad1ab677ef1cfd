package dev.norralia.noor;

import android.net.Uri;
import com.sun.net.httpserver.HttpServer;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebResourceRequest;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Shared test data: cached days and WebView requests. */
final class TestData {
  private TestData() {}

  /** Caches the day that lies offset days from today with every prayer at the given time. */
  static String cacheDays(int offset, String hm) throws Exception {
    Calendar day = PrayerCache.now();
    day.add(Calendar.DAY_OF_YEAR, offset);
    JSONObject times = new JSONObject();
    for (String k : PrayerCache.KEYS) times.put(k, hm);
    String ymd = PrayerCache.ymd(day);
    PrayerCache.merge(RuntimeEnvironment.getApplication(), new JSONObject().put(ymd, times));
    return ymd;
  }

  /** Starts MainActivity as the launcher does and returns its page. */
  static ShadowWebView page() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    return Shadows.shadowOf((WebView) Shadows.shadowOf(a).getContentView());
  }

  /** A local server that answers every GET with the given status and the body made for its URI;
   *  noor.api points at it. */
  static HttpServer server(int status, Function<URI, String> body) throws Exception {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/", ex -> {
      byte[] out = body.apply(ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(status, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    s.start();
    System.setProperty("noor.api", "http://127.0.0.1:" + s.getAddress().getPort());
    return s;
  }

  /** The windows added through the application's WindowManager. */
  static List<View> windows() {
    WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
    return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
  }

  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
