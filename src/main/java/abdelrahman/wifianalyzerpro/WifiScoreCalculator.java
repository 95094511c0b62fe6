package abdelrahman.wifianalyzerpro;

import java.util.List;

/**
 * Calculates a deterministic 0–100 Wi-Fi quality score for a single {@link AccessPoint}.
 *
 * Factor weights (sum to 10, divided out for final 0-100):
 *  - Signal:     ×3  (piecewise-linear map of the dBm reading)
 *  - Congestion: ×3  (number of networks on the same channel, ± 4 channels on 2.4 GHz)
 *  - Speed:      ×2  (link speed relative to the band's ceiling)
 *  - Security:   ×2  (stepped between WPA3 / WPA2 / WPA / WEP / Open)
 */
public abstract class WifiScoreCalculator
{

    public static final class ScoreResult
    {
        /** Final 0-100 score. */
        public final int total;
        /** 0-100 signal strength factor. */
        public final int signal;
        /** 0-100 speed factor. */
        public final int speed;
        /** 0-100 congestion factor. */
        public final int congestion;
        /** 0-100 security factor. */
        public final int security;

        public ScoreResult(int total, int signal, int speed, int congestion, int security)
        {
            this.total = total;
            this.signal = signal;
            this.speed = speed;
            this.congestion = congestion;
            this.security = security;
        }
    }

    // ── Factor weights (must sum to 10 for easy division) ────────────────

    private static final int W_SIGNAL     = 3;
    private static final int W_CONGESTION = 3;
    private static final int W_SPEED      = 2;
    private static final int W_SECURITY   = 2;

    /**
     * Calculate the composite score for a network.
     *
     * @param rssi        RSSI in dBm (e.g., -50)
     * @param linkSpeed   link speed in Mbps (0 if unknown)
     * @param channel     Wi-Fi channel number
     * @param band        band (24, 5 or 6)
     * @param security    security string (Open / WEP / WPA / WPA2 / WPA3 / etc.)
     * @param allResults  scan results used for the congestion count
     * @return a {@link ScoreResult} with the total score and each factor's sub-score
     */
    public static ScoreResult calculate(int rssi, int linkSpeed, int channel, int band,
                                        String security, List<AccessPoint> allResults)
    {
        int signal     = signalScore(rssi);
        int speed      = speedScore(linkSpeed, band);
        int congestion = congestionScore(channel, band, allResults);
        int secScore   = securityScore(security);

        // Divides by the sum of the weights, so any weights give a weighted average. Example: -60
        // dBm gives 70, 3 APs give 56, 72 Mbps on 2.4 GHz gives 64, and WPA2 gives 78.
        // (210+168+128+156)/10 = 662/10 = 66, because integer division truncates.
        int total = (signal * W_SIGNAL
                + congestion * W_CONGESTION
                + speed * W_SPEED
                + secScore * W_SECURITY)
                / (W_SIGNAL + W_CONGESTION + W_SPEED + W_SECURITY); // ÷10

        // Every factor is already 0-100, so the average is too. The clamp keeps that true if a
        // table changes.
        return new ScoreResult(
                clamp(total, 0, 100),
                signal, speed, congestion, secScore);
    }

    // ── 1. Signal-Strength  (×3) ──────────────────────────────────────────
    //
    // Maps dBm to 0-100, interpolating linearly inside each bracket.
    //   ≥ -45 dBm → 100
    //   ≥ -55 dBm →  80
    //   ≥ -62 dBm →  66
    //   ≥ -70 dBm →  50
    //   ≥ -78 dBm →  30
    //   ≥ -88 dBm →   6
    //   < -88 dBm →   0

    private static int signalScore(int rssi)
    {
        if (rssi >= 0)             return 42;   // non-negative reading: treated as unknown
        if (rssi >= -45)           return 100;
        // Example: -50 dBm is halfway from -55 to -45, giving 80 + 0.5 × 20 = 90.
        if (rssi >= -55)           return interpolate(rssi, -55, -45, 80, 100);
        if (rssi >= -62)           return interpolate(rssi, -62, -55, 66, 80);
        if (rssi >= -70)           return interpolate(rssi, -70, -62, 50, 66);
        if (rssi >= -78)           return interpolate(rssi, -78, -70, 30, 50);
        if (rssi >= -88)           return interpolate(rssi, -88, -78, 6,  30);
        return 0; // < -88: dead zone
    }

