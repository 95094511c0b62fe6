/*
 * Stores the time of the last AI upsell tap in app-private SharedPreferences, reports whether that
 * tap is within a 30-minute window, and clear removes it.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when the AI upsell was last tapped, for a short time window.
 */
public abstract class AiUpsellAttribution {

  private static final String PREFS_NAME = "ai_upsell_attribution";
  private static final String KEY_TAPPED_AT = "last_ai_upsell_tap_ms";
  private static final long RECENT_WINDOW_MS = 30 * 60 * 1000L;

  public static void markTapped(Context context) {
    prefs(context).edit().putLong(KEY_TAPPED_AT, System.currentTimeMillis()).apply();
  }

  public static boolean wasRecentlyTapped(Context context) {
    long tappedAt = prefs(context).getLong(KEY_TAPPED_AT, 0);
    // A stored 0 means no tap was recorded or it was cleared, and it never counts. A tap exactly
    // 1,800,000 ms old still counts because the check uses <=.
    return tappedAt > 0 && System.currentTimeMillis() - tappedAt <= RECENT_WINDOW_MS;
  }

  public static void clear(Context context) {
    prefs(context).edit().remove(KEY_TAPPED_AT).apply();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }
}
