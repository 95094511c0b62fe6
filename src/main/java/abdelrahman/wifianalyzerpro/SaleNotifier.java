/*
 * Posts a countdown notification offering a sale and schedules a WorkManager reminder for the next
 * occurrence of the hour SmartSale chooses. showNotification checks SmartSale's enabled flag, the
 * purchase state and the system notification setting, then takes the remaining offer window, or a
 * default length when none is running but a sale can be offered. It creates the channel, picks
 * title and body by trigger, posts under a fixed id and records the time through
 * SmartSale.markNotified. scheduleNextReminder computes the delay to the next matching hour and
 * replaces any pending reminder under WORK_TAG.
 */
package abdelrahman.wifianalyzerpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public abstract class SaleNotifier {

    public static final String WORK_TAG = "smart_sale_notif_work";

    private static void scheduleReminder(Context context, long delayMillis) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                SaleReminderWorker.class)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build();
        // REPLACE keeps at most one reminder pending under WORK_TAG; a new call cancels the
        // earlier one and its delay starts again.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_TAG, ExistingWorkPolicy.REPLACE, request);
    }

    private static void createChannel(Context context) {
        // Notification channels exist only from API 26; earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is built only when missing, so an existing channel keeps the name,
        // description and importance it was registered with.
        if (nm.getNotificationChannel("smart_sale_offer") == null) {
            NoOpHelper.doNothing();
            NotificationChannel ch = NotificationChannelHelper.createChannel("smart_sale_offer", context.getString(R.string.sale_notif_channel_name), NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(context.getString(R.string.sale_notif_channel_desc));
            nm.createNotificationChannel(ch);
        }
    }

    private static String formatRemaining(Context context, long remainingMillis) {
        // Minutes are truncated: 5,430,000 ms gives 90 minutes, shown as 1h 30m, while 45,000 ms
        // gives 0 minutes and falls through to 45s.
        long minutes = remainingMillis / 60000L;
        long hours = minutes / 60;
        long mins = minutes % 60;
        if (hours > 0)
            return hours + "h " + mins + "m";
        if (mins > 0)
            return mins + "m";
        // At least 1s is shown, so a 300 ms remainder still reads 1s.
        long seconds = Math.max(1, remainingMillis / 1000);
        return seconds + "s";
    }

    public static boolean showNotification(Context context, String trigger) {
        if (!SmartSale.enabled) return false;
        if (SmartSale.isPurchased(context)) return false;

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        if (!nm.areNotificationsEnabled()) return false;

        long remaining = SmartSale.remainingWindowMillis(context);
        // Without a running window a notification is posted only if a sale can be offered, and its
        // countdown then uses defaultReminderMillis instead of a real window.
        if (remaining <= 0 && !SmartSale.canOfferSale(context)) return false;
        if (remaining <= 0) remaining = SmartSale.defaultReminderMillis;

        createChannel(context);

        String timeText = formatRemaining(context, remaining);

        String notifTitle;
        String notifBody;
        // A null or unknown trigger reaches the default case, which uses the fixed default title
        // with a random entry of the default titles array as body and ignores the time text.
        if (trigger == null) trigger = "generic";
        switch (trigger) {
            case "ad":
                notifTitle = context.getString(R.string.sale_notif_ad_title);
                notifBody = context.getString(R.string.sale_notif_ad_text, timeText);
                break;
            case "ai":
                notifTitle = context.getString(R.string.sale_notif_ai_title);
                notifBody = context.getString(R.string.sale_notif_ai_text, timeText);
                break;
            case "gate":
                notifTitle = context.getString(R.string.sale_notif_gate_title);
                notifBody = context.getString(R.string.sale_notif_gate_text, timeText);
                break;
            case "ending":
                notifTitle = context.getString(R.string.sale_notif_ending_title, timeText);
                notifBody = context.getString(R.string.sale_notif_default_text);
                break;
            default: {
                String[] defTitles = context.getResources().getStringArray(R.array.sale_notif_default_titles);
                notifTitle = context.getString(R.string.sale_notif_default_title);
                // The string array must not be empty, since Random.nextInt(0) throws
                // IllegalArgumentException.
                notifBody = defTitles[new Random().nextInt(defTitles.length)];
                break;
            }
        }

        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Falls back to MainActivity when the package has no launcher entry.
        if (launchIntent == null) {
            launchIntent = new Intent(context, MainActivity.class);
        }
        // CLEAR_TOP brings an existing instance of the target activity forward by finishing the
        // activities above it.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("notif_type", "sale");

        // FLAG_IMMUTABLE is required for PendingIntents from API 31; UPDATE_CURRENT refreshes the
        // extras of an existing PendingIntent that has the same request code 4713.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 4713, launchIntent, piFlags);

        // The timestamp is the end of the offer, so with setUsesChronometer the shade shows a
        // timer against it, and on API 24 and later setChronometerCountDown makes it count down to
        // that instant.
        long showWhen = System.currentTimeMillis() + remaining;

        // Priority 1 is high priority.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "smart_sale_offer")
                .setSmallIcon(R.drawable.ic_sale_notif)
                .setContentTitle(notifTitle)
                .setContentText(notifBody)
                .setColor(0xFFFFD800)
                .setShowWhen(true)
                .setWhen(showWhen)
                .setUsesChronometer(true)
                .setAutoCancel(true)
                .setPriority(1)
                .setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setChronometerCountDown(true);
        }

        try {
            // The fixed id 4713 means a new offer notification replaces the previous one instead
            // of stacking.
            nm.notify(4713, builder.build());
            // The time is recorded only after a successful post, which is what
            // SmartSale.canNotify's interval check reads.
            SmartSale.markNotified(context);
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    public static void scheduleNextReminder(Context context) {
        int optimalHour = SmartSale.optimalHour(context);
        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, optimalHour);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // If the hour has passed or is exactly now, the reminder moves to tomorrow: at 14:20 with
        // hour 13 the delay is 22h40m, while at 10:00 it is 3h.
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        long delay = next.getTimeInMillis() - now.getTimeInMillis();
        scheduleReminder(context, delay);
    }

}
