/*
 * Static factory around the NotificationChannel constructor; the annotation restricts callers to
 * API 26 (Android O) and later.
 */
package abdelrahman.wifianalyzerpro;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class NotificationChannelHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
