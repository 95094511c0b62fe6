package abdelrahman.wifianalyzerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NewNetworkDetectorTest {
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private NotificationManager nm;

    @Before public void setUp() throws Exception {
        TestWork.loopback();
        // The registrar's callback is one per process; each test is a new process with a new system.
        Field registered = NetworkCallbackRegistrar.class.getDeclaredField("networkCallback");
        registered.setAccessible(true);
        registered.set(null, null);
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        localHour(12);
    }

    @After public void tearDown() {
        TimeZone.setDefault(zone);
        MainActivity.instance = null;
    }

    /** Sets the default zone so that the local hour now is {@code hour}. */
    static void localHour(int hour) {
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        int offset = ((hour - utcHour) % 24 + 24 + 12) % 24 - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "test"));
    }

    private void joinAndReport(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onCapabilitiesChanged(null, wifi);
    }

    @Test
    public void anUnseenBssidPostsOnceOutsideTheGapTheAiDailyCapAndQuietHours() {
        joinAndReport("Home", "aa:bb:cc:00:00:01");
        NewNetworkDetector.enable(app);
        joinAndReport("Home", "aa:bb:cc:00:00:01");
        assertEquals(0, shadowOf(nm).size());

        joinAndReport("Cafe", "aa:bb:cc:00:00:02");
        Notification n = shadowOf(nm).getNotification(4712);
        assertEquals(app.getString(R.string.new_network_notif_text, "Cafe"), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("wifi_new_network", n.getChannelId());
        assertTrue(n.contentIntent.isImmutable());
        nm.cancelAll();
        joinAndReport("Library", "aa:bb:cc:00:00:03");
        assertEquals("10-minute gap", 0, shadowOf(nm).size());
        app.getSharedPreferences("new_network_detector", Context.MODE_PRIVATE).edit().remove("last_notify_ms").commit();

        AiThrottle.recordCall(app, "x", "en", null);
        AiThrottle.recordCall(app, "x", "en", null);
        AiThrottle.recordBonusUse(app);
        joinAndReport("Hotel", "aa:bb:cc:00:00:04");
        assertEquals("AI daily cap", 0, shadowOf(nm).size());

        app.getSharedPreferences("ai_throttle", Context.MODE_PRIVATE).edit().clear().commit();
        localHour(23);
        joinAndReport("Hotel", "aa:bb:cc:00:00:04");
        assertEquals("quiet hours", 0, shadowOf(nm).size());
        localHour(12);
        joinAndReport("Hotel", "aa:bb:cc:00:00:04");
        assertEquals("seen during quiet hours", 0, shadowOf(nm).size());
        joinAndReport("Airport", "aa:bb:cc:00:00:05");
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void theAppStartRegistersTheDetectorWhenAlertsWereOn() {
        app.getSharedPreferences("new_network_detector", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        app.onCreate(); // the next process start: MyApplication posts the registrar call
        shadowOf(Looper.getMainLooper()).idle();
        joinAndReport("Cafe", "aa:bb:cc:00:00:02");
        assertNotNull(shadowOf(nm).getNotification(4712));
    }
}
