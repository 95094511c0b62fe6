/*
 * Sends the app's analytics events and user properties to Firebase Analytics through static
 * methods on an abstract class. Each public method builds a Bundle from its arguments, often
 * putting a fixed default such as "(unset)", "other", "auto" or "fragment" in place of a null
 * string, then hands it with a fixed event name to the instance returned by getAnalytics. No state
 * is kept between calls, and the calls can come in any order. Every public method wraps its work
 * in a try that swallows any Exception, so a failure in analytics never reaches the caller. Most
 * methods also return early on a null context.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * AnalyticsTracker
 * <p>
 * Wrapper that sends app events and user properties to Firebase Analytics.
 * <p>
 * Keep this as the single place to log analytics across the app.
 */
public abstract class AnalyticsTracker {

    /**
     * Looks up the Firebase instance through the application context rather than the context the
     * caller passed, so an Activity is not the context handed to Firebase. A null context throws
     * NullPointerException here, inside each caller's try block.
     */
    private static FirebaseAnalytics getAnalytics(Context context) {
        return FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    // Map basic params to Firebase-friendly names (value, currency) when provided.
    public static void logPurchase(Context context, String label, double priceAmountMicros, String currency, String orderId) {
        // A null context returns before any Bundle is built, so nothing is logged.
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            // value and currency are written only together. With a price of 0 or below, or a null
            // currency, neither key is set, so (0, "USD") logs a purchase carrying only
            // transaction_id and sku.
            if (priceAmountMicros > 0 && currency != null) {
                // The double is stored under value exactly as received, with no scaling.
                params.putDouble("value", priceAmountMicros);
                params.putString("currency", currency);
            }
            // Null orderId or label simply leaves that key out of the event.
            if (orderId != null) params.putString("transaction_id", orderId);
            if (label != null) params.putString("sku", label);
            getAnalytics(context).logEvent(FirebaseAnalytics.Event.PURCHASE, params);
        } catch (Exception ignored) {
        }
    }
    // Log when a user starts the purchase/subscribe flow
    public static void logBillingFlowStarted(Context context, String productId) {
        // There is no context check here: a null context makes getAnalytics throw, the catch
        // swallows it, and no event is sent.
        try {
            Bundle params = new Bundle();
            // A null productId is sent as "(unset)", so every billing_flow_started event carries
            // an sku.
            params.putString("sku", productId == null ? "(unset)" : productId);
            getAnalytics(context).logEvent("billing_flow_started", params);
        } catch (Exception ignored) {
        }
    }

    // Lightweight event with a single string parameter
    public static void logEventWithParam(Context context, String eventName, String paramKey, String paramValue) {
        // A null event name cannot be logged, so the call returns. A null paramKey is allowed and
        // handled below.
        if (context == null || eventName == null) return;
        try {
            Bundle params = new Bundle();
            // With a null paramKey the event goes out with an empty Bundle. A null paramValue is
            // stored as a null string under its key.
            if (paramKey != null) params.putString(paramKey, paramValue);
            getAnalytics(context).logEvent(eventName, params);
        } catch (Exception ignored) {
        }
    }

    public static void setPermExpArm(Context context, boolean limitedFirst) {
        if (context == null) {
            return;
        }
        try {
            // Sets a user property rather than logging an event, mapping true to "limited_first"
            // and false to "ask_twice".
            getAnalytics(context).setUserProperty("perm_exp_arm", limitedFirst ? "limited_first" : "ask_twice");
        } catch (Exception ignored) {
        }
    }

    public static void logPermExpAssigned(Context context, boolean limitedFirst, int mode, int bucket) {
        if (context == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            // Uses the same two arm labels as setPermExpArm, so this event and the user property
            // agree for the same boolean.
            params.putString("arm", limitedFirst ? "limited_first" : "ask_twice");
            // mode and bucket are ints widened to long for the Bundle.
            params.putLong("mode", mode);
            params.putLong("bucket", bucket);
            getAnalytics(context).logEvent("perm_exp_assigned", params);
        } catch (Exception ignored) {
        }
    }

