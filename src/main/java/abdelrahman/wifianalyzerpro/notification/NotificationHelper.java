/*
 * Lazily created singleton that owns notification channel creation and posting. MyApplication
 * creates it in onCreate and calls createChannel before any notification is posted.
 * showNotification builds a launcher intent for the given activity class with its parent back
 * stack, wraps it in a PendingIntent and posts it through compatManager under the caller's id.
 */
package abdelrahman.wifianalyzerpro.notification;

import A.l_2;
import A.o_2;

import abdelrahman.wifianalyzerpro.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

class NotificationHelper {
    /**
     * Not synchronized. The Context passed on the first call is kept for all later callers, and
     * MyApplication passes the Application.
     */
    private static NotificationHelper instance;
    private Context context;
    private NotificationManager notificationManager;
    private o_2 compatManager;

    private NotificationHelper(Context context) {
        this.context = context;
        this.compatManager = o_2.b(context);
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

    public void showNotification(Class aClass, String channelId, String title, String largeText, String remText, int flagsToResidualCopy, boolean isGroupSummary, int id, int requestCode) {
        Intent intent = new Intent(context, aClass);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        intent.putExtra("count", title);
        intent.putExtra("notif_type", "push");
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, requestCode);

        l_2.e_2 mBuilder = new l_2.e_2(context, channelId)
                .v(R.drawable.logo)
                .o(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                .k(title)
                .j(largeText)
                .x(new l_2.c_2().h(remText))
                .t(0)
                .i(resultPendingIntent)
                .f(channelId)
                .s(false).e(false);
        // Posting again with the same id replaces the earlier notification instead of adding a new
        // one.
        compatManager.d(id, mBuilder.b());
    }
}
