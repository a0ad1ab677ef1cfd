/*
 * Handles the two alarm actions set by AlarmScheduler. A prayer alarm posts a notification and
 * re-runs prayer scheduling. A dhikr alarm records its time, optionally shows an overlay with the
 * next phrase, and arms the following slot.
 */
package dev.norralia.noor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * مستقبل الإنذارات: يعرض إشعار الصلاة، أو يفتح نافذة الذكر فوق الشاشة،
 * ثم يجدول الإنذار التالي.
 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    Context c = context.getApplicationContext();
    Prefs p = new Prefs(c);
    Notifications.ensureChannels(c);

    if (AlarmScheduler.ACTION_PRAYER.equals(action)) {
      // Returning when prayers are off also skips rescheduling, so the prayer chain ends here.
      if (!p.prayerOn()) return;
      String name = intent.getStringExtra("label");
      if (name == null || name.isEmpty()) name = "الصلاة";
      String time = intent.getStringExtra("time");
      Notifications.showPrayer(c, name, time);
      // أبقِ الصلوات مجدولة لأيام قادمة
      try { AlarmScheduler.schedulePrayers(c); } catch (Exception ignored) {}
    } else if (AlarmScheduler.ACTION_DHIKR.equals(action)) {
      // Returning here likewise stops the self-rescheduling dhikr chain until something schedules
      // it again.
      if (!p.dhikrOn()) return;
      p.setLastAlarm(System.currentTimeMillis());
      if (p.overlayOn()) Overlay.show(c, DhikrData.next());
      // جدوّل الإنذار التالي مباشرة لتتوالى متتالية
      try { AlarmScheduler.scheduleNextDhikr(c); } catch (Exception ignored) {}
    }
  }
}
