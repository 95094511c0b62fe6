package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The install id (a random UUID made once per install and kept in prefs) and the device id
 * (Settings.Secure.ANDROID_ID). Together they key the saved device names to this install.
 */
public abstract class AppInitializer {

    private static final String PREFS = "app_install";

    /** Makes the install id if there is none yet. */
    public static void initialize(Context context) {
        getInstallId(context);
    }

    public static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("installId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installId", id).apply();
        }
        return id;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
