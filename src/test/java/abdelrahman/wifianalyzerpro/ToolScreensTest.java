package abdelrahman.wifianalyzerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    HttpServer server;
    Application app;
    String base;

    @Before
    public void loopback() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] page = x.getRequestURI().getPath().equals("/generate_204") ? new byte[0]
                    : ("<script>function btnStartClick() { AMSspeedTest.setCurrentSpeedProgress('12.31');"
                    + " AMSspeedTest.setSpeed('45.26', '12', '3'); }</script>").getBytes();
            x.sendResponseHeaders(page.length == 0 ? 204 : 200, page.length == 0 ? -1 : page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        SpeedTestActivity.SPEED_TEST_URL = base + "/speedtest.html";
        WiFiDiagnosticsTool.probeUrl = base + "/generate_204";
        WiFiDiagnosticsTool.probeHost = "127.0.0.1";
        WiFiDiagnosticsTool.probePort = server.getAddress().getPort();
        RouterSettingsActivity.gatewayHost = "127.0.0.1:" + server.getAddress().getPort();
        com.sollevia.ipscannerlib.DeviceScanner.targetAddressOverride = "127.0.0.1";
        AiAnalysisActivity.endpoint = base + "/";
        app = RuntimeEnvironment.getApplication();
        MainActivity.hiddenNetworkLabel = app.getString(2131886388);
        MainActivity.aliasList = new ArrayList();
        ReflectionHelpers.setStaticField(WifiScanner.class, "instance", null);
        HomeScreenTest.connect(app, "Home", -58, 2437);
        scan(ap("Home", "aa:bb:cc:dd:ee:01", -58, 2437, 0, 0));
    }

    static ScanResult ap(String ssid, String bssid, int level, int freq, int width, int center) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = level;
        r.frequency = freq;
        r.channelWidth = width;
        r.centerFreq0 = center;
        return r;
    }

    void scan(ScanResult... results) {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
    }

    final ArrayList<ActivityController<?>> launched = new ArrayList<>();

    /** Starts a screen as the app does, with an explicit intent. */
    <T extends Activity> T launch(Class<T> c) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, new Intent(app, c)).setup();
        launched.add(ctl);
        idle();
        return ctl.get();
    }

    @After
    public void stop() {
        for (ActivityController<?> c : launched) c.pause();
        server.stop(0);
        MainActivity.billingHelper = null;
        BillingClient.ownedPurchases.clear();
    }

    /** The billing the app sets up in MainActivity, for a paid or a free user. */
    void billing(boolean paid) throws Exception {
        if (paid) BillingClient.ownedPurchases.add(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"lifetime\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}", ""));
        MainActivity.billingHelper = new BillingManager(Robolectric.buildActivity(Activity.class).setup().get(),
                (BillingUpdatesListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{BillingUpdatesListener.class}, (p, m, a) -> null));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background probes against the loopback server finish and their results reach the UI. */
    static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle();
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void speedTestPageBridgeDrivesGaugeAndSavesAtMostFiftyResults() throws Exception {
        billing(true);
        MainActivity.dataHistory = new ArrayList();
        for (int i = 0; i < 50; i++)
            MainActivity.dataHistory.add(new SpeedSample(0, "old" + i, "", "", "", "", "", "", "1.0"));
        SpeedTestActivity a = launch(SpeedTestActivity.class);
        WebView web = a.findViewById(2131297513);
        settle(() -> SpeedTestActivity.SPEED_TEST_URL.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(SpeedTestActivity.SPEED_TEST_URL, shadowOf(web).getLastLoadedUrl());
        a.refreshTask.run();
        assertEquals("Home", text(a, 2131296573));
        assertEquals("CH 6", text(a, 2131296563));

        shadowOf(web).getWebViewClient().onPageFinished(web, SpeedTestActivity.SPEED_TEST_URL);
        a.findViewById(2131297546).performClick();
        assertEquals("javascript:btnStartClick()", shadowOf(web).getLastLoadedUrl());
        // The page's btnStartClick calls the bridge; Robolectric runs no script, so the test makes its calls.
        SpeedTestJsInterface bridge = (SpeedTestJsInterface) shadowOf(web).getJavascriptInterface("AMSspeedTest");
        bridge.setCurrentSpeedProgress("12.31");
        assertEquals("12.4", ReflectionHelpers.getField(a.findViewById(2131297512), "text"));
        bridge.setSpeed("45.26", "12", "3");
        idle();
        assertEquals("45.3", ReflectionHelpers.getField(a.findViewById(2131297512), "text"));
        assertEquals("12ms", text(a, 2131296939));
        assertEquals("3ms", text(a, 2131296835));
        assertEquals(50, MainActivity.dataHistory.size());
        SpeedSample last = (SpeedSample) MainActivity.dataHistory.get(49);
        assertEquals("old1", ((SpeedSample) MainActivity.dataHistory.get(0)).ssid);
        assertEquals("Home ▼ 45.3 Mbps CH 6", last.ssid + " " + last.download + " " + last.channel);
        // A second result of the same run is not saved and drops no saved one.
        bridge.setSpeed("50", "10", "2");
        idle();
        assertEquals(50, MainActivity.dataHistory.size());

        // A page error stops the test: the message shows and the page is loaded afresh.
        MainActivity.speedTestFailedText = app.getString(R.string.speed_test_failed);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        a.findViewById(2131297546).performClick();
        bridge.onError("timeout");
        assertEquals(MainActivity.speedTestFailedText, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("_", ReflectionHelpers.getField(a.findViewById(2131297512), "text"));
        assertEquals(SpeedTestActivity.SPEED_TEST_URL, shadowOf(web).getLastLoadedUrl());

        // A page that never answers: after 45 s the watchdog stops the test.
        shadowOf(web).getWebViewClient().onPageFinished(web, SpeedTestActivity.SPEED_TEST_URL);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        a.findViewById(2131297546).performClick();
        assertTrue(SpeedTestActivity.testRunning);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(45));
        assertFalse(SpeedTestActivity.testRunning);
        assertEquals(SpeedTestActivity.SPEED_TEST_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void toolGatesShowForAFreeUserAndLeadToThePurchaseFlow() throws Exception {
        // With no billing set up the process was restarted: the screen closes and the app starts over.
        Activity orphan = launch(SpeedHistoryActivity.class);
        assertTrue(orphan.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(orphan).getNextStartedActivity().getComponent().getClassName());
        billing(false);
        Object[][] screens = {{SpeedTestActivity.class, 2131296760}, {SignalTracker.class, R.id.proGateLayout},
                {WiFiDiagnosticsTool.class, R.id.proGateLayout}, {AdvancedSettings.class, R.id.perm_prompt_screen_1}};
        for (Object[] screen : screens) {
            Activity a = launch((Class<? extends Activity>) screen[0]);
            View gate = a.findViewById((Integer) screen[1]);
            assertEquals(View.VISIBLE, gate.getVisibility());
            gate.performClick();
            assertEquals(ProActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void historyListsSavedTestsDeletesBySwipeAndGraphsDownloads() throws Exception {
        billing(false);
        MainActivity.dataHistory = new ArrayList(Arrays.asList(
                new SpeedSample(0, "A", "▼ 10.0 Mbps", "CH 6", "-50dBm", "Ping: 5ms", "Jitter: 1ms", "d1", "10.0"),
                new SpeedSample(0, "B", "▼ 20.5 Mbps", "CH 6", "-50dBm", "Ping: 5ms", "Jitter: 1ms", "d2", "20.5")));
        SpeedHistoryActivity a = launch(SpeedHistoryActivity.class);
        android.widget.ListView list = a.findViewById(R.id.speedHistory);
        android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("A", ((TextView) row.findViewById(R.id.wfl_ssid_text)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        java.util.Iterator<?> points = a.series[0].getValues(0, 10);
        assertEquals(10.0, ((com.jjoe64.graphview.series.DataPoint) points.next()).getY(), 0);
        assertEquals(20.5, ((com.jjoe64.graphview.series.DataPoint) points.next()).getY(), 0);

        ((android.view.ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(1, list.getAdapter().getCount());
        String saved = app.getSharedPreferences("mySettings", 0).getString("dataHistory", "");
        assertTrue(saved.contains("\"B\"") && !saved.contains("\"A\""));
    }

    @Test
    public void routerScreenOpensTheGatewayPageShowsErrorsAndLeadsToDefaultPasswords() throws Exception {
        billing(false);
        RouterSettingsActivity a = launch(RouterSettingsActivity.class);
        WebView web = a.findViewById(R.id.router_settings_webview);
        assertEquals("http://" + RouterSettingsActivity.gatewayHost, shadowOf(web).getLastLoadedUrl());
        assertTrue(a.snackbar.isShownOrQueued());
        a.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent passwords = shadowOf(a).getNextStartedActivity();
        assertEquals(DefautRouterPasswords.class.getName(), passwords.getComponent().getClassName());
        android.view.ViewGroup content = Robolectric.buildActivity(DefautRouterPasswords.class, passwords).setup().get()
                .findViewById(android.R.id.content);
        assertEquals(DefautRouterPasswords.LOGINS.length, ((android.widget.ListView) content.getChildAt(0)).getCount());

        shadowOf(web).getWebViewClient().onReceivedError(web, -6, "net::ERR_CONNECTION_REFUSED", "http://" + RouterSettingsActivity.gatewayHost);
        assertEquals(View.VISIBLE, a.findViewById(R.id.router_error_main_layout).getVisibility());
        assertTrue(text(a, R.id.loading_error).startsWith("net::ERR_CONNECTION_REFUSED"));
    }

    @Test
    public void signalTrackerListsBandSsidsAndFollowsTheChosenApsLiveSignal() throws Exception {
        billing(true);
        MainActivity.bandCode = 24;
        MainActivity.isVibrationEnabled = true;
        MainActivity.showSignalInDbm = false; // signal as a percentage ("dBmTrue" off)
        scan(ap("Home", "aa:bb:cc:dd:ee:01", -58, 2437, 0, 0), ap("Cafe", "aa:bb:cc:dd:ee:02", -70, 2412, 0, 0),
                ap("Five", "aa:bb:cc:dd:ee:03", -50, 5180, 0, 0));
        SignalTracker a = launch(SignalTracker.class);
        a.refreshTask.run();
        idle();
        a.refreshTask.run();
        com.guna.libmultispinner.MultiSelectionSpinner spinner = a.findViewById(R.id.signal_ssid_spinner);
        assertArrayEquals(new String[]{"Home", "Cafe"}, (String[]) ReflectionHelpers.getField(spinner, "items"));
        spinner.performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        a.refreshTask.run();
        com.jaygoo.widget.VerticalRangeSeekBar bar = a.findViewById(R.id.signal_seekbar);
        assertEquals(-58f, bar.getRangeSeekBarState()[0].value, 0);
        assertEquals("84%", text(a, R.id.network_name));
        assertEquals(84 * 15 / 2, a.findViewById(R.id.signal_graphics).getAnimation().getDuration());
        android.os.Vibrator vibrator = (android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        HomeScreenTest.connect(app, "Home", -45, 2437);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(-45f, bar.getRangeSeekBarState()[0].value, 0);
        a.findViewById(R.id.vibrateToggle).performClick();
        a.refreshTask.run();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void diagnosticsRatesTheConnectedNetworkAndSuggestsFreeChannels() throws Exception {
        billing(true);
        HomeScreenTest.connect(app, "Home", -58, 5180);
        // The connected 20 MHz network on 36 and 80 MHz neighbours over every other 5 GHz channel but 165.
        int[][] wide = {{5180, 5210}, {5260, 5290}, {5500, 5530}, {5580, 5610}, {5660, 5690}, {5745, 5775}};
        ArrayList<ScanResult> results = new ArrayList<>(Arrays.asList(ap("Home", "aa:bb:cc:dd:ee:01", -58, 5180, 0, 0)));
        // A mixed WPA/WPA2 router lists its WPA tag first.
        results.get(0).capabilities = "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]";
        for (int i = 0; i < wide.length; i++)
            results.add(ap("N" + i, "aa:bb:cc:dd:ff:0" + i, -60, wide[i][0], ScanResult.CHANNEL_WIDTH_80MHZ, wide[i][1]));
        scan(results.toArray(new ScanResult[0]));
        WiFiDiagnosticsTool a = launch(WiFiDiagnosticsTool.class);
        a.refreshTask.run();
        String online = app.getString(R.string.wifi_internet_connected);
        settle(() -> online.equals(text(a, R.id.internetStatusText)));
        assertEquals(online, text(a, R.id.internetStatusText));
        assertEquals(app.getString(R.string.wifi_signal_strong), text(a, R.id.signalQualityText));
        assertEquals(app.getString(R.string.wifi_security_type) + ": WPA2", text(a, R.id.securityTypeText));
        assertEquals(app.getString(R.string.wifi_link_speed) + ": 866Mbps", text(a, R.id.speedText));
        assertTrue(text(a, R.id.recommendedChannelsText).startsWith(app.getString(R.string.try_channel) + "165, "));
    }

    @Test
    public void signalQualityLabelsDependOnTheBand() throws Exception {
        billing(true);
        WiFiDiagnosticsTool a = launch(WiFiDiagnosticsTool.class);
        int[][] cases = {{-72, 24}, {-72, 5}, {-72, 6}, {-58, 24}, {-58, 5}, {-76, 6}};
        int[] labels = {R.string.wifi_signal_veryWeak, R.string.wifi_signal_weak, R.string.wifi_signal_weak,
                R.string.wifi_signal_good, R.string.wifi_signal_strong, R.string.wifi_signal_veryWeak};
        for (int i = 0; i < cases.length; i++) {
            a.updateSignal(cases[i][0], cases[i][1]);
            assertEquals(app.getString(labels[i]), text(a, R.id.signalQualityText));
        }
    }

    @Test
    public void advancedSettingsWriteTheirSettingsOnBackAndPauseAndOnlyForPremium() throws Exception {
        billing(false);
        AdvancedSettings free = launch(AdvancedSettings.class);
        boolean zoom = MainActivity.isZoomEnabled;
        ((android.widget.Switch) free.findViewById(R.id.option_three_switch)).toggle();
        assertEquals(zoom, MainActivity.isZoomEnabled);

        billing(true);
        AdvancedSettings a = launch(AdvancedSettings.class);
        ((android.widget.Switch) a.findViewById(R.id.option_three_switch)).toggle();
        assertEquals(!zoom, MainActivity.isZoomEnabled);
        ((android.widget.Switch) a.findViewById(R.id.interval_switch)).setChecked(true);
        ((TextView) a.findViewById(R.id.interval_input)).setText("5000");
        a.findViewById(R.id.back_btn).performClick();
        assertEquals(5000, MainActivity.scanIntervalMs);
        assertTrue(MainActivity.customScanInterval);
        ((android.widget.Switch) a.findViewById(R.id.size_switch)).setChecked(true);
        ((TextView) a.findViewById(R.id.size_input)).setText("40");
        launched.remove(1).pause();
        assertEquals(40, MainActivity.minStrength);
    }
}
