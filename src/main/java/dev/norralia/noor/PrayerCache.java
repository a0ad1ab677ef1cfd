/*
 * Keeps prayer times as JSON in Prefs, shaped as {"days": {ymd: {prayerKey: "HH:mm..."}}}. merge()
 * prunes days before today, adds the freshly fetched days and saves the result. load() takes a
 * read-only snapshot for lookups. time() turns a stored value into "HH:mm", and millis() turns
 * that into epoch millis on a given calendar day. All day keys come from ymd() in the phone's
 * default timezone.
 */
package dev.norralia.noor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** The synced prayer times, stored as JSON in Prefs. Can answer "what time is
 *  Fajr today?" locally so we can arm the next alarm with zero network. */
final class PrayerCache {
  /** The phone's current timezone id. */
  static String tzName() { return TimeZone.getDefault().getID(); }

  /**
   * The lookup keys inside each day object. NAMES holds the matching Arabic labels at the same
   * index.
   */
  static final String[] KEYS = {"Fajr","Dhuhr","Asr","Maghrib","Isha"};
  static final String[] NAMES = {"الفجر","الظهر","العصر","المغرب","العشاء"};
  private final JSONObject days;

  /**
   * A null object becomes an empty cache, so the lookups never see null.
   */
  private PrayerCache(JSONObject days) { this.days = days == null ? new JSONObject() : days; }

  /** The current time in the phone's timezone. */
  static Calendar now() { return Calendar.getInstance(TimeZone.getTimeZone(tzName())); }

  static String ymd(Calendar cal) {
    // Zero-padding makes string order match date order: month 9 becomes "09", which sorts before
    // "10", whereas an unpadded "9" would sort after it.
    return String.format(Locale.US, "%04d-%02d-%02d",
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
  }

  private static JSONObject readDays(String json) {
    try {
      // Blank, malformed or "days"-less JSON yields an empty day set instead of an exception.
      JSONObject root = new JSONObject(json == null || json.trim().isEmpty() ? "{}" : json);
      JSONObject d = root.optJSONObject("days");
      return d == null ? new JSONObject() : d;
    } catch (Exception e) { return new JSONObject(); }
  }

  static PrayerCache load(Context c) {
    return new PrayerCache(readDays(new Prefs(c).cache()));
  }

  /** Merge freshly fetched days (keyed by YYYY-MM-DD) into the existing cache, and DROP
   *  every past day — so the store rolls forward on its own. */
  static void merge(Context c, JSONObject fresh) {
    Prefs p = new Prefs(c);
    JSONObject merged = readDays(p.cache());          // existing days, by ymd key
    String today = ymd(now());
    // Prune: drop anything strictly before today (YYYY-MM-DD sorts lexicographically).
    List<String> past = new ArrayList<>();
    Iterator<String> it = merged.keys();
    // Keys are collected first and removed afterwards, so the key iterator is not changed while it
    // is being walked.
    while (it.hasNext()) { String k = it.next(); if (k.compareTo(today) < 0) past.add(k); }
    for (String k : past) merged.remove(k);
    // Overwrite / add from the fresh fetch.
    if (fresh != null) {
      Iterator<String> nit = fresh.keys();
      while (nit.hasNext()) {
        String k = nit.next();
        // A fetched day replaces the whole stored day object; single prayers are not merged.
        try { merged.put(k, fresh.get(k)); } catch (Exception ignored) {}
      }
    }
    try {
      JSONObject root = new JSONObject();
      root.put("days", merged);
      // Pruning runs before the fresh days are added, so any past days in fresh are saved and only
      // dropped on the next merge.
      p.setCache(root.toString());
    } catch (Exception ignored) {}
  }

  /** "HH:mm" for a specific prayer on a specific ymd key, or null if not cached. */
  String time(String ymd, String key) {
    JSONObject d = days.optJSONObject(ymd);
    if (d == null) return null;
    String v = d.optString(key, "");
    // Only the first five characters are kept, so "05:12 (EET)" becomes "05:12". A missing or
    // shorter value returns null.
    return v.length() >= 5 ? v.substring(0, 5) : null;
  }

  /** Number of distinct days currently cached (for status display). */
  int dayCount() { return days.length(); }

  /** True if the cache has an entry for this ymd key. */
  boolean has(String ymd) { return days.has(ymd); }

  /** Epoch millis for "HH:mm" on a given calendar day. */
  static long millis(Calendar day, String hhmm) {
    try {
      String[] t = hhmm.split(":");
      Calendar c = (Calendar) day.clone();
      // Example: "05:12" gives the same calendar day at 05:12:00.000. A value without a colon or
      // with non-numeric parts returns 0.
      c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
      c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
      c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
      return c.getTimeInMillis();
    } catch (Exception e) { return 0; }
  }
}
