package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Logs how the paywall was opened: its "pro_source" extra, "other" when there is none. */
final class IntentAttribution {
    private IntentAttribution() {}

    static void record(Activity activity, Intent intent) {
        try {
            String source = intent != null ? intent.getStringExtra("pro_source") : null;
            Bundle b = new Bundle();
            b.putString("source", source != null && !source.isEmpty() ? source : "other");
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("pro_open", b);
        } catch (Exception ignored) {
        }
    }
}
