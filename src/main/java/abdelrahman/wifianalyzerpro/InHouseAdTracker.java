package abdelrahman.wifianalyzerpro;

import android.content.Context;

/** Impressions and clicks of in-house ads, one analytics event per slot with the promoted package. */
final class InHouseAdTracker {
    static void recordImpression(Context context, String slot, String packageName) {
        AnalyticsTracker.logEventWithParam(context, "inhouse_impression_" + slot, "package", packageName);
    }

    static void recordClick(Context context, String slot, String packageName) {
        AnalyticsTracker.logEventWithParam(context, "inhouse_click_" + slot, "package", packageName);
    }
}
