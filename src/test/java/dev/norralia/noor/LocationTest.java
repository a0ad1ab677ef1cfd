/*
 * Drives the location fix, walking trail and compass through the bridge the page uses, and reads
 * what reached the page from the WebView shadow's last evaluated script. Locations come from
 * Robolectric's shadow LocationManager, and headings come from a shadow rotation-vector sensor.
 * Each case idles the main looper before reading, because results reach the page through posts to
 * the UI thread. One case builds its own Geo on a wrapped context, so that GPS can refuse while
 * the network provider accepts.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

/** Location fix, walking trail and compass, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ShadowLocationManager lm;
  private ShadowWebView page;
  private Bridge noor;

  /**
   * GPS is switched on for every case, but no location permission is granted here; each test
   * grants what it needs.
   */
  @Before public void setUp() {
    lm = shadowOf(app.getSystemService(LocationManager.class));
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    page = TestData.page();
    noor = (Bridge) page.getJavascriptInterface("Noor");
  }

  @Test public void locateHandsTheFreshFixOrTheDenialToThePage() throws Exception {
    // Before any permission is granted, the reply is a denial. The test runs on the main thread,
    // where runOnUiThread runs at once, so the reply is there without idling.
    noor.locate();
    assertEquals("denied", sent("onFix").getString("error"));
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    noor.locate();
    lm.simulateLocation(fix(30.05, 31.25, 0));
    idle();
    JSONObject f = sent("onFix");
    assertTrue(f.getBoolean("ok"));
    assertEquals(30.05, f.getDouble("lat"), 1e-9);
    assertEquals(31.25, f.getDouble("lon"), 1e-9);
    // A location delivered during the request is tagged fresh, as against the cached tag in the
    // deadline test.
    assertEquals("fresh", f.getString("source"));
  }

  @Test public void trackSendsTaggedPointsUntilStopped() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    noor.track(true);
    lm.simulateLocation(fix(30.05, 31.25, 0));
    idle();
    assertEquals("track", sent("onTrack").getString("source"));
    noor.track(false);
    // Thirty-one seconds of idle give any delayed work time to run. A listener left registered
    // after track(false) would then pass on the second point.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    lm.simulateLocation(fix(30.06, 31.26, 0));
    idle();
    // The page still holds the first point's longitude, so the second point never arrived.
    assertEquals(31.25, sent("onTrack").getDouble("lon"), 1e-9);
  }

  @Test public void trackThatGpsRefusesLeavesNoListenerBehind() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    LocationManager real = app.getSystemService(LocationManager.class);
    // Coarse permission alone: a phone lets the network provider register and refuses GPS.
    LocationManager coarse = new LocationManager(app, new ILocationManager.Default()) {
      // Every call but a GPS registration goes to the shadow-backed manager, so simulated
      // locations still reach listeners registered here.
      @Override public boolean isProviderEnabled(String p) { return real.isProviderEnabled(p); }
      @Override public void requestLocationUpdates(String p, long t, float d, LocationListener l, Looper lp) {
        if (GPS_PROVIDER.equals(p)) throw new SecurityException(p);
        real.requestLocationUpdates(p, t, d, l, lp);
      }
      @Override public void removeUpdates(LocationListener l) { real.removeUpdates(l); }
    };
    Geo geo = new Geo(new ContextWrapper(app) {
      // Returning the wrapper here keeps its location manager in use even if Geo asks for the
      // application context.
      @Override public Context getApplicationContext() { return this; }
      @Override public Object getSystemService(String n) { return LOCATION_SERVICE.equals(n) ? coarse : super.getSystemService(n); }
    });
    List<String> got = new ArrayList<>();
    geo.startTracking(got::add);
    Location l = fix(30.05, 31.25, 0);
    l.setProvider(LocationManager.NETWORK_PROVIDER);
    lm.simulateLocation(l);
    idle();
    // The simulated network fix would have made a second entry if the network listener had stayed
    // registered. A single entry, the denial, shows that it was removed.
    assertEquals(1, got.size());
    assertTrue(got.get(0), got.get(0).contains("denied"));
  }

  @Test public void compassSendsAHeading() {
    Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    SensorManager sm = app.getSystemService(SensorManager.class);
    shadowOf(sm).addSensor(rv);
    noor.compass(true);
    shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(rv).setValues(new float[] {0f, 0f, 0.38f, 0.92f}).build());
    idle();
    String js = page.getLastEvaluatedJavascript();
    assertTrue(js, js.startsWith("onHeading("));
    // "onHeading(" is ten characters long, so the number starts at index 10 and runs to the first
    // comma.
    float alpha = Float.parseFloat(js.substring(10, js.indexOf(',')));
    assertTrue(js, alpha >= 0 && alpha < 360);
  }

  @Test public void fixDeadlineFallsBackToTheCachedFixElseTimeout() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Geo geo = new Geo(app);
    List<String> got = new ArrayList<>();
    // No fix and no cached location exist, so the 1 second deadline ends in a timeout error.
    geo.requestFix(1000, got::add);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("timeout", new JSONObject(got.get(0)).getString("error"));
    // The cached fix is 180 seconds old.
    lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.05, 31.25, 180_000));
    geo.requestFix(1000, got::add);
    // The cached fix is not handed over at once: nothing more arrives until the deadline passes.
    assertEquals(1, got.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("cached", new JSONObject(got.get(1)).getString("source"));
  }

  private static Location fix(double lat, double lon, long ageMs) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(5);
    l.setTime(System.currentTimeMillis() - ageMs);
    // The realtime stamp is always now, so a fix's age shows only in its wall-clock time.
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return l;
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** The JSON that the last call into the page handed to fn. */
  private JSONObject sent(String fn) throws Exception {
    String js = page.getLastEvaluatedJavascript();
    assertTrue(js, js.startsWith(fn + "("));
    // The script looks like fn("..."): the JSON object was quoted as a string. Cutting off "fn("
    // and the closing parenthesis leaves that string literal, nextValue unquotes it, and the
    // result is then parsed as an object.
    return new JSONObject((String) new JSONTokener(js.substring(fn.length() + 1, js.length() - 1)).nextValue());
  }
}
