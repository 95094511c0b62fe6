package abdelrahman.wifianalyzerpro;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanModelTest {

    private static AccessPoint fromScan(String bssid, int level, int freq, int widthCode, int center) {
        ScanResult r = new ScanResult();
        r.SSID = "net-" + bssid;
        r.BSSID = bssid;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = level;
        r.frequency = freq;
        r.channelWidth = widthCode;
        r.centerFreq0 = center;
        return new AccessPoint(r.SSID, r.BSSID, r.capabilities, r.level, r.frequency, r.channelWidth, r.centerFreq0);
    }

    @Test
    public void scanResultGivesChannelBandAndWidthInMhz() {
        AccessPoint ap24 = fromScan("aa:00:00:00:00:01", -63, 2437, ScanResult.CHANNEL_WIDTH_20MHZ, 0);
        assertEquals(24, ap24.getBand());
        assertEquals(6, ap24.getChannel());
        assertEquals(20, ap24.getChannelWidth());
        assertEquals("74%", ap24.formatSignal(true));

        AccessPoint ap5 = fromScan("aa:00:00:00:00:02", -50, 5180, ScanResult.CHANNEL_WIDTH_80MHZ, 5210);
        assertEquals(5, ap5.getBand());
        assertEquals(36, ap5.getChannel());
        assertEquals(80, ap5.getChannelWidth());
        assertEquals(42, ap5.getCenterChannel());
    }

    @Test
    public void bestChannelIsTheLeastCrowded() {
        List<AccessPoint> aps = Arrays.asList(
                fromScan("aa:00:00:00:00:01", -45, 2412, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                fromScan("aa:00:00:00:00:02", -55, 2437, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                fromScan("aa:00:00:00:00:03", -88, 2462, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                fromScan("aa:00:00:00:00:04", -50, 5180, ScanResult.CHANNEL_WIDTH_80MHZ, 5210));

        WifiChannelRater.ChannelAnalysis a24 = WifiChannelRater.analyzeChannels(aps, WifiChannelRater.WifiBand.GHZ_24, null, false, false);
        assertEquals(3, a24.networkCount);
        assertEquals(11, a24.bestChannel.channel);

        // The 80 MHz network covers 36-48, so the first clear channel is 52.
        WifiChannelRater.ChannelAnalysis a5 = WifiChannelRater.analyzeChannels(aps, WifiChannelRater.WifiBand.GHZ_5, null, false, false);
        assertEquals(52, a5.bestChannel.channel);
        assertEquals(100, a5.bestChannel.quality);
    }
}
