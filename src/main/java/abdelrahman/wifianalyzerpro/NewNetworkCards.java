package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Helpers for the "new network" promo card: eligibility check and
 * analytics events. "placement" defaults to "ai" when not given;
 * "shape" is only logged when present.
 */
public abstract class NewNetworkCards {
    /**
     * Whether the promo card may be shown: new-network detection is not
     * enabled yet and the card has not been dismissed.
     */
    public static boolean isNewNetworkAllowed(Context context) {
        return !NewNetworkDetector.isEnabled(context)
                && !NewNetworkDetector.isCardDismissed(context);
    }

    /**
     * Failures, including a null context, are swallowed so logging never interrupts the caller.
     * With placement and shape both null, the bundle holds only placement "ai".
     */
    private static void logNetworkCardEvent(Context context, String eventName,
                                            String placement, String shape) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("placement", placement != null ? placement : "ai");
            if (shape != null) bundle.putString("shape", shape);
            FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(eventName, bundle);
        } catch (Exception ignored) {
        }
    }

    /**
     * Logs that the promo card was dismissed.
     */
    public static void logCardDismissed(Context context, String placement,
                                        String shape) {
        logNetworkCardEvent(context, "new_network_card_dismissed", placement, shape);
    }

    /**
     * Logs that new-network alerts were enabled.
     */
    public static void logAlertsEnabled(Context context, String placement,
                                        String shape) {
        logNetworkCardEvent(context, "new_network_alerts_enabled", placement, shape);
    }

    /**
     * Logs that the promo card was shown.
     */
    public static void logCardShown(Context context, String placement,
                                    String shape) {
        logNetworkCardEvent(context, "new_network_card_shown", placement, shape);
    }
}
