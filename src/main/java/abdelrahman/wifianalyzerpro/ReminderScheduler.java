package abdelrahman.wifianalyzerpro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** The Wi-Fi check-in reminder chain run by WiFiCheckinReminderWorker: its on/off setting, its notification and its next run. */
public abstract class ReminderScheduler {
    static final String PREFS = "wifi_checkin_reminder";
    static final String KEY_ENABLED = "enabled";
    static final String CHANNEL_ID = "wifi_checkin_reminder";
    static final String WORK_NAME = "wifi_checkin_reminder";
    static final int NOTIFICATION_ID = 4714;
    static final long INTERVAL_DAYS = 7;

    /** Off until something turns reminders on. */
    static boolean isReminderEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    static void showReminder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(NotificationChannelHelper.createChannel(CHANNEL_ID,
                        context.getString(R.string.checkin_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("notif_type", "checkin_reminder");
        PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_wifi)
                .setContentTitle(context.getString(R.string.checkin_notif_title))
                .setContentText(context.getString(R.string.checkin_notif_text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // Notification permission not granted.
        }
    }

    /**
     * Queues the next reminder INTERVAL_DAYS from now. Called from the running worker, so it is
     * appended to the unique chain (REPLACE would cancel the run that calls it).
     */
    static void scheduleNext(Context context) {
        OneTimeWorkRequest next = new OneTimeWorkRequest.Builder(WiFiCheckinReminderWorker.class)
                .setInitialDelay(INTERVAL_DAYS, TimeUnit.DAYS).build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, next);
    }
}
