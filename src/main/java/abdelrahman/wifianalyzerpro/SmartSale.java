/*
 * Decides when a time-limited sale offer qualifies and tracks its window, all in the smart_sale
 * preferences. recordScoreEvent adds points to a score that decays linearly to zero over
 * scoreDecayMillis; once the score and the count of pro views without a purchase reach their
 * thresholds, checkScoreOffer marks the user eligible and may schedule a reminder through
 * SaleNotifier. tryStartOffer or startWindow then opens a window whose remaining time is checked
 * against both wall and elapsed-realtime clocks; expiry or a purchase calls endWindow, which
 * clears it and starts a cooldown that blocks new offers.
 */
package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Locale;

public abstract class SmartSale {

    /**
     * False by default; while false, every eligibility check fails and showNotification and
     * tryLaunchSaleScreen return false.
     */
    public static volatile boolean enabled;

    /**
     * All durations in these fields are milliseconds; 30 * 60 * 1000 is the 30-minute window used
     * by startShortWindow.
     */
    public static volatile long     defaultWindowMillis   = 30 * 60 * 1000L;

    public static volatile long     winEndCooldownMillis  = 7L * 24 * 60 * 60 * 1000;

    /**
     * Applied both when a window is stored and when it is read, so no window lasts longer than two
     * hours.
     */
    public static volatile long     maxWindowMillis       = 2 * 60 * 60 * 1000L;

    /**
     * With the point values below, three pro views (120) pass before decay and two (80) do not; at
     * least minProViewsNoBuy pro views are also required.
     */
    public static volatile int      scoreThreshold        = 100;

    public static volatile int      baseScoreLimit        = 20;

    public static volatile int      minProViewsNoBuy      = 2;

    public static volatile long     notifIntervalMillis   = 7L * 24 * 60 * 60 * 1000;

    public static volatile long     saleEligibleWindowMillis = 14L * 24 * 60 * 60 * 1000;

    public static volatile long     defaultReminderMillis = 2 * 60 * 60 * 1000L;

    /**
     * optimalHour clamps any stored hour into minHour to maxHour, so a learned 7 becomes 9 and 23
     * becomes 21.
     */
    public static volatile int      defaultOptimalHour    = 13;
    public static volatile int      minHour               = 9;
    public static volatile int      maxHour               = 21;

    public static volatile int      proViewPoints         = 40;
    public static volatile int      gatePoints            = 35;
    public static volatile int      aiCapPoints           = 45;
    public static volatile int      adFatiguePoints       = 15;
    public static volatile int      checkoutCancelPoints  = 60;

    public static volatile long     scoreDecayMillis      = 14L * 24 * 60 * 60 * 1000;

    private static void onWindowStart(Context context, String trigger) {
    }

    public static long remainingWindowMillis(Context context) {
        SharedPreferences prefs = prefs(context);
        long startWall = prefs.getLong("win_start_wall", 0);
        // No stored start means no window, and 0 is returned without calling endWindow.
        if (startWall == 0) return 0;

        long savedDur = prefs.getLong("win_duration", defaultWindowMillis);
        // A stored duration longer than maxWindowMillis is cut down to it.
        long targetMs = Math.min(savedDur, maxWindowMillis);
        long expiry = startWall + targetMs;

        long remW = expiry - System.currentTimeMillis();

        // The elapsed-realtime clock keeps wall-clock changes from stretching the window.
        long startElapsed = prefs.getLong("win_start_elapsed", 0);
        long nowElapsed = SystemClock.elapsedRealtime();
        long remE;
        // Falls back to the wall-clock result when no elapsed start was stored or the device
        // rebooted, since elapsedRealtime restarts at boot and is then below the saved value.
        if (startElapsed <= 0 || nowElapsed < startElapsed) {
            remE = remW;
        } else {
            remE = targetMs - (nowElapsed - startElapsed);
        }

        // Taking the smaller value stops a wall clock set back from extending the window: with 30
        // minutes, 10 elapsed and the clock moved back an hour, remW is 80 minutes and remE 20, so
        // 20 is returned.
        long remaining = Math.min(remW, remE);
        remaining = Math.min(remaining, targetMs);

        // Reading an expired window ends it, which stamps last_win_end and starts the cooldown.
        if (remaining <= 0) {
            endWindow(context);
            return 0;
        }

        return remaining;
    }

    public static boolean isWindowActive(Context context) {
        return remainingWindowMillis(context) > 0;
    }

    public static boolean isPurchased(Context context) {
        return prefs(context).getBoolean("purchased", false);
    }

