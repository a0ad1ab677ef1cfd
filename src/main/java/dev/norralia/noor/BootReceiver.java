/*
 * Restores notification channels, all alarms and the periodic sync job, and starts an immediate
 * sync, for any broadcast received, since the action is not checked.
 */
package dev.norralia.noor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يعيد جدولة الإنذارات والمزامنة عند استلام البث. */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Context c = context.getApplicationContext();
    Notifications.ensureChannels(c);
    AlarmScheduler.rescheduleAll(c);
    SyncJobService.schedulePeriodic(c);
    SyncJobService.runNow(c);
  }
}
