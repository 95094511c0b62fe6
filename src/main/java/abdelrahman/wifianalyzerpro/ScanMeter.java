/*
 * Counts scans per calendar day in the scan_meter preferences and decides whether another
 * non-manual scan fits today's allowance. Daily state resets whenever the stored date key differs
 * from today's; getScanStatus, consumeBonus and incrementScanCount each make that check
 * themselves. The non-manual allowance is baseDailyScans plus the single bonus consumeBonus can
 * grant per day, and manual requests are never capped.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class ScanMeter {

    /**
     * Mutable static value; changing it shifts both the unpaid limit from scanLimit and the
     * non-manual allowance.
     */
    public static int baseDailyScans = 1;

    public enum ScanLimitState {
        NONE,
        DAILY_CAP
    }

    public static final class ScanStatus {
        public final ScanLimitState state;
        public final int count;
        public final int limit;

        public final boolean manual;

        public final long lastScanMs;

        ScanStatus(ScanLimitState state, int count, int limit, boolean manual,
                   long lastScanMs) {
            this.state = state;
            this.count = count;
            this.limit = limit;
            this.manual = manual;
            this.lastScanMs = lastScanMs;
        }

        public boolean isAllowed() {
            return state == ScanLimitState.NONE;
        }
    }

    public static ScanStatus getScanStatus(Context c, boolean manual) {
        SharedPreferences p = c.getSharedPreferences("scan_meter", Context.MODE_PRIVATE);
        String today = todayKey();
        int count, bonus;
        // A date mismatch, including a first run with no stored date, resets count and bonus to
        // zero and writes today's key.
        if (today.equals(p.getString("date", ""))) {
            count = p.getInt("count", 0);
            bonus = p.getInt("bonus", 0);
        } else {
            count = 0;
            bonus = 0;
            p.edit().putString("date", today).putInt("count", 0).putInt("bonus", 0).apply();
        }
        long lastScanMs = p.getLong("last_scan_ms", 0L);

        // With baseDailyScans 1 and the day's bonus granted the limit is 2, so a non-manual check
        // after two recorded scans returns DAILY_CAP.
        int limit = manual ? scanLimit(true) : (baseDailyScans + bonus);
        ScanLimitState state;
        // Manual requests always get NONE; their limit is Integer.MAX_VALUE and only reported.
        if (!manual && count >= limit) {
            state = ScanLimitState.DAILY_CAP;
        } else {
            state = ScanLimitState.NONE;
        }
        return new ScanStatus(state, count, limit, manual, lastScanMs);
    }

    public static int scanLimit(boolean paid) {
        if (paid) return Integer.MAX_VALUE;
        return baseDailyScans;
    }

    public static boolean consumeBonus(Context c) {
        SharedPreferences p = c.getSharedPreferences("scan_meter", Context.MODE_PRIVATE);
        String today = todayKey();
        String savedDate = p.getString("date", "");
        SharedPreferences.Editor ed = p.edit();
        int bonus;
        if (today.equals(savedDate)) {
            bonus = p.getInt("bonus", 0);
        } else {
            bonus = 0;
            // On a new day the count is zeroed here as well, so an old count is never paired with
            // today's bonus.
            ed.putString("date", today).putInt("count", 0);
        }
        boolean granted;
        // At most one bonus per day: the first call today returns true and later calls return
        // false, leaving the stored value at 1.
        if (bonus < 1) {
            bonus++;
            granted = true;
        } else {
            granted = false;
        }
        ed.putInt("bonus", bonus).apply();
        return granted;
    }

    public static void recordLastScan(Context c) {
        SharedPreferences p = c.getSharedPreferences("scan_meter", Context.MODE_PRIVATE);
        // Updates only the timestamp; the daily count is left as it is.
        p.edit().putLong("last_scan_ms", System.currentTimeMillis()).apply();
    }

    public static void incrementScanCount(Context c) {
        SharedPreferences p = c.getSharedPreferences("scan_meter", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        String today = todayKey();
        int count;
        if (today.equals(p.getString("date", ""))) {
            count = p.getInt("count", 0);
        } else {
            count = 0;
        }
        // Count and timestamp are written together, and on a new day the count restarts at 1.
        p.edit()
                .putString("date", today)
                .putInt("count", count + 1)
                .putLong("last_scan_ms", now)
                .apply();
    }

    private static String todayKey() {
        // SimpleDateFormat uses the device's default time zone, so the daily reset happens at
        // local midnight; Locale.US fixes the digits.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
