/*
 * Runs the page's AlAdhan requests through the WebView client that TestData.page() returns, with
 * the API base aimed at a dead local port. The offline case checks that a cached day is rebuilt in
 * the AlAdhan response shape. The online case stands up a stub server and checks that its body
 * passes through unchanged.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's AlAdhan requests, answered through MainActivity's interceptor. */
@RunWith(RobolectricTestRunner.class)
public class AladhanCacheTest {
  private WebViewClient client;

  @Before public void start() throws Exception {
    int closed;
    // The socket takes a free port and then closes it, so nothing listens there and requests to
    // the API fail as if the phone were offline.
    try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
    System.setProperty("noor.api", "http://127.0.0.1:" + closed);
    client = TestData.page().getWebViewClient();
  }

  /**
   * The property would otherwise leak into the next test class run in the same JVM.
   */
  @After public void stop() { System.clearProperty("noor.api"); }

  @Test public void offlineAnswersFromTheCacheInAladhanShape() throws Exception {
    // cacheDays hands back the cached day as year-month-day, and the API path wants
    // day-month-year, so the three parts are swapped end for end.
    String[] ymd = TestData.cacheDays(0, "05:12").split("-");
    String dmy = ymd[2] + "-" + ymd[1] + "-" + ymd[0];
    WebResourceResponse r = get("/v1/timings/" + dmy + "?latitude=30&longitude=31&method=5");
    // The page loads from a file URL, so a cached answer needs this header for the page to read it
    // across origins.
    assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
    JSONObject data = new JSONObject(read(r.getData())).getJSONObject("data");
    // Every prayer of the cached day was given 05:12, so Isha reads it back.
    assertEquals("05:12", data.getJSONObject("timings").getString("Isha"));
    assertEquals(dmy, data.getJSONObject("date").getJSONObject("gregorian").getString("date"));
    // A day the cache lacks yields null, which lets the WebView make the request itself.
    assertNull(get("/v1/timings/01-01-2001"));
  }

  @Test public void onlineReturnsTheServersBodyUnchanged() throws Exception {
    String body = "{\"code\":200,\"status\":\"OK\",\"data\":{\"timings\":{\"Fajr\":\"05:01 (EET)\"}}}";
    HttpServer server = TestData.server(200, u -> body);
    try {
      assertEquals(body, read(get("/v1/timings/16-12-2026").getData()));
    } finally {
      server.stop(0);
    }
  }

  private WebResourceResponse get(String path) {
    return client.shouldInterceptRequest(null, TestData.request(Aladhan.api() + path));
  }

  static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString(StandardCharsets.UTF_8);
  }
}
