/*
 * Lazily created singleton that owns notification channel creation and posting. MyApplication
 * creates it in onCreate and calls createChannel before any notification is posted.
 * showNotification builds a launcher intent for the given activity class with its parent back
 * stack, wraps it in a PendingIntent and posts it through compatManager under the caller's id.
 */
package abdelrahman.wifianalyzerpro.notification;

import abdelrahman.wifianalyzerpro.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

class NotificationHelper {
    /**
     * Not synchronized. The Context passed on the first call is kept for all later callers, and
     * MyApplication passes the Application.
     */
    private static NotificationHelper instance;
    private Context context;
    private NotificationManager notificationManager;
    private NotificationManagerCompat compatManager;

    private NotificationHelper(Context context) {
        this.context = context;
        this.compatManager = NotificationManagerCompat.from(context);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    public void createChannel(String channelId, String channelName, String channelDescription) {
        // Notification channels exist only from API 26 on. On older versions this does nothing,
        // and the channel id is still passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void showNotification(Class aClass, String channelId, String title, String contentText, String bigText, int flagsToResidualCopy, boolean isGroupSummary, int id, int requestCode) {
        Intent intent = new Intent(context, aClass);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        intent.putExtra("count", title);
        intent.putExtra("notif_type", "push");
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent)
                .setChannelId(channelId)
                .setOnlyAlertOnce(false).setAutoCancel(false);
        // Posting again with the same id replaces the earlier notification instead of adding a new
        // one.
        compatManager.notify(id, mBuilder.build());
    }
}
