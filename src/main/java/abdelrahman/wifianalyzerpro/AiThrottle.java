package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Client-side cooldown, daily cap and latest-result cache for the AI Wi-Fi
 * advice call, plus the follow-up Q&A state. Everything is kept in the
 * private "ai_throttle" SharedPreferences.
 */
public abstract class AiThrottle
{
    public enum ThrottleState
    {
        NONE,          // green light — call is allowed now
        COOLDOWN,      // too soon after the last call
        DAILY_CAP      // reached the per-user daily limit
    }

    public static final class ThrottleStatus
    {
        public final ThrottleState state;
        public final long cooldownRemainingMs;
        public final int usedToday;
        public final int dailyLimit;
        public final boolean premium;
        /** Epoch ms of the last recorded call, or 0. */
        public final long lastRunMs;
        /** The currently cached AI markdown result, or null if none. */
        public final String cachedMarkdown;
        /** Epoch ms when cachedMarkdown was generated, or 0. */
        public final long cachedAtMs;
        /** Language name used to generate cachedMarkdown, or null. */
        public final String cachedLang;
        /** BSSID stored with the cached result, or null. */
        public final String cachedBssid;
        /** True when a reward-ad bonus has not been used yet today. */
        public final boolean bonusAvailable;

        ThrottleStatus(ThrottleState s, long cd, int used, int limit, boolean prem, long last,
                       String cached, long cachedAt, String lang, String bssid, boolean bAvail)
        {
            this.state = s;
            this.cooldownRemainingMs = cd;
            this.usedToday = used;
            this.dailyLimit = limit;
            this.premium = prem;
            this.lastRunMs = last;
            this.cachedMarkdown = cached;
            this.cachedAtMs = cachedAt;
            this.cachedLang = lang;
            this.cachedBssid = bssid;
            this.bonusAvailable = bAvail;
        }

        public boolean isAvailable() { return state == ThrottleState.NONE; }
    }

    private static final String PREFS = "ai_throttle";

    // tunable policy
    public static long cooldownMs = 10 * 60 * 1000L;      // 10 min minimum spacing
    /**
     * These policy fields are public and mutable. A new value applies from the next getState or
     * getter call.
     */
    public static int dailyLimit = 2;                  // 2 calls/day max for free users
    public static int premiumDailyLimit = 10;
    public static long premiumCooldownMs = 3L * 60L * 1000L; // 3 min cooldown for premium

