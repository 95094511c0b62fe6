package abdelrahman.wifianalyzerpro;

import java.util.Locale;

/**
 * One access point from a Wi-Fi scan, built from the fields of a platform ScanResult. The channel
 * width arrives as the ScanResult code (0 = 20 MHz ... 5 = 320 MHz) and is kept in MHz. A level of
 * 0 means the access point was not seen in the latest scan.
 */
public class AccessPoint {

    /** 2.4 GHz channel axis; the index is the channel number (1..14). */
    static final int[] BAND_24_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    /** 20 MHz channels of 5 GHz. */
    static final int[] BAND_5_CHANNELS = {36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116,
            120, 124, 128, 132, 136, 140, 144, 149, 153, 157, 161, 165};
    /** 20 MHz channels of 6 GHz: 1, 5, ... 233. */
    static final int[] BAND_6_CHANNELS = new int[59];
    /** 5 GHz graph axis in steps of two, so that 40/80/160 MHz centre channels have a slot. */
    static final int[] channels5Ghz = new int[47];
    private static final int[] WIDTH_MHZ = {20, 40, 80, 160, 160, 320};
    private static final int[] PALETTE = {0xFF26D6E6, 0xFFFFB347, 0xFF35F2A0, 0xFFA779FF,
            0xFFFF6B6B, 0xFFFFEB3B, 0xFF64C8FF, 0xFFFF80AB, 0xFF8BC34A, 0xFFFFFFFF};

    static {
        for (int i = 0; i < BAND_6_CHANNELS.length; i++) BAND_6_CHANNELS[i] = 1 + 4 * i;
        // 36..64, 100..144, 149..165
        for (int i = 0; i < channels5Ghz.length; i++) {
            channels5Ghz[i] = i < 15 ? 36 + 2 * i : i < 38 ? 100 + 2 * (i - 15) : 149 + 2 * (i - 38);
        }
    }

    private final String ssid;
    private final String bssid;
    private final String capabilities;
    private final int frequency;
    private final int channelWidth;
    private final int centerFrequency;
    private final int baseLevel;
    private int level;
    private int scanCount = 1;
    private int wifiStandard;

    public AccessPoint(String ssid, String bssid, String capabilities, int level, int frequency,
                       int channelWidthCode, int centerFreq0) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.level = level;
        this.baseLevel = level;
        this.frequency = frequency;
        this.channelWidth = channelWidthCode >= 0 && channelWidthCode < WIDTH_MHZ.length ? WIDTH_MHZ[channelWidthCode] : 20;
        this.centerFrequency = centerFreq0;
    }

    public AccessPoint(AccessPoint other) {
        this.ssid = other.ssid;
        this.bssid = other.bssid;
        this.capabilities = other.capabilities;
        this.level = other.level;
        this.baseLevel = other.baseLevel;
        this.frequency = other.frequency;
        this.channelWidth = other.channelWidth;
        this.centerFrequency = other.centerFrequency;
        this.scanCount = other.scanCount;
        this.wifiStandard = other.wifiStandard;
    }

    public static int channelFor24Ghz(int frequency) {
        return frequency == 2484 ? 14 : (frequency - 2407) / 5;
    }

    public static int channelFor5Ghz(int frequency) {
        return (frequency - 5000) / 5;
    }

    public static int channelFor6Ghz(int frequency) {
        return frequency == 5935 ? 2 : (frequency - 5950) / 5;
    }

    private static int channelOf(int band, int frequency) {
        return band == 24 ? channelFor24Ghz(frequency) : band == 5 ? channelFor5Ghz(frequency) : channelFor6Ghz(frequency);
    }

    public String getSsid() { return ssid; }
    public String getBssid() { return bssid; }
    public String getCapabilities() { return capabilities; }
    public int getFrequency() { return frequency; }
    /** Centre frequency of the whole channel (ScanResult.centerFreq0), 0 when unknown. */
    public int getCenterFrequency() { return centerFrequency; }
    /** Channel width in MHz. */
    public int getChannelWidth() { return channelWidth; }
    /** Signal in dBm; 0 when not seen in the latest scan. */
    public int getLevel() { return level; }
    /** The level this access point was first seen with. */
    public int getBaseLevel() { return baseLevel; }
    public int getScanCount() { return scanCount; }
    public void setWifiStandard(int wifiStandard) { this.wifiStandard = wifiStandard; }

    /** A non-zero level counts as a sighting. */
    public void setLevel(int level) {
        this.level = level;
        if (level != 0) scanCount++;
    }

    public void markUnseen() {
        scanCount = 0;
    }

    /** 24, 5 or 6. */
    public int getBand() {
        return frequency < 4900 ? 24 : frequency < 5925 ? 5 : 6;
    }

    public int getChannel() {
        return channelOf(getBand(), frequency);
    }

    /** Channel number at the centre of a wide channel; the primary channel when unknown. */
    public int getCenterChannel() {
        return centerFrequency > 0 ? channelOf(getBand(), centerFrequency) : getChannel();
    }

    /** 2 x (dBm + 100), within 0..100. */
    private int signalPercent() {
        return Math.max(0, Math.min(100, 2 * (level + 100)));
    }

    /** "73%" when percent is true, else "-63 dBm". */
    public String formatSignal(boolean percent) {
        return percent ? signalPercent() + "%" : level + " dBm";
    }

    /** Mode 0: a fixed colour per BSSID; any other mode: the colour of the signal strength. */
    public int getColor(int mode) {
        if (mode != 0) return SignalColorScale.colorForLevel(signalPercent());
        return PALETTE[Math.floorMod(bssid == null ? 0 : bssid.hashCode(), PALETTE.length)];
    }

    /**
     * Free-space distance estimate from level and frequency, e.g. "4.3 m"; unit 0 = metres,
     * otherwise feet.
     */
    public String getDistance(int unit) {
        double metres = Math.pow(10.0, (27.55 - 20 * Math.log10(frequency) - level) / 20.0);
        return unit == 0 ? String.format(Locale.US, "%.1f m", metres) : String.format(Locale.US, "%.1f ft", metres * 3.2808);
    }
}
