/*
 * Reads and writes one private SharedPreferences file through the application context, so every
 * short-lived Prefs instance shares the same stored values. Each getter returns a stored value or
 * a fixed default, and a few clean or clamp the value as well. Every setter writes with apply(),
 * which updates memory at once and saves to disk in the background. The dhikr interval also
 * carries over an older minutes key into the seconds key.
 */
package dev.norralia.noor;

import android.content.Context;
import android.content.SharedPreferences;

/** Single place for all persisted settings (prayer on, dhikr interval, times-synced,
 *  which exact-alarm we asked about once, the cached prayer-time JSON, …). */
final class Prefs {
  private static final String NAME = "noor";
  /** Default rotating-dhikr frequency when the user hasn't picked one (in SECONDS). */
  static final int DEFAULT_DHIKR_SECONDS = 30;
  private final SharedPreferences sp;

  /**
   * Using the application context means a Prefs never holds on to an Activity.
   */
  Prefs(Context c) { sp = c.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE); }

  boolean prayerOn()        { return sp.getBoolean("prayer_on", true); }
  void setPrayerOn(boolean v) { sp.edit().putBoolean("prayer_on", v).apply(); }

  /** Rotating-dhikr interval, in SECONDS. 0 = off. Reads the seconds key first; if it's
   *  unset, the legacy minutes key is converted to seconds so the user's previous
   *  cadence carries over. */
  int dhikrSeconds() {
    // When the seconds key exists it always wins. A stored negative value reads as 0, which means
    // off.
    if (sp.contains("dhikr_every_s")) return Math.max(0, sp.getInt("dhikr_every_s", DEFAULT_DHIKR_SECONDS));
    int legacyMin = Math.max(0, sp.getInt("dhikr_every", 0));
    // Example: a legacy value of 5 minutes reads as 300 seconds. With neither key stored the
    // result is 0, so dhikr is off.
    return legacyMin * 60;
  }
  void setDhikrSeconds(int v) {
    // The legacy key is removed in the same edit, so later reads use only the seconds key.
    sp.edit().putInt("dhikr_every_s", Math.max(0, v)).remove("dhikr_every").apply();
  }
  boolean dhikrOn()         { return dhikrSeconds() > 0; }
  /**
   * Defaults to true when the key has never been written.
   */
  boolean overlayOn()       { return sp.getBoolean("overlay_on", true); }

  boolean exactAsked()      { return sp.getBoolean("exact_asked", false); }
  void setExactAsked(boolean v) { sp.edit().putBoolean("exact_asked", v).apply(); }

  /** Whether we've surfaced the one-time "allow unrestricted battery" prompt. */
  boolean batteryAsked()    { return sp.getBoolean("battery_asked", false); }
  void setBatteryAsked(boolean v) { sp.edit().putBoolean("battery_asked", v).apply(); }

  long lastAlarm()          { return sp.getLong("last_alarm", 0); }
  void setLastAlarm(long v) { sp.edit().putLong("last_alarm", v).apply(); }

  /** The last overlay geometry report written by Overlay, so we can see where the card
   *  actually put itself on this phone. */
  String geom()             { return sp.getString("last_geom", ""); }
  /**
   * A null report is stored as an empty string.
   */
  void setGeom(String v)    { sp.edit().putString("last_geom", v == null ? "" : v).apply(); }

  /** Last time a dhikr card showed. */
  long lastDhikr()          { return sp.getLong("last_dhikr", 0); }
  void setLastDhikr(long v) { sp.edit().putLong("last_dhikr", v).apply(); }

  boolean overlayAsked()    { return sp.getBoolean("overlay_asked", false); }
  void setOverlayAsked(boolean v) { sp.edit().putBoolean("overlay_asked", v).apply(); }

  /** Master switch for the dhikr overlay cards (on by default). */
  void setOverlayOn(boolean v) { sp.edit().putBoolean("overlay_on", v).apply(); }

  /** Chosen ذِكْر font — "amiri" | "kufi" | "plex" | "naskh". */
  String font()               { String f = sp.getString("font", "kufi"); return (f == null || f.isEmpty()) ? "kufi" : f; }
  /**
   * Null or empty reads and writes both become "kufi".
   */
  void setFont(String v)      { sp.edit().putString("font", (v == null || v.isEmpty()) ? "kufi" : v).apply(); }

  /** Chosen palette — "night" | "cream" | "emerald" | "navy" | "neon" | "rose". */
  String theme()            { return sp.getString("theme", ""); }
  /**
   * A missing or null theme is stored and read as an empty string, which Theme.normalize maps to
   * its first id.
   */
  void setTheme(String v)   { sp.edit().putString("theme", v == null ? "" : v).apply(); }

  String cache()            { return sp.getString("cache", ""); }
  void setCache(String v)   { sp.edit().putString("cache", v).apply(); }

  long lastSync()           { return sp.getLong("last_sync", 0); }
  void setLastSync(long v)  { sp.edit().putLong("last_sync", v).apply(); }

  // ---- Selected place ----
  double placeLat()         { return sp.getFloat("place_lat", 0f); }
  double placeLon()         { return sp.getFloat("place_lon", 0f); }
  String placeLabel()       { return sp.getString("place_label", ""); }
  String placeCountry()     { return sp.getString("place_country", ""); }
  /**
   * A stored position of exactly 0,0 counts as no place.
   */
  boolean hasPlace()        { return placeLat() != 0 || placeLon() != 0; }
  void setPlace(double lat, double lon, String label, String country) {
    sp.edit().putFloat("place_lat", (float) lat).putFloat("place_lon", (float) lon)
        .putString("place_label", label == null ? "" : label)
        .putString("place_country", country == null ? "" : country).apply();
  }
  // Calculation settings
  int method()              { return sp.getInt("method", 5); }
  /**
   * A non-positive method is stored as 5, which is also the default when nothing is stored.
   */
  void setMethod(int v)     { sp.edit().putInt("method", v <= 0 ? 5 : v).apply(); }
  String tz()               { return sp.getString("tz", ""); }   // IANA, e.g. "Africa/Cairo"
  void setTz(String v)      { sp.edit().putString("tz", v == null ? "" : v).apply(); }
}