    public static boolean hasRecentWinEnd(Context context) {
        long lastEnd = prefs(context).getLong("last_win_end", 0);
        // Blocks new offers for winEndCooldownMillis, seven days by default, after a window ended.
        return lastEnd != 0
                && System.currentTimeMillis() - lastEnd < winEndCooldownMillis;
    }

    public static int optimalHour(Context context) {
        int h = prefs(context).getInt("optimal_hour", defaultOptimalHour);
        if (h < minHour) h = minHour;
        if (h > maxHour) h = maxHour;
        return h;
    }

    public static boolean canNotify(Context context) {
        SharedPreferences prefs = prefs(context);
        long lastNotif = prefs.getLong("last_notif", 0);
        // Allows one notification per notifIntervalMillis; with no stored timestamp it always
        // allows.
        if (lastNotif != 0
                && System.currentTimeMillis() - lastNotif < notifIntervalMillis) {
            return false;
        }
        return true;
    }

    /**
     * Purchase, premium status or a recent window end rules out a sale first; otherwise a stored
     * flag younger than saleEligibleWindowMillis or a fresh score check qualifies.
     */
    private static boolean isSaleEligible(Context context) {
        if (!enabled) return false;
        if (isPurchased(context)) return false;
        BillingManager bm = MainActivity.billingHelper;
        // A null billingHelper counts as not premium.
        if (bm != null && bm.isPremium()) return false;
        if (hasRecentWinEnd(context)) return false;
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean("sale_eligible", false)) {
            long since = prefs.getLong("sale_eligible_since", 0);
            // An expired flag is not cleared here; it just stops counting and the score check
            // decides.
            if (System.currentTimeMillis() - since < saleEligibleWindowMillis) {
                return true;
            }
        }
        if (isScoreEligible(context)) return true;
        return false;
    }

    public static boolean isScoreEligible(Context context) {
        if (!enabled) return false;
        if (isPurchased(context)) return false;
        if (hasRecentWinEnd(context)) return false;
        SharedPreferences prefs = prefs(context);
        if (prefs.getInt("pro_views_no_buy", 0) < minProViewsNoBuy) return false;
        return currentScore(context) >= scoreThreshold;
    }

    /**
     * Linear decay from the last event: raw 120 seven days into a 14-day decay gives 60, below the
     * threshold of 100.
     */
    private static int currentScore(Context context) {
        SharedPreferences prefs = prefs(context);
        int raw = prefs.getInt("score", 0);
        long ts = prefs.getLong("score_ts", 0);
        if (raw <= 0 || ts == 0) return 0;
        long elapsed = System.currentTimeMillis() - ts;
        if (elapsed >= scoreDecayMillis) return 0;
        // The cast truncates toward zero.
        return (int) (raw * (1.0 - (double) elapsed / scoreDecayMillis));
    }

    public static boolean canOfferSale(Context context) {
        // An open window blocks a new offer; tryStartOffer handles the active case separately.
        if (isWindowActive(context)) return false;
        return isSaleEligible(context);
    }

    public static void startWindow(Context context, String trigger,
                                   long durationMillis) {
        // Both clocks are stored so remainingWindowMillis can cross-check them, and the duration
        // is capped here as well.
        prefs(context).edit()
                .putLong("win_start_wall", System.currentTimeMillis())
                .putLong("win_start_elapsed", SystemClock.elapsedRealtime())
                .putLong("win_duration", Math.min(durationMillis, maxWindowMillis))
                .apply();
        // Opening a window consumes the eligibility flag, so the next offer needs fresh
        // eligibility.
        clearSaleEligibility(context);
        onWindowStart(context, trigger);
    }

    public static void startShortWindow(Context context, String trigger) {
        startWindow(context, trigger, defaultWindowMillis);
    }

    public static void startLongWindow(Context context, String trigger) {
        // defaultReminderMillis is two hours by default, equal to maxWindowMillis, so the cap
        // leaves it unchanged.
        startWindow(context, trigger, defaultReminderMillis);
    }

    /**
     * Any exception is swallowed, so callers that record scores never fail because of this check.
     */
    public static void checkScoreOffer(Context context) {
        try {
            if (isWindowActive(context)) return;
            BillingManager bm = MainActivity.billingHelper;
            if (bm != null && bm.isPremium()) return;
            if (isScoreEligible(context)) {
                markSaleEligible(context);
            }
        } catch (Exception ignored) {}
    }

    private static void markSaleEligible(Context context) {
        SharedPreferences prefs = prefs(context);
        // Only the first transition stamps the time and may schedule a reminder; later calls while
        // flagged keep the original time, so further events do not extend the eligibility period.
        if (!prefs.getBoolean("sale_eligible", false)) {
            prefs.edit()
                    .putBoolean("sale_eligible", true)
                    .putLong("sale_eligible_since", System.currentTimeMillis())
                    .apply();
            try {
                if (canNotify(context)) {
                    SaleNotifier.scheduleNextReminder(context);
                }
            } catch (Exception ignored) {}
        }
    }

    static void clearSaleEligibility(Context context) {
        prefs(context).edit()
                .remove("sale_eligible")
                .remove("sale_eligible_since")
                .apply();
    }

    public static void markNotified(Context context) {
        prefs(context).edit()
                .putLong("last_notif", System.currentTimeMillis()).apply();
    }

    public static void markPurchased(Context context) {
        prefs(context).edit().putBoolean("purchased", true).apply();
        clearSaleEligibility(context);
        endWindow(context);
    }

    public static void endWindow(Context context) {
        SharedPreferences prefs = prefs(context);
        // last_win_end is stamped only when a window existed, so calling this with none open
        // starts no cooldown.
        if (prefs.getLong("win_start_wall", 0) != 0) {
            prefs.edit()
                    .remove("win_start_wall")
                    .remove("win_start_elapsed")
                    .remove("win_duration")
                    .putLong("last_win_end", System.currentTimeMillis())
                    .apply();
        }
        clearSaleEligibility(context);
        MainActivity.saleWindowActive = false;
    }

    public static void recordOptimalHour(Context context, int hour) {
        SharedPreferences prefs = prefs(context);
        int current = prefs.getInt("optimal_hour", defaultOptimalHour);
        int newHour;
        // The first recorded hour replaces the default outright; later ones are blended with
        // weight one quarter, so current 18 and new 10 give round(64 / 4) = 16. A blended value
        // equal to defaultOptimalHour is treated as unset and replaced by the next hour.
        if (current == defaultOptimalHour) {
            newHour = hour;
        } else {
            newHour = Math.round((current * 3 + hour) / 4f);
        }
        prefs.edit().putInt("optimal_hour", newHour).apply();
    }

    public static void recordScoreEvent(Context context, String type) {
        int pts = pointsForEvent(type);
        if (pts == 0) return;
        SharedPreferences prefs = prefs(context);
        // Points add to the decayed score and the timestamp restarts, so decay runs from the
        // latest event.
        int newScore = currentScore(context) + pts;
        SharedPreferences.Editor e = prefs.edit()
                .putInt("score", newScore)
                .putLong("score_ts", System.currentTimeMillis());
        // Pro views during an open window don't add to the no-purchase view count.
        if ("pro_view".equals(type) && !isWindowActive(context)) {
            int views = prefs.getInt("pro_views_no_buy", 0) + 1;
            e.putInt("pro_views_no_buy", views);
        }
        e.apply();
        // Runs after apply, which updates the in-memory preferences at once, so the check sees the
        // new score.
        checkScoreOffer(context);
    }

    private static int pointsForEvent(String type) {
        // Unknown types give 0 and are ignored; a null type throws NullPointerException from the
        // string switch.
        switch (type) {
            case "pro_view":         return proViewPoints;
            case "gate_hit":         return gatePoints;
            case "ai_cap":           return aiCapPoints;
            case "ad_fatigue":       return adFatiguePoints;
            case "checkout_cancel":  return checkoutCancelPoints;
            default:                 return 0;
        }
    }

    public static void onActiveWindowEvent(Context context, String trigger) {
        if (remainingWindowMillis(context) > 0) {
            onWindowStart(context, trigger);
        }
    }

    /**
     * Returns true when a window is already open or one was just opened; an ineligible user or any
     * exception gives false.
     */
    public static boolean tryStartOffer(Context context, String trigger) {
        try {
            if (isWindowActive(context)) {
                onWindowStart(context, trigger);
                return true;
            }
            if (isSaleEligible(context)) {
                startShortWindow(context, trigger);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static boolean tryLaunchSaleScreen(Activity activity) {
        if (activity == null) return false;
        try {
            if (!enabled) return false;
            if (isPurchased(activity)) return false;
            BillingManager bm = MainActivity.billingHelper;
            if (bm != null && bm.isPremium()) return false;
            // The sale screen opens only if an offer window is active or could be started.
            if (!tryStartOffer(activity,
                    activity.getString(R.string.trigger_usage))) return false;
            activity.startActivity(new Intent(activity, SaleActivity.class));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String formatDuration(long ms) {
        // Negative input shows 00:00; 3,725,000 ms gives 1:02:05 and 125,000 ms gives 02:05.
        long totalSeconds = Math.max(0, ms / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so the same preferences are reached from any caller.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static final String PREFS_NAME = "smart_sale";
}
