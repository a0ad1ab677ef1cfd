/*
 * Supplies one-shot location fixes, walking-trail updates and a compass heading, all delivered
 * through callbacks, with fixes encoded as JSON strings. requestFix answers from a recent cached
 * fix when it can; otherwise it arms a listener on the network and GPS providers and posts a
 * deadline on the main looper. startTracking keeps its own throttled listener. Both paths feed
 * remember, which updates the declination field that the heading listener reads. Each start method
 * has a matching stop method that releases its listener, and all callbacks run on the main looper.
 */
package dev.norralia.noor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Native location + compass.
 *
 * Location fixes are reported as JSON strings. A one-shot fix answers from a recent cached fix when
 * there is one, else arms live GPS/Network updates with a deadline that falls back to the cache,
 * then a typed error. Tracking delivers periodic GPS/Network updates.
 *
 * The compass heading comes from the rotation-vector sensor, corrected from magnetic to true north
 * with the declination at the last known fix, and smoothed.
 */
class Geo {
  interface HeadCb { void onHeading(float alpha, float accuracy); }
  interface FixCb  { void onFix(String json); }

  // Smoothing factor for the compass heading.
  private static final float LOW = 0.22f;

  /**
   * Holds the application context, so this object never keeps an Activity alive.
   */
  private final Context ctx;
  /**
   * Runs the fix deadline on the same looper as the location callbacks, so the listener and the
   * timeout never race on the shared done flag.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private SensorManager sm;
  private SensorEventListener headListener;
  /**
   * NaN means no heading sample yet, so the next sample is taken as is; stopHeading resets it.
   */
  private float smooth = Float.NaN;
  /**
   * Stays null until the first fix, and until then the declination is 0.
   */
  private GeomagneticField geoField;
  /**
   * Time of the last heading callback, used for the 80 ms throttle.
   */
  private long lastPushMs;

  private LocationManager lm;
  private LocationListener locListener, trackListener;
  /**
   * The pending deadline of requestFix; stopFix cancels it.
   */
  private Runnable timeoutRun;
  private Location lastFix;

  Geo(Context c) { this.ctx = c.getApplicationContext(); }

