package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class PromoLauncher {

    private static final Random random = new Random();
    /**
     * An array so the static final field can still be incremented. It yields looks 1, 2, 3, 4, 1
     * and so on in sequence mode.
     */
    private static final int[] rotationCounter = new int[]{0};

    // When true, the enable flag, cooldown, daily limit and chance gates are skipped and the
    // looks cycle 1, 2, 3, 4 in order. When false, the random chance gate applies.
    public static boolean sequenceMode = false;

    private static String dayKey() {
        Calendar c = Calendar.getInstance();
        // The key is the year and zero-padded day of year, so the daily count starts again from 0
        // when the local day changes.
        return String.format(Locale.US, "d%04d%03d",
                c.get(Calendar.YEAR), c.get(Calendar.DAY_OF_YEAR));
    }

    // Summary of the devices cached for the current network.
    public static final class NetworkSummary {
        public final int networkCount;
        public final ArrayList<String> ssids;
        public final boolean hasCamera;

        NetworkSummary(int networkCount, ArrayList<String> ssids, boolean hasCamera) {
            this.networkCount = networkCount;
            this.ssids = ssids;
            this.hasCamera = hasCamera;
        }
    }

    public static String normalizeLabel(String s) {
        String t = DeviceTypeDetector.detectDeviceType(s);
        // Falls back to the raw title when the detector gives null.
        if (t == null) t = s;
        return DeviceClassifier.classify(t);
    }

    private static SharedPreferences getPromoPrefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("house_promo", Context.MODE_PRIVATE);
    }

    private static boolean isUnderDailyLimit(Context c) {
        int daily = MainActivity.houseInterstitialDailyCap;
        // A limit of zero or less is treated as one promo per day.
        if (daily <= 0) daily = 1;
        SharedPreferences pr = getPromoPrefs(c);
        return pr.getInt(dayKey(), 0) < daily;
    }

    private static void incrementDailyCount(Context c) {
        SharedPreferences pr = getPromoPrefs(c);
        // Read-modify-write; apply() writes to disk asynchronously.
        pr.edit().putInt(dayKey(), pr.getInt(dayKey(), 0) + 1).apply();
    }

    /** True if at least 15 seconds have passed since the time recorded by MainActivity. */
    private static boolean isPastCooldown(Activity activity) {
        try {
            // Activities other than MainActivity, an unset time (<= 0) and any exception all count
            // as past the cooldown.
            if (activity instanceof MainActivity) {
                long last = ((MainActivity) activity).startMillis;
                if (last <= 0) return true;
                return (SystemClock.elapsedRealtime() - last) >= (15 * 1000L);
            }
            return true;
        } catch (Throwable t) {
            return true;
        }
    }

    /** True if either ProUtils offer condition holds. */
    private static boolean isEligibleDevice(Context c) {
        try {
            return SmartSale.isWindowActive(c) || SmartSale.canOfferSale(c);
        } catch (Throwable t) {
            // Any failure in the checks counts as not eligible.
            return false;
        }
    }

    /**
     * Divisor for the chance gate: the base divisor is halved when a camera was found,
     * kept when other labelled devices were found, doubled otherwise, and halved again
     * for eligible devices. Never below 1.
     */
    private static int computeChanceDivisor(Activity activity) {
        int base = MainActivity.houseInterstitialRate;
        if (base <= 0) base = 4;
        NetworkSummary summary = loadNetworkSummary(activity.getApplicationContext());
        // With base 4: a camera gives 2, other labels give 4, nothing gives 8. An eligible device
        // halves it again, so camera plus eligible gives 1 and always passes.
        double factor = (summary != null && summary.hasCamera) ? 0.5
                : (summary != null && !summary.ssids.isEmpty()) ? 1.0 : 2.0;
        if (isEligibleDevice(activity)) {
            factor *= 0.5;
        }
        // Clamped to at least 1 because Random.nextInt needs a positive bound.
        return Math.max(1, (int) Math.round(base * factor));
    }

    /**
     * Decides whether to show a house ad for the current session.
     * Returns the chosen look, or -1 to show no ad.
     */
    public static int pickPromoLook(Activity activity) {
        try {
            if (activity == null) return -1;
            // Sequence mode bypasses the enable flag.
            if ((!sequenceMode) && (!MainActivity.houseInterstitial)) return -1;
            BillingManager bm = MainActivity.billingHelper;
            // Sequence mode still requires this billing condition.
            if (bm == null || bm.isBillingAvailable()) return -1;

            if (!sequenceMode) {
                if (!isPastCooldown(activity)) return -1;
                if (!isUnderDailyLimit(activity)) return -1;

                int divisor = computeChanceDivisor(activity);
                // Passes with a chance of 1 in divisor.
                if (random.nextInt(divisor) != 0) return -1;
            }

            int look;
            if (sequenceMode) {
                look = (rotationCounter[0]++ % 4) + 1;
            } else {
                look = chooseLook(activity);
            }

            if (look == -1) return -1;
            // Counted only once a look was actually chosen, so sessions with no candidate look
            // don't use up the daily limit.
            if (!sequenceMode) {
                incrementDailyCount(activity);
            }
            return look;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Builds the set of enabled looks and picks one at random. */
    private static int chooseLook(Activity activity) {
        int forced = MainActivity.houseInterstitialLook;
        // A forced look of 1..4 skips both the letter list and the content conditions.
        if (forced >= 1 && forced <= 4) return forced;

        String enabled = MainActivity.houseInterstitialLooks;
        // Null enables all four looks. Letters are matched case-insensitively.
        if (enabled == null) enabled = "ABCD";
        enabled = enabled.toUpperCase(java.util.Locale.US);
        java.util.ArrayList<Integer> candidates = new java.util.ArrayList<>();
        if (enabled.contains("A")) candidates.add(1);
        if (enabled.contains("B")) candidates.add(2);

        NetworkSummary summary = loadNetworkSummary(activity.getApplicationContext());
        if (enabled.contains("C") && summary != null) {
            // Look 3 needs something to show: a camera or at least one label.
            boolean hasValue = summary.hasCamera || !summary.ssids.isEmpty();
            if (hasValue) candidates.add(3);
        }
        if (enabled.contains("D") && isEligibleDevice(activity)) {
            candidates.add(4);
        }

        if (candidates.isEmpty()) return -1;
        return candidates.get(random.nextInt(candidates.size()));
    }

    /** Launches the promo overlay with the given look and background aurora. */
    public static void launchPromo(Activity activity, int look) {
        try {
            activity.startActivity(
                    new Intent(activity, PromoActivity.class)
                            .putExtra("look", look)
                            .putExtra("aurora", MainActivity.promoAuroraBg));
            // Failures here are swallowed, so the caller cannot tell whether the promo started.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Throwable t) {
            // Ignored: the promo is simply not shown.
        }
    }

    /** Loads a summary of the cached devices on the current network, or null if fewer than two are known. */
    public static NetworkSummary loadNetworkSummary(Context applicationContext) {
        try {
            String gateway = WhoisPrewarm.gatewayAddress(applicationContext);
            if (gateway == null) return null;
            List<WhoisPrewarm.CachedDevice> devices = WhoisPrewarm.loadFreshNetCache(applicationContext, gateway);
            // Fewer than two cached devices yields null, which callers treat as having no camera
            // or labels.
            if (devices == null || devices.size() < 2) return null;

            LinkedHashSet<String> ssids = new LinkedHashSet<>();
            boolean hasCamera = false;
            for (WhoisPrewarm.CachedDevice d : devices) {
                // Blank titles are skipped for labels but still counted in networkCount.
                if (d == null || d.title == null || d.title.trim().isEmpty()) continue;
                String label = normalizeLabel(d.title);
                if ("Camera".equals(label)) hasCamera = true;
                // The LinkedHashSet drops duplicate labels while keeping first-seen order.
                // "Camera" is both flagged and listed.
                if (!"Device".equals(label)) ssids.add(label);
            }
            ArrayList<String> ssidList = new ArrayList<>(ssids);
            return new NetworkSummary(devices.size(), ssidList, hasCamera);
        } catch (Throwable t) {
            return null;
        }
    }
}
