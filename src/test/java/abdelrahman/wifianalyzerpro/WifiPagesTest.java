package abdelrahman.wifianalyzerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.jjoe64.graphview.series.BaseSeries;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The pager's Wi-Fi pages on scan results fed through the platform WifiManager, and the scan rules under them. */
@RunWith(RobolectricTestRunner.class)
public class WifiPagesTest {
    private static final String HOME = "aa:00:00:00:00:01", CAFE = "aa:00:00:00:00:02", OFFICE = "aa:00:00:00:00:03", SIX = "aa:00:00:00:00:04";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = app.getSystemService(WifiManager.class);
    private ActivityController<MainActivity> controller;

    private static ScanResult scan(String ssid, String bssid, int level, int freq, int width, int center, long ageSeconds) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = level;
        r.frequency = freq;
        r.channelWidth = width;
        r.centerFreq0 = center;
        r.timestamp = (SystemClock.elapsedRealtime() - ageSeconds * 1000) * 1000;
        return r;
    }

    private static ScanResult home(int level) { return scan("home", HOME, level, 2437, ScanResult.CHANNEL_WIDTH_20MHZ, 2437, 0); }
    private static ScanResult cafe(int level) { return scan("cafe", CAFE, level, 2412, ScanResult.CHANNEL_WIDTH_40MHZ, 2422, 0); }
    private static ScanResult office() { return scan("office", OFFICE, -55, 5180, ScanResult.CHANNEL_WIDTH_80MHZ, 5210, 0); }

    @Before
    public void setUp() {
        TestWork.loopback();
        // The scanner is a process singleton; each test gets its own on the test's application.
        ReflectionHelpers.setStaticField(WifiScanner.class, "instance", null);
        MainActivity.useAdjustedApList = false;
        MainActivity.scanThrottleEnabled = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        feed(home(-40), cafe(-70), office(), scan("six", SIX, -60, 6135, ScanResult.CHANNEL_WIDTH_20MHZ, 6135, 0));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID(HOME);
        shadowOf(info).setRssi(-40);
        shadowOf(info).setFrequency(2437);
        shadowOf(wm).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void feed(ScanResult... results) {
        shadowOf(wm).setScanResults(new ArrayList<>(Arrays.asList(results)));
    }

    /** A scan completes: the platform announces new results. */
    private void deliver(ScanResult... results) {
        feed(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    /** Starts the app from its launcher and selects the tab of the given screen type. */
    private MainActivity startOnPage(int type) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = controller.get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List<Integer> types = ReflectionHelpers.getField(a, "menuItems");
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(types.indexOf(type)).select();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return a;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The labels GraphView draws, one per access point shown. */
    private static List<String> graphLabels(View graph) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        graph.layout(0, 0, 480, 320);
        graph.draw(canvas);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            String t = shadowOf(canvas).getDrawnTextEvent(i).text;
            if (t.contains("(~")) labels.add(t.substring(0, t.indexOf(" (~")));
        }
        return labels;
    }

    @Test
    public void networkListShowsTheBandsAccessPointsWithTheConnectedOneMarked() {
        MainActivity a = startOnPage(0);
        ListView list = a.findViewById(R.id.wifi_list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("home", text(first, R.id.ssid));
        assertEquals(Color.parseColor("#FF3200"), ((TextView) first.findViewById(R.id.ssid)).getCurrentTextColor());
        assertEquals("CH 6", text(first, R.id.channel));
        assertEquals("2.4 GHz", text(first, R.id.band));
        assertEquals("WPA2", text(first, R.id.status));
        assertEquals("DIGITAL EQUIPMENT CORPORATION", text(first, R.id.vendor)); // aa:00:00 in the IEEE list
        assertEquals(Color.parseColor("#FFC200"), ((TextView) second.findViewById(R.id.ssid)).getCurrentTextColor());
        assertEquals(View.GONE, second.findViewById(R.id.layoutDetails).getVisibility());

        shadowOf(app).clearNextStartedActivities();
        first.findViewById(R.id.imgSpeedtestBtn).performClick();
        assertEquals(SpeedTestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        a.selectBand(5);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("CH 36", text(list.getAdapter().getView(0, null, list), R.id.channel));

        deliver();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void channelRatingListsTheBestChannelFirst() {
        MainActivity a = startOnPage(1);
        ListView list = a.findViewById(R.id.channel_rating_list);
        assertEquals(13, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.channel_rating_row, 11, 100, 0), list.getAdapter().getItem(0));
        int previous = 100;
        for (int i = 1; i < 13; i++) {
            int quality = Integer.parseInt(((String) list.getAdapter().getItem(i)).replaceAll(".* (\\d+)% .*", "$1"));
            assertTrue(quality <= previous);
            previous = quality;
        }
    }

    @Test
    public void channelGraphDrawsTheBandAndTheSelectedSixGhzSubBand() {
        MainActivity a = startOnPage(2);
        View graph = a.findViewById(R.id.channel_graph);
        assertEquals(Arrays.asList("home*", "cafe"), graphLabels(graph));

        a.selectBand(6);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sub_band_panel).getVisibility());
        assertTrue(graphLabels(graph).isEmpty());
        a.findViewById(R.id.sub_band_tab_1).performClick();
        assertEquals(Arrays.asList("six"), graphLabels(graph));
    }

    @Test
    public void channelGraphShowsItsDemoInLimitedMode() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        MainActivity a = startOnPage(2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.graph_empty_banner).getVisibility());
        assertEquals(Arrays.asList("Demo 1", "Demo 2", "Demo 3", "Demo 4", "Demo 5", "Demo 6", "Demo 7"),
                graphLabels(a.findViewById(R.id.channel_graph)));
    }

    @Test
    public void signalHistoryDrawsOneLinePerBssidAndKeepsTheAdviceDismissed() throws Exception {
        MainActivity a = startOnPage(3);
        WifiChartFragment chart = (WifiChartFragment) a.getSupportFragmentManager().findFragmentByTag("f" + a.viewPager.getCurrentItem());
        assertEquals(2, chart.seriesMap.size());
        BaseSeries<?> connected = (BaseSeries<?>) chart.seriesMap.get(HOME.toUpperCase());
        assertEquals("home*", connected.getTitle());
        // The refresh timer runs on its own thread and posts each tick to the main thread.
        for (int i = 0; i < 200 && !connected.getValues(0, 1e9).hasNext(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(-40.0, ((com.jjoe64.graphview.series.DataPointInterface) connected.getValues(0, 1e9).next()).getY(), 0);

        a.findViewById(R.id.btn_Clear).performClick();
        assertTrue(chart.seriesMap.isEmpty());

        assertEquals(View.VISIBLE, a.findViewById(R.id.advice_container).getVisibility());
        a.findViewById(R.id.advice_close).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.advice_container).getVisibility());
        controller.pause().stop().destroy();
        a = startOnPage(3);
        assertEquals(View.GONE, a.findViewById(R.id.advice_container).getVisibility());
    }

    @Test
    public void scannerDropsResultsOlderThan120SecondsButKeepsTheConnectedOne() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        WifiScanner scanner = WifiScanner.getInstance(app);
        deliver(scan("home", HOME, -40, 2437, 0, 0, 200), scan("cafe", CAFE, -70, 2412, 0, 0, 121), scan("office", OFFICE, -55, 5180, 0, 0, 119));
        List<String> kept = new ArrayList<>();
        for (Object ap : scanner.getDisplayResults()) kept.add(((AccessPoint) ap).getBssid());
        assertEquals(Arrays.asList(HOME, OFFICE), kept);
    }

    @Test
    public void throttledScannerMergesRepeatedScansFromItsHistory() {
        MainActivity.useAdjustedApList = true;
        MainActivity.scanThrottleEnabled = true;
        WifiScanner scanner = WifiScanner.getInstance(app);
        deliver(home(-40), cafe(-70), office());
        for (int i = 0; i < 3; i++) deliver(home(-40), office());
        assertEquals(2, scanner.getDisplayResults().size());

        // A fifth identical scan shows everything the last four scans saw, the connected network unchanged.
        deliver(home(-40), office());
        List<String> shown = new ArrayList<>();
        for (Object o : scanner.getDisplayResults()) {
            AccessPoint ap = (AccessPoint) o;
            shown.add(ap.getBssid());
            if (ap.getBssid().equals(HOME)) assertEquals(-40, ap.getLevel());
        }
        assertTrue(shown.containsAll(Arrays.asList(HOME, CAFE, OFFICE)));

        deliver(cafe(-70));
        assertEquals(1, scanner.getDisplayResults().size());

        // Empty scans past the first four restart the history, so the next real scan shows.
        for (int i = 0; i < 4; i++) deliver();
        deliver(home(-40));
        assertEquals(HOME, ((AccessPoint) scanner.getDisplayResults().get(0)).getBssid());
    }

    /** The smallest screen on the scan base the tool screens share. */
    public static class ScanScreen extends WifiScanActivity {
    }

    @Test
    public void scanScreensKeepAccessPointsMissingFromALaterScanAtLevelZero() {
        ScanScreen s = Robolectric.buildActivity(ScanScreen.class).setup().get();
        deliver(home(-40), cafe(-70));
        deliver(home(-50));
        assertEquals(2, s.networks.size());
        assertEquals(-50, ((AccessPoint) s.networks.get(0)).getLevel());
        assertEquals(0, ((AccessPoint) s.networks.get(1)).getLevel());
        deliver(cafe(-60));
        assertEquals(0, ((AccessPoint) s.networks.get(0)).getLevel());
        assertEquals(-60, ((AccessPoint) s.networks.get(1)).getLevel());
    }
}
