/*
 * Sets up the high-importance prayer channel and posts the notification shown when a prayer time
 * begins. showPrayer builds the body, formatting the time with to12 when one is given, and hands
 * it to post. post checks the notification permission, builds a PendingIntent that opens
 * MainActivity with a "tab" extra, and posts under a fixed id. On API 26 and later the builder
 * names CH_PRAYER, so ensureChannels must have run first or the notification is not shown.
 */
package dev.norralia.noor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

/**
 * Prayer-time notifications: the channel setup and the notification shown when a prayer time
 * begins.
 */
final class Notifications {
  static final String CH_PRAYER = "prayer";

  private Notifications() {}

  static void ensureChannels(Context ctx) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel ch = new NotificationChannel(CH_PRAYER, "مواقيت الصلاة", NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("تنبيه وقت دخول كل صلاة");
    ch.enableVibration(true);
    ch.setShowBadge(true);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    try { nm.createNotificationChannel(ch); } catch (Exception ignored) {}
  }

  /** "15:08" → "3:08 م" */
  static String to12(String hm) {
    // "00:30" gives h12 12 and the before-noon suffix, while "15:08" gives "3:08" with the
    // afternoon suffix. Only the first two minute characters are kept. Input with no colon or a
    // non-numeric hour throws and is returned unchanged.
    try {
      String[] pt = hm.split(":");
      int h = Integer.parseInt(pt[0]);
      String mm = pt[1].length() >= 2 ? pt[1].substring(0, 2) : pt[1];
      int h12 = h % 12; if (h12 == 0) h12 = 12;
      return h12 + ":" + mm + " " + (h < 12 ? "ص" : "م");
    } catch (Exception e) {
      return hm;
    }
  }

  /** Tapping opens the app on the home tab. */
  static void showPrayer(Context ctx, String prayerAr, String time) {
    // Without a time, the body ends with a fixed location text instead of the clock time.
    String body = (time != null && !time.isEmpty())
        ? "حان الآن وقت صلاة " + prayerAr + " · " + to12(time)
        : "حان الآن وقت صلاة " + prayerAr + " — الجيزة، مصر";
    // The fixed id 101 makes each new prayer notification replace the previous one.
    post(ctx, 101, CH_PRAYER, "صلاة " + prayerAr, body, "home");
  }

  private static void post(Context ctx, int id, String channel, String title, String body, String tab) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Runtime permission on 33+.
    if (Build.VERSION.SDK_INT >= 33) {
      // Without the permission the post is skipped silently.
      if (ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    }
    Intent open = new Intent(ctx, MainActivity.class);
    open.setAction(Intent.ACTION_MAIN);
    // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity, which receives the tab extra
    // through onNewIntent instead of a new instance being stacked.
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    open.putExtra("tab", tab);
    // UPDATE_CURRENT refreshes the extras of a reused PendingIntent; IMMUTABLE is required from
    // API 31.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // The request code is derived from the notification id, so each id gets its own PendingIntent.
    PendingIntent pi = PendingIntent.getActivity(ctx, id + 7000, open, flags);

    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, channel);
    else b = new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat_noor)
        .setContentTitle(title)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis())
        .setCategory(Notification.CATEGORY_REMINDER)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setColor(Color.parseColor("#D8B678"));
    if (body != null && !body.isEmpty()) b.setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));
    // Before API 26 there is no channel importance, so priority, sound and vibration are set on
    // the notification itself.
    if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    // Failures from notify are swallowed.
    try { nm.notify(id, b.build()); } catch (Exception ignored) {}
  }
}
