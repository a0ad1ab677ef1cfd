/*
 * Arms exact wake-up alarms that AlarmReceiver handles. There is one PendingIntent per prayer per
 * day for DAYS_AHEAD days, and a single dhikr alarm that the receiver re-arms each time it fires.
 * Prayer request codes are derived from day offset and key index, which lets cancelAll find every
 * one with FLAG_NO_CREATE. rescheduleAll clears both kinds before arming whatever Prefs enables.
 */
package dev.norralia.noor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * جدولة الإنذارات الدقيقة. الذكر بإنذار واحد يعيد جدولة نفسه (ليس تكرارًا دوريًا)،
 * والصلوات تُجدول مسبقًا لأيام قادمة.
 */
final class AlarmScheduler {
  static final String ACTION_PRAYER = "dev.norralia.noor.PRAYER";
  static final String ACTION_DHIKR = "dev.norralia.noor.DHIKR";
  static final int REQ_DHIKR = 20001;
  private static final int REQ_PRAYER_BASE = 1000;
  private static final int DAYS_AHEAD = 10;

  private AlarmScheduler() {}

  static AlarmManager am(Context c) {
    return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
  }

  /** إعادة جدولة كل شيء حسب الإعداد. */
  static void rescheduleAll(Context c) {
    try {
      Prefs p = new Prefs(c);
      cancelAll(c);
      if (p.prayerOn()) schedulePrayers(c);
      if (p.dhikrOn()) scheduleNextDhikr(c);
    } catch (Exception ignored) {}
  }

  static void cancelAll(Context c) {
    AlarmManager m = am(c);
    if (m == null) return;
    // Covers every request code schedulePrayers can produce. PendingIntent lookup matches on
    // action and target, not extras, so alarms are found whatever label they carry.
    int total = DAYS_AHEAD * PrayerCache.KEYS.length;
    for (int i = 0; i < total; i++) {
      PendingIntent pi = prayerPi(c, REQ_PRAYER_BASE + i, PendingIntent.FLAG_NO_CREATE);
      if (pi != null) { m.cancel(pi); pi.cancel(); }
    }
    PendingIntent busy = dhikrPi(c, PendingIntent.FLAG_NO_CREATE);
    if (busy != null) { m.cancel(busy); busy.cancel(); }
  }

  private static PendingIntent prayerPi(Context c, int req, int flags) {
    Intent it = new Intent(c, AlarmReceiver.class).setAction(ACTION_PRAYER);
    return PendingIntent.getBroadcast(c, req, it, flags | PendingIntent.FLAG_IMMUTABLE);
  }
  private static PendingIntent dhikrPi(Context c, int flags) {
    Intent it = new Intent(c, AlarmReceiver.class).setAction(ACTION_DHIKR);
    return PendingIntent.getBroadcast(c, REQ_DHIKR, it, flags | PendingIntent.FLAG_IMMUTABLE);
  }

  /** جدولة إنذارات الصلوات لأيام قادمة. */
  static void schedulePrayers(Context c) {
    AlarmManager m = am(c);
    if (m == null) return;
    PrayerCache cache = PrayerCache.load(c);
    long now = System.currentTimeMillis();
    Calendar base = PrayerCache.now();
    for (int d = 0; d < DAYS_AHEAD; d++) {
      Calendar day = (Calendar) base.clone();
      day.add(Calendar.DAY_OF_YEAR, d);
      String ymd = PrayerCache.ymd(day);
      for (int i = 0; i < PrayerCache.KEYS.length; i++) {
        // Each day and key gets its own code: with k keys, day 2 key 1 gets 1000 + 2k + 1. Offsets
        // restart from today on each run, and FLAG_UPDATE_CURRENT replaces the extras of any alarm
        // already holding the code. A day the cache lacks cancels the alarm an earlier run left
        // under its code, which that run set for another day.
        int req = REQ_PRAYER_BASE + d * PrayerCache.KEYS.length + i;
        String hm = cache.time(ymd, PrayerCache.KEYS[i]);
        if (hm == null) {
          PendingIntent old = prayerPi(c, req, PendingIntent.FLAG_NO_CREATE);
          if (old != null) { m.cancel(old); old.cancel(); }
          continue;
        }
        long at = PrayerCache.millis(day, hm);
        // Times already past, or within 3 s of now, are skipped so no alarm is set for a moment
        // that has gone.
        if (at <= now + 3000) continue;
        Intent it = new Intent(c, AlarmReceiver.class).setAction(ACTION_PRAYER);
        it.putExtra("label", PrayerCache.NAMES[i]);
        it.putExtra("key", PrayerCache.KEYS[i]);
        it.putExtra("time", hm);
        it.putExtra("at", at);
        PendingIntent pi = PendingIntent.getBroadcast(c, req, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setExact(m, at, pi);
      }
    }
  }

  /** جدولة إنذار الذكر التالي ضمن فتحات محسوبة من بداية الساعة. */
  static void scheduleNextDhikr(Context c) {
    AlarmManager m = am(c);
    if (m == null) return;
    Prefs p = new Prefs(c);
    int sec = p.dhikrSeconds();
    PendingIntent pi = dhikrPi(c, PendingIntent.FLAG_NO_CREATE);
    // A non-positive interval cancels any pending dhikr alarm instead of scheduling one.
    if (sec <= 0) {
      if (pi != null) { m.cancel(pi); pi.cancel(); }
      return;
    }
    long next = nextSlot(System.currentTimeMillis(), sec);
    // Reusing REQ_DHIKR means at most one dhikr alarm is pending, and a new call replaces the old
    // one.
    PendingIntent fire = dhikrPi(c, PendingIntent.FLAG_UPDATE_CURRENT);
    setExact(m, next, fire);
  }

  /** أقرب طابع زمني قادم لفتحة بعدد ثوان محدد من بداية الساعة. */
  static long nextSlot(long nowMillis, int sec) {
    // Zero or less falls back to 30 s. Slots count from the top of the current hour in the default
    // time zone. For sec 45 at 10:02:10, the loop tries 10:00:00, 10:00:45, 10:01:30 and 10:02:15,
    // and returns 10:02:15. A slot equal to now is passed over.
    if (sec <= 0) sec = Prefs.DEFAULT_DHIKR_SECONDS;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(nowMillis);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    long hourStart = cal.getTimeInMillis();
    long step = sec * 1000L;
    long t = hourStart;
    while (t <= nowMillis) t += step;
    return t;
  }

  /** ضبط إنذار دقيق يعمل حتى لو الجهاز في وضع doze. */
  static void setExact(AlarmManager m, long atMillis, PendingIntent pi) {
    if (m == null || pi == null) return;
    boolean canExact = true;
    // Below API 31 exact alarms need no permission check, so canExact stays true.
    if (Build.VERSION.SDK_INT >= 31) canExact = m.canScheduleExactAlarms();
    try {
      if (canExact) {
        // With permission the alarm fires at the exact time, even in doze. Without it, an inexact
        // alarm that is still allowed while idle is set.
        m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
      } else if (canExact) {
        m.setExact(AlarmManager.RTC_WAKEUP, atMillis, pi);
      } else {
        m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
      }
    } catch (SecurityException se) {
      m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
    }
  }
}