  static boolean hasPermission(Context c) {
    // Either fine or coarse permission is enough.
    return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private LocationManager lm() {
    // Fetched lazily and may stay null, so every caller checks for null.
    if (lm == null) lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    return lm;
  }

  /** At least one location provider is switched on. */
  boolean providersEnabled() {
    LocationManager m = lm();
    if (m == null) return false;
    // A provider query that throws counts as disabled.
    try { return m.isProviderEnabled(LocationManager.GPS_PROVIDER) || m.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
    catch (Exception e) { return false; }
  }

  /**
   * Produces {"ok":false,"error":code}, adding "message" only when it is non-null; put failures
   * are swallowed.
   */
  static String error(String code, String message) {
    JSONObject o = new JSONObject();
    try { o.put("ok", false); o.put("error", code); if (message != null) o.put("message", message); } catch (Exception ignored) {}
    return o.toString();
  }

  private static String json(Location l, String source) {
    JSONObject o = new JSONObject();
    try {
      o.put("ok", true);
      o.put("lat", l.getLatitude());
      o.put("lon", l.getLongitude());
      // -1.0 marks a fix that has no accuracy.
      o.put("acc", l.hasAccuracy() ? l.getAccuracy() : -1.0);
      o.put("ts", l.getTime());
      // Clamped at 0 for a fix whose time is ahead of the device clock.
      o.put("age", Math.max(0, System.currentTimeMillis() - l.getTime()));
      o.put("source", source);
      if ("track".equals(source)) o.put("mode", "track"); // walking trail point
    } catch (Exception ignored) {}
    return o.toString();
  }

  private void remember(Location l) {
    if (l == null) return;
    lastFix = l;
    // Declination is computed at the fix's coordinates and altitude for the current time; a
    // failure keeps the previous field.
    try { geoField = new GeomagneticField((float) l.getLatitude(), (float) l.getLongitude(), (float) l.getAltitude(), System.currentTimeMillis()); } catch (Exception ignored) {}
  }

  /** Newest last-known fix from any provider — instant, no GPS spin-up, no waiting. */
  Location lastKnown() {
    LocationManager m = lm();
    if (m == null || !hasPermission(ctx)) return null;
    Location best = null;
    // The newest fix wins by getTime, whatever its provider. With a GPS fix 10 min old and a
    // network fix 1 min old, the network fix is returned. Disabled or throwing providers are
    // skipped.
    for (String p : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
      try {
        if (!m.isProviderEnabled(p)) continue;
        Location l = m.getLastKnownLocation(p);
        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
      } catch (Exception ignored) {}
    }
    // Side effect: a cache read also refreshes the compass declination.
    if (best != null) remember(best);
    return best;
  }

  /** The cached fix as JSON, or null if none. */
  String lastKnownJson() {
    Location l = lastKnown();
    return l == null ? null : json(l, "cached");
  }

  /** Drop the live fix subscription and cancel its deadline. */
  void stopFix() {
    // Does nothing when nothing is armed. It is called before arming, from the listener and from
    // the deadline.
    LocationManager m = lm();
    if (m != null && locListener != null) { try { m.removeUpdates(locListener); } catch (Exception ignored) {} }
    locListener = null;
    if (timeoutRun != null) { main.removeCallbacks(timeoutRun); timeoutRun = null; }
  }

  /** One fix, fast. Cache under 2 min → instant; else a live Network/GPS fix with a deadline that
   *  falls back to the cache; nothing in time → typed error. */
  void requestFix(long timeoutMs, FixCb cb) {
    LocationManager m = lm();
    if (m == null) { cb.onFix(error("no-location-service", null)); return; }
    if (!hasPermission(ctx)) { cb.onFix(error("denied", null)); return; }

    Location cached = lastKnown();
    // 120_000 ms is 2 minutes. A fix 90 s old is returned at once with no listener armed; one 3
    // min old falls through and serves only as a fallback.
    if (cached != null && (System.currentTimeMillis() - cached.getTime()) < 120_000) {
      cb.onFix(json(cached, "cached")); return; // instant, no GPS spin-up
    }
    boolean gps = false, net = false;
    try { gps = m.isProviderEnabled(LocationManager.GPS_PROVIDER); net = m.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
    catch (Exception ignored) {}
    // With both providers off, a stale cached fix of any age is better than an error.
    if (!gps && !net) {
      if (cached != null) cb.onFix(json(cached, "cached"));
      else cb.onFix(error("no-provider", null));            // location is OFF — we can't get a fix
      return;
    }
    // Only one request and deadline exist at a time, and a request still pending is dropped
    // without its callback being answered.
    stopFix();
    // The listener and the deadline share this flag, so the callback fires exactly once, whichever
    // comes first. It is an array because anonymous classes need an effectively final reference.
    final boolean[] done = { false };
    locListener = new LocationListener() {
      @Override public void onLocationChanged(Location l) {
        if (done[0] || l == null) return;
        done[0] = true;
        remember(l); stopFix(); cb.onFix(json(l, "fresh"));
      }
      @Override public void onStatusChanged(String p, int s, Bundle e) {}
      @Override public void onProviderEnabled(String p) {}
      @Override public void onProviderDisabled(String p) {}
    };
    try {
      // A zero minimum time and distance let the first fix from either provider answer.
      if (net) m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locListener, Looper.getMainLooper());
      if (gps) m.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locListener, Looper.getMainLooper());
    } catch (Exception se) { stopFix(); cb.onFix(error("denied", null)); return; }

    timeoutRun = new Runnable() { @Override public void run() {
      if (done[0]) return;
      done[0] = true;
      stopFix();
      // Re-queries the cache after the wait, since a provider may have stored a newer fix
      // meanwhile; any age is accepted here.
      Location fallback = lastKnown();
      cb.onFix(fallback != null ? json(fallback, "cached") : error("timeout", null));
    } };
    main.postDelayed(timeoutRun, timeoutMs);
  }

  /** Walking-trail tracking: Network/GPS updates at most every 30 s and every 100 m. */
  void startTracking(FixCb cb) {
    // Already tracking, so this call and its callback are ignored.
    if (trackListener != null) return;
    LocationManager m = lm();
    if (m == null) { cb.onFix(error("no-location-service", null)); return; }
    if (!hasPermission(ctx)) { cb.onFix(error("denied", null)); return; }
    boolean gps = false, net = false;
    try { gps = m.isProviderEnabled(LocationManager.GPS_PROVIDER); net = m.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
    catch (Exception ignored) {}
    if (!gps && !net) { cb.onFix(error("no-provider", null)); return; }
    trackListener = new LocationListener() {
      @Override public void onLocationChanged(Location l) {
        if (l == null) return;
        remember(l);
        cb.onFix(json(l, "track"));
      }
      @Override public void onStatusChanged(String p, int s, Bundle e) {}
      @Override public void onProviderEnabled(String p) {}
      @Override public void onProviderDisabled(String p) {}
    };
    try {
      // 30 000 ms and 100 m are the minimum time and distance between updates.
      if (net) m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30_000L, 100f, trackListener, Looper.getMainLooper());
      if (gps) m.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000L, 100f, trackListener, Looper.getMainLooper());
    } catch (Exception se) { stopTracking(); cb.onFix(error("denied", null)); return; }
    // Seed the trail with the freshest cached point.
    Location seed = lastKnown();
    // The seed is reported synchronously, tagged "track" whatever its age, before any live update
    // can arrive.
    if (seed != null) cb.onFix(json(seed, "track"));
  }