    public static void logLaunchBandAuto(Context context, String reason, int fromBand, int toBand) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            // reason is put as given, including null.
            params.putString("reason", reason);
            params.putLong("from_band", fromBand);
            params.putLong("to_band", toBand);
            getAnalytics(context).logEvent("launch_band_auto", params);
        } catch (Exception ignored) {
        }
    }

    public static void logDeviceRenamed(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Renames are counted by the event alone, with an empty Bundle.
            getAnalytics(context).logEvent("device_renamed", new Bundle());
        } catch (Exception ignored) {
        }
    }

    public static void logRenameGateHit(Context context) {
        if (context == null) {
            return;
        }
        try {
            getAnalytics(context).logEvent("rename_gate_hit", new Bundle());
        } catch (Exception ignored) {
        }
    }

    public static void logAiWhoisRec(Context context, String action) {
        if (context == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            // action is stored as given, without a default for null.
            params.putString("action", action);
            getAnalytics(context).logEvent("ai_whois_rec", params);
        } catch (Exception ignored) {
        }
    }

    public static void setAbAiUpsell(Context context, int variant) {
        if (context == null) {
            return;
        }
        try {
            // Maps variant 1 to "inline" and 2 to "sticky". Any other value, e.g. 0, 3 or -1,
            // becomes "off".
            getAnalytics(context).setUserProperty("ab_ai_upsell", variant == 1 ? "inline" : (variant == 2 ? "sticky" : "off"));
        } catch (Exception ignored) {
        }
    }

    public static void logAiUpsellClick(Context context, String surface) {
        if (context == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            // The surface is stored under "placement", the same key used by the shown and
            // dismissed events below.
            params.putString("placement", surface);
            getAnalytics(context).logEvent("ai_upsell_click", params);
        } catch (Exception ignored) {
        }
    }

    public static void logAiUpsellShown(Context context, String surface) {
        if (context == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            params.putString("placement", surface);
            getAnalytics(context).logEvent("ai_upsell_shown", params);
        } catch (Exception ignored) {
        }
    }

    public static void logAiUpsellDismissed(Context context, String surface) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            params.putString("placement", surface);
            getAnalytics(context).logEvent("ai_upsell_dismissed", params);
        } catch (Exception ignored) {
        }
    }

    // Telemetry events for AI call lifecycle
    public static void logAiCall(Context context, String kind, long totalMs, int attempts, int promptChars, int responseChars, String model, int cacheHit, int fallbackAttempts) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            // kind and model fall back to "(unset)". The int arguments are widened to long.
            params.putString("kind", kind == null ? "(unset)" : kind);
            params.putLong("latency_ms", totalMs);
            // Keys differ from argument names: attempts is logged under "ok", cacheHit under
            // "cached" and fallbackAttempts under "attempts".
            params.putLong("ok", attempts);
            params.putLong("prompt_chars", promptChars);
            params.putLong("resp_chars", responseChars);
            params.putString("model", model == null ? "(unset)" : model);
            params.putLong("cached", cacheHit);
            params.putLong("attempts", fallbackAttempts);
            getAnalytics(context).logEvent("ai_call", params);
        } catch (Exception ignored) {
        }
    }

    public static void logAiError(Context context, String kind, String reason, int httpCode, long totalMs) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            params.putString("kind", kind == null ? "(unset)" : kind);
            // A null reason is logged as "other". httpCode and totalMs pass through unchanged.
            params.putString("reason", reason == null ? "other" : reason);
            params.putLong("http_code", httpCode);
            params.putLong("latency_ms", totalMs);
            getAnalytics(context).logEvent("ai_error", params);
        } catch (Exception ignored) {
        }
    }

    public static void logWhoisNaming(Context context,
                                      String kind,
                                      boolean premium,
                                      String aiGate,
                                      int[] summary) {
        // summary must hold at least seven counts. A null array or one of length 6 returns without
        // logging, and entries past index 6 are ignored.
        if (context == null || summary == null || summary.length < 7) {
            return;
        }
        try {
            Bundle params = new Bundle();
            // Null kind becomes "fragment" and a null aiGate becomes "auto". logWhoisSignal uses
            // the same "fragment" default and logWhoisScanRun the same "auto" default.
            params.putString("path", kind == null ? "fragment" : kind);
            params.putString("tier", premium ? "premium" : "free");
            params.putString("source", aiGate == null ? "auto" : aiGate);
            // Positions are fixed: 0 total, 1 named, 2 fingerprint, 3 consoles, 4 tvs, 5 cameras,
            // 6 smart_home.
            params.putLong("total", summary[0]);
            params.putLong("named", summary[1]);
            params.putLong("fingerprint", summary[2]);
            params.putLong("consoles", summary[3]);
            params.putLong("tvs", summary[4]);
            params.putLong("cameras", summary[5]);
            params.putLong("smart_home", summary[6]);
            getAnalytics(context).logEvent("whois_naming", params);
        } catch (Exception ignored) {
        }
    }

    public static void logWhoisRefreshBlocked(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Logged with an empty Bundle, so only the count of blocked refreshes is recorded.
            getAnalytics(context).logEvent("whois_refresh_blocked", new Bundle());
        } catch (Exception ignored) {
        }
    }

    public static void logWhoisRowTapGated(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Logged with an empty Bundle, so only the count of gated taps is recorded.
            getAnalytics(context).logEvent("whois_row_tap_gated", new Bundle());
        } catch (Exception ignored) {
        }
    }

    public static void logWhoisScanRun(Context context, boolean premium, String aiGate) {
        if (context == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            // tier and source use the same mapping and defaults as logWhoisNaming.
            params.putString("tier", premium ? "premium" : "free");
            params.putString("source", aiGate == null ? "auto" : aiGate);
            getAnalytics(context).logEvent("whois_scan_run", params);
        } catch (Exception ignored) {
        }
    }

    public static void logWhoisSignal(Context context,
                                      String kind,
                                      String ouiPrefix,
                                      String openPorts,
                                      String upnpModel,
                                      String hostnameShape,
                                      boolean resolved,
                                      String deviceType) {
        if (context == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            params.putString("path", kind == null ? "fragment" : kind);
            // Null oui, ports and upnp_model become empty strings, a null host shape becomes
            // "other" and a null type becomes "Device". No key is ever left null.
            params.putString("oui", ouiPrefix == null ? "" : ouiPrefix);
            params.putString("ports", openPorts == null ? "" : openPorts);
            params.putString("upnp_model", upnpModel == null ? "" : upnpModel);
            params.putString("host_shape", hostnameShape == null ? "other" : hostnameShape);
            // The boolean is sent as 1 or 0 because it is stored with putLong.
            params.putLong("resolved", resolved ? 1 : 0);
            params.putString("type", deviceType == null ? "Device" : deviceType);
            getAnalytics(context).logEvent("whois_signal", params);
        } catch (Exception ignored) {
        }
    }

    public static void logWhoisTabShown(Context context, boolean premium) {
        if (context == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            // Records only the tier, using the same "premium"/"free" labels as the other whois
            // events.
            params.putString("tier", premium ? "premium" : "free");
            getAnalytics(context).logEvent("whois_tab_shown", params);
        } catch (Exception ignored) {
        }
    }

    public static void logLocationAllowTap(Context context) {
        if (context == null) return;
        try {
            getAnalytics(context).logEvent("location_allow_tap", new Bundle());
        } catch (Exception ignored) {
        }
    }

    public static void logLocationResult(Context context, String result, int attempt) {
        // Without a result string there is nothing to report, so the call returns.
        if (context == null || result == null) return;
        try {
            Bundle params = new Bundle();
            params.putString("result", result);
            params.putLong("attempt", attempt);
            // Attaches the device's SDK level so permission results can be split by Android
            // version.
            params.putLong("sdk_int", android.os.Build.VERSION.SDK_INT);
            getAnalytics(context).logEvent("location_result", params);
        } catch (Exception ignored) {
        }
    }

    public static void logAiFollowupShown(Context context, int chipsShown, String source) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            params.putLong("count", chipsShown);
            // A null source is logged as "model". chipsShown goes under "count".
            params.putString("source", source == null ? "model" : source);
            getAnalytics(context).logEvent("ai_followup_shown", params);
        } catch (Exception ignored) {
        }
    }

    public static void logAiFollowupTapped(Context context, int index, int overCap, int isPremium, int fromCache) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            // The int arguments pass through unchanged as long values, so whatever number a caller
            // passes is logged, not only 0 or 1.
            params.putLong("index", index);
            params.putLong("over_cap", overCap);
            params.putLong("is_premium", isPremium);
            params.putLong("from_cache", fromCache);
            getAnalytics(context).logEvent("ai_followup_tapped", params);
        } catch (Exception ignored) {
        }
    }

    public static void logAiFollowupTypedShown(Context context, int isPremium, int locked, int chipsShown) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            params.putLong("is_premium", isPremium);
            params.putLong("locked", locked);
            // chipsShown is logged under the key "had_chips".
            params.putLong("had_chips", chipsShown);
            getAnalytics(context).logEvent("ai_followup_typed_shown", params);
        } catch (Exception ignored) {
        }
    }

    public static void logAiFollowupTyped(Context context, int len, int overCap, int isPremium, int offTopic, int hadAnswer) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            // len goes under "q_len" and hadAnswer under "answered". The other flags keep their
            // own names.
            params.putLong("q_len", len);
            params.putLong("over_cap", overCap);
            params.putLong("is_premium", isPremium);
            params.putLong("off_topic", offTopic);
            params.putLong("answered", hadAnswer);
            getAnalytics(context).logEvent("ai_followup_typed", params);
        } catch (Exception ignored) {
        }
    }

    // Only durations between 400 ms and 30 minutes are logged.
    public static void logScreenTime(Context context, String screen, long viewMs, boolean premium) {
        if (context == null || screen == null) return;
        // Bounds are inclusive: 399 ms is dropped, 400 ms is logged, 1800000 ms (30 minutes) is
        // logged and 1800001 ms is dropped.
        if (viewMs < 400L || viewMs > 1800000L) {
            return;
        }
        try {
            Bundle params = new Bundle();
            params.putString("screen", screen);
            params.putLong("duration_ms", viewMs);
            params.putString("tier", premium ? "premium" : "free");
            getAnalytics(context).logEvent("screen_time", params);
        } catch (Exception ignored) {
        }
    }

    public static void setPermFlow(Context context, boolean preferSafe) {
        if (context == null) return;
        try {
            // Maps true to "safe" and false to "legacy" as a user property.
            getAnalytics(context).setUserProperty("perm_flow", preferSafe ? "safe" : "legacy");
        } catch (Exception ignored) {
        }
    }

    public static void logPermCoachShown(Context context) {
        if (context == null) return;
        try {
            // The shown, open and dismiss coach events carry no parameters, so they are compared
            // by count alone.
            getAnalytics(context).logEvent("perm_coach_shown", new Bundle());
        } catch (Exception ignored) {
        }
    }

    public static void logPermCoachOpen(Context context) {
        if (context == null) return;
        try {
            getAnalytics(context).logEvent("perm_coach_open", new Bundle());
        } catch (Exception ignored) {
        }
    }

    public static void logPermCoachDismiss(Context context) {
        if (context == null) return;
        try {
            getAnalytics(context).logEvent("perm_coach_dismiss", new Bundle());
        } catch (Exception ignored) {
        }
    }

    public static void logLimitedModeEntered(Context context) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            // The SDK level is attached here, as in logLocationResult, while the recovery event
            // below has no parameters.
            params.putLong("sdk_int", android.os.Build.VERSION.SDK_INT);
            getAnalytics(context).logEvent("limited_mode_entered", params);
        } catch (Exception ignored) {
        }
    }

    public static void logLimitedModeRecovered(Context context) {
        if (context == null) return;
        try {
            // Sent with an empty Bundle, so only the count of recoveries is recorded.
            getAnalytics(context).logEvent("limited_mode_recovered", new Bundle());
        } catch (Exception ignored) {
        }
    }

    public static void logProView(Context context, String source, String tool) {
        // Like logBillingFlowStarted, there is no context check. A null context throws inside the
        // try and nothing is logged.
        try {
            Bundle params = new Bundle();
            // Null source and tool are both logged as "other".
            params.putString("source", source == null ? "other" : source);
            params.putString("tool", tool == null ? "other" : tool);
            getAnalytics(context).logEvent("pro_view", params);
        } catch (Exception ignored) {
        }
    }

    public static void logLockedPreviewShown(Context context, String reason) {
        if (context == null) return;
        try {
            Bundle params = new Bundle();
            // reason is stored as given, null included.
            params.putString("reason", reason);
            getAnalytics(context).logEvent("locked_preview_shown", params);
        } catch (Exception ignored) {
        }
    }
}
