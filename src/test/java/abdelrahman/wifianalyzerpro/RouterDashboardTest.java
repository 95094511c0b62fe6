package abdelrahman.wifianalyzerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The router dashboard page, its articles and the AI router guide. */
@RunWith(RobolectricTestRunner.class)
public class RouterDashboardTest {
    static final String BSSID = "aa:bb:cc:dd:ee:01";
    Application app;
    ModelEndpointStandIn model;
    ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestWork.loopback();
        model = new ModelEndpointStandIn();
        AiAnalysisActivity.endpoint = model.baseUrl();
        File rc = new File(app.getFilesDir(), "rc.json"), db = new File(app.getFilesDir(), "db.json");
        Files.write(rc.toPath(), "{\"enableAI\":\"true\",\"showRouterArticle\":\"true\",\"showArticles\":\"true\",\"showWidgetCard\":\"true\"}".getBytes());
        Files.write(db.toPath(), "{\"Articles_fr\":{\"a1\":{\"title\":\"Pick a channel\",\"image\":\"http://127.0.0.1:9/a.png\",\"url\":\"http://127.0.0.1:9/a.html\"}}}".getBytes());
        System.setProperty("firebase.remoteconfig.file", rc.getPath());
        System.setProperty("firebase.database.file", db.getPath());
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(WifiScanner.class, "instance", null);
        // Connected to a router that the last LAN scan named (gateway 127.0.0.1).
        HomeScreenTest.connect(app, "Home", -58, 5180);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        DeviceDatabase.storeGatewayBssid(app, BSSID);
        WhoisPrewarm.saveNetCache(app, "127.0.0.1", Collections.singletonList(new WhoisPrewarm.CachedDevice("127.0.0.1", "", "Archer AX55")));
    }

    @After
    public void tearDown() throws Exception {
        model.close();
        System.clearProperty("firebase.remoteconfig.file");
        System.clearProperty("firebase.database.file");
    }

    MainActivity openDashboard() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = screen.get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TabLayout tabs = a.findViewById(R.id.tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return a;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static void click(View v) {
        ReflectionHelpers.setStaticField(CallThrottle.class, "lastCallMillis", 0L);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tilesOpenTheirScreensAndTheWidgetCardAsksToPin() {
        MainActivity a = openDashboard();
        int[] tiles = {R.id.diagnostics_tile, R.id.whois_tile, R.id.speed_test_tile, R.id.signal_tracker_tile, R.id.advanced_settings_tile, R.id.router_settings_tile, R.id.proTile};
        Class<?>[] screens = {WiFiDiagnosticsTool.class, WhoisActivity.class, SpeedTestActivity.class, SignalTracker.class, AdvancedSettings.class, RouterSettingsActivity.class, ProActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            click(a.findViewById(tiles[i]));
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // CallThrottle: a second tap within a second opens nothing.
        a.findViewById(R.id.whois_tile).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        click(a.findViewById(R.id.widgetActivationCard));
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, WifiStatusWidget.class)).length);
    }

    @Test
    @Config(qualifiers = "fr")
    public void articlesLoadFromTheDatabaseAndOpenInTheWebSheet() {
        MainActivity a = openDashboard();
        assertEquals(View.GONE, a.findViewById(R.id.loading_view).getVisibility());
        RecyclerView list = a.findViewById(R.id.articleList);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        ArticleBottomSheet sheet = (ArticleBottomSheet) a.getSupportFragmentManager().findFragmentByTag("0");
        assertTrue(sheet.getDialog().isShowing());
        assertEquals("Pick a channel", ((TextView) sheet.getView().findViewById(R.id.aTitle)).getText().toString());
        assertEquals("http://127.0.0.1:9/a.html", shadowOf((WebView) sheet.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        // With articles shown the Pro tile steps aside (show_go_premiumll off).
        assertEquals(View.GONE, a.findViewById(R.id.proTile).getVisibility());
        sheet.dismiss();
        // The user-guide row opens the same sheet without a header.
        a.findViewById(R.id.userGuideRow).performClick();
        ShadowLooper.idleMainLooper();
        View guide = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("1")).getView();
        assertEquals(View.GONE, guide.findViewById(R.id.aTitle).getVisibility());
        assertEquals("https://guide.example/user-guide.html", shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void routerCardOpensTheGuideCachedPerModelAndLanguageWithRetry() throws Exception {
        MainActivity a = openDashboard();
        assertEquals(View.VISIBLE, a.findViewById(R.id.routerCard).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.routerModelText)).getText().toString().contains("Archer AX55"));
        // The Functions stand-in fails, so the card keeps the code's own image.
        assertEquals(R.drawable.av_ic_wifi, shadowOf(((ImageView) a.findViewById(R.id.routerPhoto)).getDrawable()).getCreatedFromResId());

        String key = DeviceIdentity.lookup(app).toKey();
        ArticleCache.put(app, key, "fr-FR", "## Bonjour");
        // A photo found earlier comes from the resolver's cache while the sheet is being built.
        app.getSharedPreferences("router_photo_cache", 0).edit().putString(key, "http://127.0.0.1:9/r.png").commit();
        model.status = 500;
        click(a.findViewById(R.id.routerCard));
        AiArticleSheet sheet = (AiArticleSheet) a.getSupportFragmentManager().findFragmentByTag("routerArticle");
        View v = sheet.getView();
        waitFor(() -> v.findViewById(R.id.ai_article_error).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.image_of_router_removebg, shadowOf(((ImageView) v.findViewById(R.id.ai_article_image)).getDrawable()).getCreatedFromResId());
        assertNotNull(v.findViewById(R.id.ai_article_image).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        model.status = 200;
        // The app goes to the background while the guide is fetched; the answer still shows.
        screen.pause();
        v.findViewById(R.id.ai_article_retry_button).performClick();
        waitFor(() -> v.findViewById(R.id.ai_article_content).getVisibility() == View.VISIBLE);
        screen.resume();
        CharSequence guide = ((TextView) v.findViewById(R.id.ai_article_first_text)).getText();
        assertTrue(guide.toString().contains("Check your channel"));
        // MarkdownStyleConfig numbers the headings; the second part, after the ad slot, ends in the upsell pill.
        assertEquals(1, ((android.text.Spanned) guide).getSpans(0, guide.length(), AiArticleSheet.NumberedMarginSpan.class).length);
        String rest = ((TextView) v.findViewById(R.id.ai_article_second_text)).getText().toString();
        assertTrue(rest.contains("Run a speed test →") && !rest.contains("UPSELL"));
        assertTrue(model.lastPrompt.contains("Archer AX55"));
        assertEquals(2, model.requests);
        sheet.dismiss();

        click(a.findViewById(R.id.routerCard));
        View again = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("routerArticle")).getView();
        assertEquals(View.VISIBLE, again.findViewById(R.id.ai_article_content).getVisibility());
        assertEquals(2, model.requests);
    }

    @Test
    public void aiButtonOpensTheAnalysisWithinTheDailyCapAndCooldown() throws Exception {
        MainActivity a = openDashboard();
        View fab = a.findViewById(R.id.aiFab);
        tap(fab);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.ai_cache_building, 1, 3), ShadowToast.getTextOfLatestToast());
        android.net.wifi.ScanResult near = new android.net.wifi.ScanResult();
        near.SSID = "Neighbour";
        near.BSSID = "aa:bb:cc:dd:ee:02";
        near.capabilities = "[WPA2-PSK-CCMP][ESS]";
        near.level = -70;
        near.frequency = 2437;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(near));
        for (int i = 0; i < 2; i++) app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        tap(fab);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(AiAnalysisActivity.class.getName(), started.getComponent().getClassName());

        model.status = 500;
        AiAnalysisActivity ai = Robolectric.buildActivity(AiAnalysisActivity.class, started).setup().get();
        waitFor(() -> model.requests == 1 && textOf(ai).contains(ai.getString(R.string.ai_article_retry)));
        model.status = 200;
        firstText(ai).performClick();
        waitFor(() -> textOf(ai).contains("Check your channel"));
        // The analysis prompt carries the scan; the reply's markers are not shown.
        assertTrue(model.lastPrompt.contains("Neighbour"));
        assertFalse(textOf(ai).contains("UPSELL") || textOf(ai).contains("[[CTA]]"));

        // Within the cooldown the stored article shows without a call.
        AiAnalysisActivity cooled = Robolectric.buildActivity(AiAnalysisActivity.class, started).setup().get();
        assertTrue(textOf(cooled).contains(ai.getString(R.string.ai_cooldown_active)));
        assertTrue(textOf(cooled).contains("Check your channel"));
        // After the cooldown the second call of the day is the last one (free cap 2).
        pastCooldown();
        AiAnalysisActivity second = Robolectric.buildActivity(AiAnalysisActivity.class, started).setup().get();
        waitFor(() -> model.requests == 3 && textOf(second).contains("Check your channel"));
        pastCooldown();
        AiAnalysisActivity capped = Robolectric.buildActivity(AiAnalysisActivity.class, started).setup().get();
        assertTrue(textOf(capped).contains(ai.getString(R.string.ai_daily_cap_reached)));
        assertEquals(3, model.requests);
    }

    static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    void pastCooldown() {
        app.getSharedPreferences("ai_throttle", 0).edit().putLong("last_run_ms", System.currentTimeMillis() - 11 * 60_000L).commit();
    }

    static TextView firstText(AiAnalysisActivity a) {
        return (TextView) ((android.widget.ScrollView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static String textOf(AiAnalysisActivity a) {
        return firstText(a).getText().toString();
    }
}
