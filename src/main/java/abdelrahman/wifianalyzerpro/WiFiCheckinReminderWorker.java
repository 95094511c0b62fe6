/*
 * Reminder job that shows the Wi-Fi check-in reminder and schedules the next one, but only while
 * ReminderScheduler reports reminders enabled.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class WiFiCheckinReminderWorker extends Worker {

    public WiFiCheckinReminderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // When reminders are off no next run is scheduled, so the chain stops. The job still
        // reports success so WorkManager does not retry it.
        if (ReminderScheduler.isReminderEnabled(context)) {
            ReminderScheduler.showReminder(context);
            ReminderScheduler.scheduleNext(context);
        }
        return Result.success();
    }
}