    // ── 2. Congestion  (×3) ──────────────────────────────────────────────
    //
    // Counts how many APs operate on the same channel (± 4 channels
    // on the 2.4 GHz band, exact match on 5/6 GHz). Fewer neighbors → higher.
    //   0-1 networks → 84
    //   2  → 70
    //   3  → 56
    //   4  → 44
    //   5-6 → 32
    //   7-9 → 18
    //   10-12 → 8
    //   13+ → 3

    private static int congestionScore(int channel, int band, List<AccessPoint> allResults)
    {
        // A null list or a non-positive channel or band gives the neutral 42. The list is counted
        // as given, so a scored AP that is in it counts itself once.
        if (allResults == null || channel <= 0 || band <= 0) return 42; // no data
        int count = 0;
        for (AccessPoint ap : allResults)
        {
            if (ap == null || ap.getBand() != band) continue;
            int ch = ap.getChannel();
            // Example: channel 6 counts every AP on channels 2 to 10, including channel 6 itself.
            if (band == 24)
            {
                // 2.4 GHz: neighbors within ± 4 channels overlap
                if (Math.abs(ch - channel) <= 4) count++;
            }
            else
            {
                // 5 / 6 GHz: only exact channel matters (no overlap)
                if (ch == channel) count++;
            }
        }
        if (count <= 1)  return 84;
        if (count == 2)  return 70;
        if (count == 3)  return 56;
        if (count == 4)  return 44;
        if (count <= 6)  return 32;
        if (count <= 9)  return 18;
        if (count <= 12) return 8;
        return 3;
    }

    // ── 3. Throughput / Speed-Capability  (×2) ──────────────────────────
    //
    // Link speed relative to a band maximum:
    //   2.4 GHz: 6 Mbps floor  → 180 Mbps ceiling
    //   5 GHz:   40 Mbps floor → 866 Mbps ceiling
    //   6 GHz:   80 Mbps floor → 1600 Mbps ceiling
    //
    // Piecewise linear:
    //   base..low     → 8-30
    //   low..mid      → 30-52
    //   mid..hi       → 52-72
    //   hi..engine    → 72-100
    //   below base    → 5

    private static int speedScore(int linkSpeed, int band)
    {
        if (linkSpeed <= 0)  return 42;   // unknown → conservative-mid
        int base, low, mid, hi, engine;
        // Any band other than 6 or 5, including unknown values, uses the 2.4 GHz table.
        if (band == 6)
        {
            base = 80;   low = 200; mid = 400; hi = 800;  engine = 1600;
        }
        else if (band == 5)
        {
            base = 40;   low = 108; mid = 216; hi = 433;  engine = 866;
        }
        else // 2.4 GHz
        {
            base = 6;    low = 22;  mid = 45;  hi = 90;   engine = 180;
        }

        if (linkSpeed >= engine) return 100;
        if (linkSpeed >= hi)     return interpolate(linkSpeed, hi, engine, 72, 100);
        // Example on 2.4 GHz: 72 Mbps is 27/45 = 0.6 of the way from 45 to 90, giving 52 + 0.6 ×
        // 20 = 64.
        if (linkSpeed >= mid)    return interpolate(linkSpeed, mid, hi, 52, 72);
        if (linkSpeed >= low)    return interpolate(linkSpeed, low, mid, 30, 52);
        if (linkSpeed >= base)   return interpolate(linkSpeed, base, low, 8, 30);
        return 5;
    }

    // ── 4. Security  (×2) ─────────────────────────────────────────────────
    //
    // Stepped scale with clear gaps so differences are unambiguous.
    //   WPA3 → 100
    //   WPA2 →  78
    //   WPA  →  48
    //   WEP  →  12
    //   Open →   0

    private static int securityScore(String sec)
    {
        // Matching is exact and case-sensitive. "wpa2" or a combined label like "WPA2/WPA3" falls
        // to the default 55, which ranks above WPA.
        if (sec == null) return 55;
        switch (sec)
        {
            case "WPA3": return 100;
            case "WPA2": return 78;
            case "WPA":  return 48;
            case "WEP":  return 12;
            case "Open": return 0;
            default:     return 55;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static int interpolate(int val, int vA, int vB, int lA, int lB)
    {
        // Equal bounds would divide by zero, so lA is returned. t is clamped to 0-1, so values
        // outside the range give lA or lB.
        if (vB == vA) return lA;
        float t = (float) (val - vA) / (vB - vA);
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        return Math.round(lA + t * (lB - lA));
    }

    private static int clamp(int val, int min, int max)
    {
        return val < min ? min : (val > max ? max : val);
    }

}
