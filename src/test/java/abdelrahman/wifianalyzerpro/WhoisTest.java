package abdelrahman.wifianalyzerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The Who-is jobs over loopback: the test's SSDP responder and web server are the LAN (gateway .1, phone .5, a TV .2). */
@RunWith(RobolectricTestRunner.class)
public class WhoisTest {
    private Application app;
    private DatagramSocket ssdp;
    private HttpServer tv;
    private final TimeZone zone = TimeZone.getDefault();

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestWork.loopback();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wm).setDhcpInfo(dhcp);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        ssdp = new DatagramSocket(1900, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    ssdp.receive(p);
                    for (String ip : new String[]{"127.0.0.1", "127.0.0.2", "127.0.0.5"}) {
                        byte[] r = ("HTTP/1.1 200 OK\r\nLOCATION: http://" + ip + ":1/d.xml\r\n\r\n").getBytes();
                        ssdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {
            }
        }).start();
        tv = HttpServer.create(new InetSocketAddress("127.0.0.2", 8008), 0);
        tv.createContext("/ssdp/device-desc.xml", x -> {
            byte[] b = "<root><friendlyName>Living Room TV</friendlyName></root>".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        tv.start();
    }

    @After public void tearDown() {
        ssdp.close();
        tv.stop(0);
        BillingClient.ownedPurchases.clear();
        com.sollevia.ipscannerlib.DeviceScanner.targetAddressOverride = null;
        TimeZone.setDefault(zone);
    }

    private static void runUntil(BooleanSupplier done, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void pro() {
        try {
            BillingClient.ownedPurchases.add(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"lifetime\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}", ""));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private void cache(String ip, String name) {
        WhoisPrewarm.saveNetCache(app, "127.0.0.1", Collections.singletonList(new WhoisPrewarm.CachedDevice(ip, "", name)));
    }

    private MainActivity openWhoisPage() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("openWhoisTab", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    private static ResultItem row(MainActivity a, String ip) {
        ListView l = a.findViewById(R.id.deviceList);
        for (int i = 0; i < l.getCount(); i++) if (((ResultItem) l.getItemAtPosition(i)).getIp().equals(ip)) return (ResultItem) l.getItemAtPosition(i);
        return null;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test(timeout = 90000)
    public void pageScansTheLanAndListsNamedTypedDevicesWithRouterAndPhonePinned() throws Exception {
        MainActivity a = openWhoisPage();
        runUntil(() -> row(a, "127.0.0.2") != null && a.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 60);

        ListView l = a.findViewById(R.id.deviceList);
        // Where a ping tool exists, every 127.0.0.x answers the sweep too.
        assertTrue(l.getCount() >= 3);
        assertEquals(String.valueOf(l.getCount()), text(a, R.id.deviceCountText));
        assertTrue(((ResultItem) l.getItemAtPosition(0)).isPinned() && ((ResultItem) l.getItemAtPosition(1)).isPinned());
        assertEquals(app.getString(R.string.detail_router_title), row(a, "127.0.0.1").getStatusText());
        assertEquals("Living Room TV", row(a, "127.0.0.2").title);
        assertEquals("TV", row(a, "127.0.0.2").getStatusText());
        assertTrue(text(a, R.id.scanProgressText), text(a, R.id.scanProgressText).contains("0 minutes ago"));
    }

    @Test(timeout = 90000)
    public void dashboardPrewarmFillsTheCacheThatTheProPageShowsAtOnce() throws Exception {
        pro();
        java.lang.reflect.Field once = WhoisPrewarm.class.getDeclaredField("cacheReady");
        once.setAccessible(true);
        once.set(null, false); // one pre-scan per process: earlier tests in this JVM may have used it
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.viewPager.setCurrentItem(a.viewPager.getAdapter().getItemCount() - 1, false);
        runUntil(() -> WhoisPrewarm.loadFreshNetCache(app, "127.0.0.1") != null
                && WhoisPrewarm.loadFreshNetCache(app, "127.0.0.1").size() >= 3, 40);

        a.handleNotificationIntent(new Intent().putExtra("openWhoisTab", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(WhoisPrewarm.loadFreshNetCache(app, "127.0.0.1").size(), ((ListView) a.findViewById(R.id.deviceList)).getCount());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void freeRefreshPastTheDailyAllowanceShowsTheLimitSheetThenThePaywall() {
        cache("127.0.0.9", "Printer");
        ScanMeter.incrementScanCount(app);
        MainActivity a = openWhoisPage();
        assertEquals("Printer", row(a, "127.0.0.9").title);
        a.findViewById(R.id.statusCard).performClick();
        android.app.AlertDialog sheet = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        sheet.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent gate = shadowOf(a).getNextStartedActivity();
        assertEquals(ProActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals("whois_tab", gate.getStringExtra("pro_source"));
    }

    @Test
    public void tappingARowOpensTheDetailSheetAndARenameShowsInTheList() {
        pro();
        cache("127.0.0.9", "Printer");
        MainActivity a = openWhoisPage();
        ListView l = a.findViewById(R.id.deviceList);
        l.performItemClick(null, 0, 0);
        android.widget.FrameLayout sheet = a.findViewById(R.id.ra2);
        View pill = null;
        for (View v : sheet.getTouchables()) if (v instanceof TextView && ((TextView) v).getText().toString().equals(app.getString(2131886680))) pill = v;
        pill.performClick();
        android.app.Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.saveDeviceNameEditText)).setText("Office Printer");
        edit.findViewById(R.id.saveDeviceCloseImage).performClick();
        assertEquals("Office Printer", row(a, "127.0.0.9").title);
    }

    @Test(timeout = 90000)
    public void theBellSeedsTheBaselineAndTheWatchWorkerNotifiesANewDeviceAndUpdatesTheWidget() throws Exception {
        pro();
        NewNetworkDetectorTest.localHour(12);
        WorkManager wm = TestWork.init(app);
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        int widget = shadowOf(mgr).createWidget(WhoisWidget.class, R.layout.whois_widget);
        cache("127.0.0.9", "Printer");
        MainActivity a = openWhoisPage();
        a.findViewById(R.id.alertToggle).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(NewDeviceDetector.areAlertsEnabled(app));
        assertEquals(1, wm.getWorkInfosForUniqueWork("new_device_watch").get().size());

        Thread run = new Thread(() -> wm.enqueue(OneTimeWorkRequest.from(NewDeviceWatchWorker.class)));
        run.start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        runUntil(() -> !run.isAlive(), 40);
        Notification n = shadowOf(nm).getNotification(4713);
        assertEquals("wifi_new_device", n.getChannelId());
        assertNotEquals(app.getString(R.string.whois_widget_no_new_devices),
                ((TextView) shadowOf(mgr).getViewFor(widget).findViewById(R.id.whois_widget_line3)).getText().toString());
    }

    @Test
    public void placingTheWidgetSchedulesTheWatchAndATapOpensTheWhoisPage() throws Exception {
        WorkManager wm = TestWork.init(app);
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        int id = shadowOf(mgr).createWidget(WhoisWidget.class, R.layout.whois_widget);
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("new_device_watch").get().get(0).getState());
        View v = shadowOf(mgr).getViewFor(id);
        assertEquals(app.getString(R.string.whois_widget_no_scan), ((TextView) v.findViewById(R.id.whois_widget_line2)).getText().toString());
        v.findViewById(R.id.whois_widget_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        ScanMeter.incrementScanCount(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(a.findViewById(R.id.deviceList));
    }

    @Test
    public void removingTheLastWidgetStopsTheWatchOnlyWhenAlertsAreOffToo() throws Exception {
        WorkManager wm = TestWork.init(app);
        new WhoisWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        android.content.SharedPreferences alerts = app.getSharedPreferences("new_device_detector", Context.MODE_PRIVATE);
        alerts.edit().putBoolean("alerts_enabled", true).commit();
        new WhoisWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("new_device_watch").get().get(0).getState());
        alerts.edit().putBoolean("alerts_enabled", false).commit();
        new WhoisWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("new_device_watch").get().get(0).getState());
    }

    @Test
    public void launchIntentAndMenuOpenTheWhoisScreenWhichFollowsWifiGoingDownAndUp() throws Exception {
        cache("127.0.0.9", "Printer");
        ScanMeter.incrementScanCount(app);
        // Remote Config's whoisFreeTab off: no Who-is page, so the launch intent opens the Who-is screen.
        java.lang.reflect.Field rc = FirebaseRemoteConfig.class.getDeclaredField("instance");
        rc.setAccessible(true);
        rc.set(null, null);
        java.io.File config = java.io.File.createTempFile("remote_config", ".json");
        System.setProperty("firebase.remoteconfig.file", config.getPath());
        java.nio.file.Files.write(config.toPath(), "{\"whoisFreeTab\": \"false\"}".getBytes());
        MainActivity main;
        try {
            main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("openWhoisTab", true)).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(WhoisActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.clearProperty("firebase.remoteconfig.file");
            config.delete();
            rc.set(null, null);
        }
        new MenuItemClickListener(main).onMenuItemClick(new RoboMenuItem(R.id.action_whois));
        Intent screen = shadowOf(main).getNextStartedActivity();
        WhoisActivity a = Robolectric.buildActivity(InfoActivity.class, screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView l = a.findViewById(R.id.deviceList);
        assertEquals(1, l.getCount());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, l.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.settingsLink).getVisibility());
        a.findViewById(R.id.settingsLink).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        wifi.setWifiEnabled(true);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, l.getCount());
    }
}
