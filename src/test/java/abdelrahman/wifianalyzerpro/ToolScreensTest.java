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
                    : "<script>AMSspeedTest.setSpeed('45.26','12','3')</script>".getBytes();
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
        HomeScreenTest.connect(app, "Home", -58, 2437);
        ScanResult r = new ScanResult();
        r.SSID = "Home";
        r.BSSID = "aa:bb:cc:dd:ee:01";
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = -58;
        r.frequency = 2437;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(r));
    }

    @After
    public void stop() {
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
        SpeedTestActivity a = Robolectric.buildActivity(SpeedTestActivity.class, new Intent(app, SpeedTestActivity.class)).setup().get();
        WebView web = a.findViewById(2131297513);
        settle(() -> SpeedTestActivity.SPEED_TEST_URL.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(SpeedTestActivity.SPEED_TEST_URL, shadowOf(web).getLastLoadedUrl());
        a.refreshTask.run();
        assertEquals("Home", text(a, 2131296573));
        assertEquals("CH 6", text(a, 2131296563));

        shadowOf(web).getWebViewClient().onPageFinished(web, SpeedTestActivity.SPEED_TEST_URL);
        a.findViewById(2131297546).performClick();
        assertEquals("javascript:btnStartClick()", shadowOf(web).getLastLoadedUrl());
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
    }
}