    /**
     * Uses the device's default time zone, so every daily count rolls over at local midnight, and
     * changing the clock or zone can start a new day. Locale.US keeps the digits ASCII for the
     * string comparisons.
     */
    private static String today()
    {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static int getDailyLimit(boolean premium) { return premium ? premiumDailyLimit : dailyLimit; }
    public static long getCooldownMs(boolean premium) { return premium ? premiumCooldownMs : cooldownMs; }

    /** Snapshot of the throttle state right now; resets the daily count on a new day. */
    public static ThrottleStatus getState(Context ctx, boolean premium)
    {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String day = today();
        // A count stored under an older date reads as 0. Reading also resets the stored date and
        // count as a side effect.
        int used = day.equals(p.getString("date", "")) ? p.getInt("count", 0) : 0;
        // reset the count upon day change
        if (!day.equals(p.getString("date", "")))
        {
            p.edit().putString("date", day).putInt("count", 0).apply();
        }
        // Reward-ad bonus tracking
        int bonusUsed = day.equals(p.getString("bonus_date", "")) ? p.getInt("bonus_used", 0) : 0;
        // Allows one bonus per day, tracked under its own keys. It does not affect the returned
        // state.
        boolean bonusAvailable = bonusUsed < 1;
        long last = p.getLong("last_run_ms", 0L);
        long now = System.currentTimeMillis();
        // A missing stamp or one in the future, such as after the clock moves back, counts as no
        // recent call, so no cooldown applies.
        long sinceLast = (last <= 0 || last > now) ? Long.MAX_VALUE : now - last;

        int currentDailyLimit = getDailyLimit(premium);
        long currentCooldown = getCooldownMs(premium);

        ThrottleState state;
        long cd;
        // The cap is checked first, so when both apply the state is DAILY_CAP with 0 remaining.
        // Example: a free user whose last call was 4 min ago gets COOLDOWN with 10 − 4 = 6 min =
        // 360000 ms left.
        if (used >= currentDailyLimit)
        {
            state = ThrottleState.DAILY_CAP; cd = 0;
        }
        else if (sinceLast < currentCooldown)
        {
            state = ThrottleState.COOLDOWN; cd = currentCooldown - sinceLast;
        }
        else
        {
            state = ThrottleState.NONE; cd = 0;
        }
        String cached = p.getString("cached_markdown", null);
        long cachedAt = p.getLong("cached_at_ms", 0L);
        String cachedLang = p.getString("cached_lang", null);
        String cachedBssid = p.getString("cached_bssid", null);
        return new ThrottleStatus(state, cd, used, currentDailyLimit, premium,
                last, cached, cachedAt, cachedLang, cachedBssid, bonusAvailable);
    }

    /**
     * Increments the daily counter, stamps the last-run time so the cooldown
     * starts from now, and stores the AI markdown, language and BSSID.
     *
     * @param markdown  the AI result markdown string
     * @param lang      the AI response language name
     * @param bssid     the BSSID of the scanned network, or null
     */
    public static void recordCall(Context ctx, String markdown, String lang, String bssid)
    {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        String day = today();
        // On a new day the count restarts, so the first call of the day stores 1.
        int usedToday = day.equals(p.getString("date", "")) ? p.getInt("count", 0) : 0;
        SharedPreferences.Editor editor = p.edit().putString("date", day).putInt("count", usedToday + 1)
                .putLong("last_run_ms", now)
                .putString("cached_markdown", markdown)
                .putLong("cached_at_ms", now)
                .putString("cached_lang", lang);
        if (bssid != null)
        {
            editor.putString("cached_bssid", bssid);
        }
        else
        {
            // Removing the old BSSID keeps the new result from being paired with a previous
            // network.
            editor.remove("cached_bssid");
        }
        editor.apply();
    }

    /**
     * Counts one use of today's rewarded-ad bonus.
     */
    public static void recordBonusUse(Context ctx)
    {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String bd = today();
        int bonusUsed = bd.equals(p.getString("bonus_date", "")) ? p.getInt("bonus_used", 0) : 0;
        p.edit().putString("bonus_date", bd)
                .putInt("bonus_used", bonusUsed + 1)
                .apply();
    }

    /**
     * Removes the saved follow-up Q&A result, its measurement time and type.
     */
    public static void clearFollowUpCache(Context ctx)
    {
        // Leaves fu_reveal_at and the daily follow-up count in place.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("fu_qa_json")
                .remove("fu_qa_at")
                .remove("fu_qa_typed")
                .apply();
    }

    public static int getFollowUpCount(Context ctx)
    {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String d = today();
        // Reading on a new day resets the stored count to 0.
        if (d.equals(p.getString("fu_date", ""))) return p.getInt("fu_count", 0);
        p.edit().putString("fu_date", d).putInt("fu_count", 0).apply();
        return 0;
    }

    public static void incrementFollowUpCount(Context ctx)
    {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String d = today();
        int c = d.equals(p.getString("fu_date", "")) ? p.getInt("fu_count", 0) : 0;
        p.edit().putString("fu_date", d).putInt("fu_count", c + 1).apply();
    }

    /**
     * Only one measurement is remembered, so saving a reveal time for another replaces it.
     * Non-positive times are never revealed.
     */
    public static boolean isRevealed(Context ctx, long measurementAt)
    {
        if (measurementAt <= 0) return false;
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong("fu_reveal_at", 0L) == measurementAt;
    }

    public static void saveRevealTime(Context ctx, long measurementAt)
    {
        if (measurementAt <= 0) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("fu_reveal_at", measurementAt).apply();
    }

    public static String getFollowUpQaJson(Context ctx, long measurementAt)
    {
        if (measurementAt <= 0) return null;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The saved Q&A belongs to a single measurement time; any other time gets null.
        if (p.getLong("fu_qa_at", 0L) != measurementAt) return null;
        return p.getString("fu_qa_json", null);
    }

    /** Saved follow-up type for the given measurement, or 0. */
    public static int getFollowUpQaTyped(Context ctx, long measurementAt)
    {
        if (measurementAt <= 0) return 0;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (p.getLong("fu_qa_at", 0L) != measurementAt) return 0;
        return p.getInt("fu_qa_typed", 0);
    }

    public static void saveFollowUpQa(Context ctx, long measurementAt, String json, int type)
    {
        // Non-positive times are ignored, so they can never be looked up later.
        if (measurementAt <= 0) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("fu_qa_json", json)
                .putLong("fu_qa_at", measurementAt)
                .putInt("fu_qa_typed", type)
                .apply();
    }
}
