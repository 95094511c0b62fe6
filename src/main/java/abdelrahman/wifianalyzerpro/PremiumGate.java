/*
 * Decides whether a tool screen shows the premium gate panel, fills it in and logs gate analytics
 * to Firebase. updateGate reads the shared static flags in MainActivity (premium state, gate V2
 * switch, nudge eligibility and suppression), sets the panel's visibility, title, description,
 * limited label and shimmer, and logs "premium_gate_shown". recordGateClick logs a click and
 * writes the tapped tool into MainActivity's static pending-gate fields. Both events carry the
 * same variant and tool-key parameters. The tool title and tool key both come from substring
 * matches on the activity's simple class name.
 */
package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows the premium gate panel on tool activities and logs gate analytics events.
 */
public abstract class PremiumGate {

    /** Shows or hides the premium gate panel. Hidden for premium users. */
    public static void updateGate(Activity activity) {
        // Every failure is swallowed, so a missing view or a bad resource leaves the gate partly
        // drawn but never crashes the host activity.
        try {
            if (activity == null) return;
            View gate = activity.findViewById(R.id.premiumGate);
            if (gate == null) return;

            // Premium is checked first, so premium users always have the gate hidden and never
            // produce a "premium_gate_shown" event.
            BillingManager premiumState = MainActivity.billingHelper;
            if (premiumState != null && premiumState.isPremium()) {
                gate.setVisibility(View.GONE);
                return;
            }

            // The event is logged before the V2 check, so it is recorded even when the panel is
            // then hidden because V2 is off.
            logGateEvent(activity, "premium_gate_shown");

            if (!MainActivity.goPremiumCardV2) {
                gate.setVisibility(View.GONE);
                return;
            }

            // The V1 card is hidden before the container is shown, so only the V2 panel appears
            // inside it.
            View v1Card = activity.findViewById(R.id.premiumGateV1Card);
            if (v1Card != null) v1Card.setVisibility(View.GONE);
            gate.setVisibility(View.VISIBLE);

            TextView title = activity.findViewById(R.id.gatePanelTitle);
            if (title != null) title.setText(getToolTitleRes(activity));

            // The nudge variant needs both eligibility and no suppression; it switches the
            // description text and the "limited" label together.
            boolean nudgeVariant = MainActivity.gateNudgeEligible && !MainActivity.gateNudgeSuppressed;
            TextView description = activity.findViewById(R.id.gatePanelDescription);
            if (description != null) {
                description.setText(nudgeVariant
                        ? R.string.premium_gate_v2_description_nudge
                        : R.string.premium_gate_v2_description);
            }

            View panelCard = activity.findViewById(R.id.gatePanelCard);
            if (panelCard != null) startShimmer(activity, panelCard);

            TextView limited = activity.findViewById(R.id.gateLimitedLabel);
            if (limited != null) {
                limited.setVisibility(nudgeVariant ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable t) {
            // gate rendering must never break the tool activity
        }
    }

    private static void startShimmer(final Activity activity, final View target) {
        try {
            // Stroke width and band width are given in dp and converted to pixels, e.g. on a
            // density-3.0 screen they become 6 px and 60 px.
            float density = activity.getResources().getDisplayMetrics().density;
            final ProActivity.ShimmerDrawable shimmer =
                    new ProActivity.ShimmerDrawable(2f * density, 20f * density);
            // The shimmer is layered over the card's current background, or over a transparent
            // layer if there is none, so the card's own look stays underneath.
            Drawable original = target.getBackground();
            if (original == null) original = new ColorDrawable(Color.TRANSPARENT);
            target.setBackground(new LayerDrawable(new Drawable[]{original, shimmer}));
            final Handler handler = new Handler(Looper.getMainLooper());
            // Repeat the shimmer every 5 s while the card stays on screen.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (target.isShown()) {
                        shimmer.startShimmer();
                        handler.postDelayed(this, 5000L);
                    }
                }
            }, 900L);
        } catch (Throwable ignored) {
        }
    }

    /** Logs a gate click and remembers which tool was tapped. */
    public static void recordGateClick(Activity activity) {
        logGateEvent(activity, "premium_gate_click");
        try {
            // These static fields are overwritten on every click, so only the most recent tapped
            // activity, tool key and click time are kept.
            MainActivity.pendingRedirect = activity.getClass().getName();
            MainActivity.pendingSourceLabel = getToolKey(activity);
            MainActivity.pendingRedirectTime = System.currentTimeMillis();
        } catch (Throwable ignored) {
        }
    }

    private static void logGateEvent(Activity activity, String event) {
        try {
            if (activity == null) return;
            Bundle bundle = new Bundle();
            // The variant comes from the current value of gateV2Enabled, so "shown" and "click"
            // events report V1 or V2 as it stands when they are logged.
            bundle.putString("gate_variant", MainActivity.goPremiumCardV2 ? "v2" : "v1");
            bundle.putString("gate_tool", getToolKey(activity));
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent(event, bundle);
        } catch (Throwable ignored) {
        }
    }

    /** Fades and slides a hidden view into place; no-op if the view is already visible. */
    public static void fadeInView(View view) {
        try {
            // Views that are already visible are left as they are, so repeated calls don't restart
            // the animation.
            if (view == null || view.getVisibility() == View.VISIBLE) return;
            float density = view.getResources().getDisplayMetrics().density;
            // The view starts fully transparent, 34 dp lower and at 92% scale, and animates back
            // to its normal state over 440 ms after an 80 ms delay.
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0f);
            view.setTranslationY(34f * density);
            view.setScaleX(0.92f);
            view.setScaleY(0.92f);
            view.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(80L)
                    .setDuration(440L)
                    .setInterpolator(new DecelerateInterpolator(1.6f))
                    .start();
        } catch (Throwable ignored) {
            // If the animation setup throws, the view is still made visible so it is never left
            // hidden.
            view.setVisibility(View.VISIBLE);
        }
    }

    @StringRes
    private static int getToolTitleRes(Activity activity) {
        // The first matching substring wins, in this order. A class name that matches none of them
        // gets the generic pro title.
        String simpleClassName = activity.getClass().getSimpleName();
        if (simpleClassName.contains("SpeedTest")) return R.string.premium_gate_title_speedtest;
        if (simpleClassName.contains("Whois")) return R.string.premium_gate_title_whois;
        if (simpleClassName.contains("SignalTracker")) return R.string.premium_gate_title_signal_tracker;
        if (simpleClassName.contains("Diagnostics")) return R.string.premium_gate_title_diagnostics;
        if (simpleClassName.contains("AdvancedSettings")) return R.string.premium_gate_title_advanced;
        return R.string.premium_gate_title_pro;
    }

    /**
     * Uses the same matching order as getToolTitleRes, e.g. "SpeedTestActivity" gives "speed" and
     * any class that matches nothing gives "other".
     */
    private static String getToolKey(Activity activity) {
        String simpleClassName = activity.getClass().getSimpleName();
        if (simpleClassName.contains("SpeedTest")) return "speed";
        if (simpleClassName.contains("Whois")) return "whois";
        if (simpleClassName.contains("SignalTracker")) return "signal";
        if (simpleClassName.contains("Diagnostics")) return "diag";
        if (simpleClassName.contains("AdvancedSettings")) return "advanced";
        return "other";
    }
}