  void stopTracking() {
    LocationManager m = lm();
    if (m != null && trackListener != null) { try { m.removeUpdates(trackListener); } catch (Exception ignored) {} }
    // Clearing the listener lets startTracking run again.
    trackListener = null;
  }

  /** Great-circle distance in km (haversine). */
  static double km(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
             + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
             * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // Worked example: one degree of latitude along a meridian gives dLat 0.01745, a ≈ 7.6e-5 and
    // atan2 ≈ 0.008727, so 0.008727 × 12742 ≈ 111.2 km.
    return 12742.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)); // Earth diameter, 2 × 6371 km
  }

  // ---------------- compass / heading ----------------

  void stopHeading() {
    if (sm != null && headListener != null) { try { sm.unregisterListener(headListener); } catch (Exception ignored) {} }
    headListener = null;
    // The next start begins from a raw reading instead of blending with an old heading.
    smooth = Float.NaN;
  }

  void startHeading(HeadCb cb) {
    // Returns silently, with no callback, when already started or when the sensor service or
    // rotation-vector sensor is missing.
    if (headListener != null) return;
    if (sm == null) sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    if (sm == null) return;
    Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (rv == null) return;

    headListener = new SensorEventListener() {
      // Buffers are reused on every event to avoid allocating per sample.
      private final float[] rotM = new float[9], ori = new float[3];
      @Override public void onSensorChanged(SensorEvent e) {
        if (e.values == null || e.values.length < 3) return;
        float magnetic;
        try {
          SensorManager.getRotationMatrixFromVector(rotM, e.values);
          SensorManager.getOrientation(rotM, ori);
          // ori[0] is the azimuth in radians in [-π, π], so this gives -180 to 180 degrees.
          magnetic = (float) Math.toDegrees(ori[0]);
        } catch (Exception err) { return; }
        // Normalises to [0, 360), so -90 becomes 270.
        magnetic = (magnetic + 360f) % 360f;
        // magnetic → TRUE north: add the field's east declination (heading* ≈ heading + declination)
        float decl = (geoField == null) ? 0f : geoField.getDeclination();
        // Magnetic 358 plus a declination of 4 gives 362, which wraps to 2.
        float alpha = ((magnetic + decl) + 360f) % 360f;

        if (Float.isNaN(smooth)) smooth = alpha;
        else {
          // d is the shortest signed turn in [-180, 180). With smooth 350 and alpha 10, (10 - 350
          // + 540) % 360 = 200, minus 180 gives 20, so smooth becomes 354.4 rather than swinging
          // back through 180.
          float d = ((alpha - smooth + 540f) % 360f) - 180f;
          smooth = ((smooth + d * LOW) + 360f) % 360f;
        }
        float acc = 5f;
        // values[4], when present, is the heading accuracy in radians; otherwise 5 degrees is
        // reported.
        if (e.values.length >= 5) { try { acc = (float) Math.toDegrees(e.values[4]); } catch (Exception ignored) {} }
        long now = System.currentTimeMillis();
        // The throttle runs after smoothing, so dropped samples still advance the filter; 80 ms
        // allows at most 12.5 callbacks per second.
        if (now - lastPushMs < 80) return;   // ~12 Hz is plenty
        lastPushMs = now;
        cb.onHeading(smooth, acc);
      }
      @Override public void onAccuracyChanged(Sensor s, int a) {}
    };
    try { sm.registerListener(headListener, rv, SensorManager.SENSOR_DELAY_GAME); }
    catch (Exception e) { headListener = null; }
  }
}
