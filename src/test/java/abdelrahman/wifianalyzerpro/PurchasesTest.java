package abdelrahman.wifianalyzerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The purchase screens and gates against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loopbackAndAFreeUser() {
        TestWork.loopback();
        MainActivity.billingHelper = new BillingManager(host(), (BillingUpdatesListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BillingUpdatesListener.class}, (p, m, a) -> null));
        idle(0);
    }

    @After
    public void reset() {
        MainActivity.billingHelper = null;
        MainActivity.aliasList = null;
        MainActivity.newTrials = 0;
        MainActivity.adPendingLoad = MainActivity.freeTrialAvailable = MainActivity.neverShowFreeTrial = MainActivity.quickBuySheet = false;
        MainActivity.finishMillis = 0;
        MainActivity.lastMessage = "";
        MainActivity.houseInterstitial = MainActivity.houseInterstitialForceClose = false;
        MainActivity.houseInterstitialRate = 4;
        MainActivity.houseInterstitialLook = 0;
        SmartSale.enabled = false;
        BillingClient.ownedPurchases.clear();
    }

    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("FirebaseAnalytics")) if (i.msg.startsWith(event)) return true;
        return false;
    }

    /** Two pro views and a gate hit: the score (40 + 40 + 35) passes the threshold of 100. */
    private void becomeSaleEligible() {
        SmartSale.enabled = true;
        SmartSale.recordScoreEvent(app, "pro_view");
        SmartSale.recordScoreEvent(app, "pro_view");
        SmartSale.recordScoreEvent(app, "gate_hit");
    }

    @Test
    public void paywallShowsTheStorePlansABuyEndsUnpaidAndBackOffersTheTrial() {
        MainActivity.adPendingLoad = true;
        MainActivity.lastMessage = "Spring offer";
        MainActivity.finishMillis = System.currentTimeMillis() + 70 * 3_600_000L;
        MainActivity.newTrials = 1;
        ProActivity pro = Robolectric.buildActivity(ProActivity.class,
                new Intent(app, ProActivity.class).putExtra("pro_source", "pro_icon")).setup().get();
        idle(1000);

        assertEquals("$14.99", text(pro, R.id.yearly_price_text));
        assertEquals("$2.49", text(pro, R.id.monthly_price_text));
        assertEquals("$24.99", text(pro, R.id.primary_price_text));
        assertTrue(text(pro, R.id.pro_trial_countdown), text(pro, R.id.pro_trial_countdown).startsWith("Spring offer — 69:59:"));
        assertTrue(((androidx.recyclerview.widget.RecyclerView) pro.findViewById(R.id.picker)).getAdapter().getItemCount() > 0);

        pro.findViewById(R.id.yearly_payment_card).performClick();
        idle(0);
        assertTrue(logged("billing_flow_started sku=wifianalyzerpremium"));
        assertFalse(pro.isFinishing());
        assertFalse(pro.billingManager.isPremium());

        pro.onBackPressed();
        assertEquals(FreeTrialActivity.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pro.isFinishing());
    }

    @Test
    public void freeTrialOffersTheYearlyPlanWithItsFreeWeek() {
        FreeTrialActivity trial = Robolectric.buildActivity(FreeTrialActivity.class, new Intent(app, FreeTrialActivity.class)).setup().get();
        idle(1000);
        assertEquals("Try Premium: Free for 7 days", text(trial, R.id.free_trial_title));
        assertEquals("then $14.99 per year", text(trial, R.id.yearly_price));
        trial.findViewById(R.id.purchase_button).performClick();
        idle(0);
        assertTrue(logged("billing_flow_started sku=wifianalyzerpremium"));
        assertFalse(trial.isFinishing());
    }

    @Test
    public void freeTrialClosesAndIsNotOfferedAgainWhenTheStoreHasNoTrialOffer() throws Exception {
        FreeTrialActivity trial = Robolectric.buildActivity(FreeTrialActivity.class, new Intent(app, FreeTrialActivity.class)).setup().get();
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class, String.class, String.class);
        c.setAccessible(true);
        trial.onWifiAnalyzerPremiumDetails(c.newInstance("wifianalyzerpremium", "subs", "P1M:2.49|P1Y:14.99"));
        idle(0);
        assertTrue(trial.isFinishing());
        assertTrue(MainActivity.neverShowFreeTrial);
    }

    @Test
    public void saleScreenCountsDownTheWindowAndSetsTheSalePriceAgainstTheRegularOne() {
        becomeSaleEligible();
        Activity tool = host();
        assertTrue(SmartSale.tryLaunchSaleScreen(tool));
        SaleActivity sale = Robolectric.buildActivity(SaleActivity.class, shadowOf(tool).getNextStartedActivity()).setup().get();
        idle(1000);
        assertTrue(text(sale, R.id.countdown).matches("29:5\\d"));
        assertEquals("$14.99", text(sale, R.id.price));
        assertEquals("$24.99", text(sale, R.id.original_price));
        assertEquals("Save 40%", text(sale, R.id.discount));
        assertEquals("$7.49", text(sale, R.id.yearly_price));
        assertEquals("$2.49", text(sale, R.id.monthly_price));
        sale.findViewById(R.id.btn_buy).performClick();
        idle(0);
        assertTrue(logged("billing_flow_started sku=premiumversion"));
        idle(30 * 60_000L);
        assertTrue(sale.isFinishing());
    }

    @Test
    public void aSaleNeedsScoreAndProViewsAndItsWindowEndsInACooldown() {
        SmartSale.enabled = true;
        SmartSale.recordScoreEvent(app, "pro_view");
        SmartSale.recordScoreEvent(app, "pro_view");
        assertFalse(SmartSale.canOfferSale(app));
        SmartSale.recordScoreEvent(app, "gate_hit");
        assertTrue(SmartSale.canOfferSale(app));

        assertTrue(SmartSale.tryStartOffer(app, "test"));
        assertTrue(SmartSale.remainingWindowMillis(app) > 29 * 60_000L);
        idle(30 * 60_000L);
        assertFalse(SmartSale.isWindowActive(app));
        SmartSale.recordScoreEvent(app, "checkout_cancel");
        assertFalse(SmartSale.tryStartOffer(app, "test"));
    }

    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static Purchase bought() throws Exception {
        return new Purchase("{\"orderId\":\"GPA.7\",\"productId\":\"lifetime\",\"purchaseToken\":\"t7\"}", "");
    }

    @Test
    public void everyPremiumToolShowsItsGateToAFreeUserAndNotToAPayingOne() throws Exception {
        Class<?>[] tools = {SpeedTestActivity.class, SignalTracker.class, WiFiDiagnosticsTool.class, AdvancedSettings.class};
        int[] gates = {R.id.proGateLayout, R.id.proGateLayout, R.id.proGateLayout, R.id.perm_prompt_screen_1};
        MainActivity.aliasList = new java.util.ArrayList();
        for (int i = 0; i < tools.length; i++) {
            Activity tool = Robolectric.buildActivity((Class<Activity>) tools[i], new Intent(app, tools[i])).setup().get();
            assertEquals(tools[i].getSimpleName(), View.VISIBLE, tool.findViewById(gates[i]).getVisibility());
        }
        BillingClient.ownedPurchases.add(bought());
        MainActivity.billingHelper.refreshPurchases();
        idle(0);
        Activity tool = Robolectric.buildActivity(SignalTracker.class, new Intent(app, SignalTracker.class)).setup().get();
        assertEquals(View.GONE, tool.findViewById(R.id.proGateLayout).getVisibility());
    }

    @Test
    public void aGateTapOffersTrialThenQuickBuyThenSaleThenPaywallAndAPurchaseReturnsToTheTool() throws Exception {
        MainActivity.freeTrialAvailable = MainActivity.quickBuySheet = true;
        becomeSaleEligible();
        SignalTracker tool = Robolectric.buildActivity(SignalTracker.class, new Intent(app, SignalTracker.class)).setup().get();
        View gate = tool.findViewById(R.id.proGateLayout);
        gate.performClick();
        assertEquals(FreeTrialActivity.class.getName(), next(tool));
        MainActivity.freeTrialAvailable = false;
        gate.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertNull(shadowOf(tool).getNextStartedActivity());
        MainActivity.quickBuySheet = false;
        gate.performClick();
        assertEquals(SaleActivity.class.getName(), next(tool));
        SmartSale.enabled = false;
        gate.performClick();
        Intent paywall = shadowOf(tool).getNextStartedActivity();
        assertEquals(ProActivity.class.getName(), paywall.getComponent().getClassName());

        ProActivity pro = Robolectric.buildActivity(ProActivity.class, paywall).setup().get();
        idle(0);
        Constructor<BillingResult> ok = BillingResult.class.getDeclaredConstructor(int.class);
        ok.setAccessible(true);
        pro.billingManager.onPurchasesUpdated(ok.newInstance(0), java.util.Collections.singletonList(bought()));
        assertEquals(SignalTracker.class.getName(), next(pro));
        assertTrue(pro.isFinishing());
    }

    @Test
    public void quickBuyOnSaleOffersTheSaleLifetimeAndYearlyWithItsCountdownAndSeeAllOpensThePaywall() {
        becomeSaleEligible();
        Activity tool = host();
        QuickBuyDialog.open(tool);
        idle(1000);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("$14.99", ((TextView) sheet.findViewById(R.id.quickbuy_price_text)).getText().toString());
        assertEquals("$24.99", ((TextView) sheet.findViewById(R.id.quickbuy_original_price)).getText().toString());
        assertEquals("40% OFF", ((TextView) sheet.findViewById(R.id.quickbuy_discount_badge)).getText().toString());
        assertEquals("$7.49", ((TextView) sheet.findViewById(R.id.quickbuy_sub_price_text)).getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.quickbuy_countdown_text)).getText().toString().matches("29:5\\d"));
        sheet.findViewById(R.id.quickbuy_buy_button).performClick();
        idle(0);
        assertTrue(logged("billing_flow_started sku=premiumversion"));
        sheet.findViewById(R.id.quickbuy_restore).performClick();
        assertEquals("Restoring purchases…", ShadowToast.getTextOfLatestToast());

        sheet.findViewById(R.id.quickbuy_see_all).performClick();
        Intent all = shadowOf(tool).getNextStartedActivity();
        assertEquals(ProActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("quickbuy_see_all", all.getStringExtra("pro_source"));
        assertFalse(sheet.isShowing());
    }

    /** A host whose sheet cannot be built. */
    public static class BrokenHost extends Activity {
        @Override
        public android.view.LayoutInflater getLayoutInflater() {
            throw new IllegalStateException("no inflater");
        }
    }

    @Test
    public void quickBuyFallsBackToThePaywallWhenTheSheetFails() {
        Activity tool = Robolectric.buildActivity(BrokenHost.class).setup().get();
        QuickBuyDialog.open(tool);
        assertEquals(ProActivity.class.getName(), next(tool));
        assertTrue(tool.isFinishing());
    }

    @Test
    public void promoShowsTheDevicesFoundHereHoldsItsCloseAndArmsTheFlashSale() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        WhoisPrewarm.saveNetCache(app, "127.0.0.1", java.util.Arrays.asList(new WhoisPrewarm.CachedDevice("127.0.0.2", "", "ipcam-garage"),
                new WhoisPrewarm.CachedDevice("127.0.0.3", "", "sonos-kitchen"), new WhoisPrewarm.CachedDevice("127.0.0.4", "", "")));
        MainActivity.houseInterstitial = MainActivity.houseInterstitialForceClose = true;
        MainActivity.houseInterstitialRate = 1;
        MainActivity.houseInterstitialLook = 3;
        becomeSaleEligible();
        Activity main = host();
        int look = PromoLauncher.pickPromoLook(main);
        assertEquals(3, look);
        assertEquals(-1, PromoLauncher.pickPromoLook(main));
        PromoLauncher.launchPromo(main, look);
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(1000);

        assertEquals("3 devices found on your network", text(promo, R.id.promo_teaser_headline));
        assertEquals("One of them looks like a camera.", text(promo, R.id.promo_teaser_sub));
        assertEquals(3, ((ViewGroup) promo.findViewById(R.id.promo_teaser_devices)).getChildCount());
        assertEquals("$14.99", text(promo, R.id.price_text));
        assertEquals("$24.99", text(promo, R.id.strike_price));
        assertEquals("40% OFF", text(promo, R.id.discount_badge));
        assertEquals("$7.49", text(promo, R.id.sale_yearly_price));
        assertEquals("4", text(promo, R.id.close_button));
        promo.onBackPressed();
        assertFalse(promo.isFinishing());

        idle(2500);
        assertEquals(View.VISIBLE, promo.findViewById(R.id.timer_container).getVisibility());
        assertTrue(text(promo, R.id.countdown_timer).matches("29:5\\d"));
        assertEquals("2", text(promo, R.id.close_button));
        idle(2000);
        assertEquals("\u2715", text(promo, R.id.close_button));
        promo.onBackPressed();
        assertTrue(promo.isFinishing());
    }

    @Test
    public void promoOutsideASaleLoadsTheYearlyPlanInEveryLookAndBuysIt() {
        for (int look = 1; look <= 4; look++) {
            Activity main = host();
            PromoLauncher.launchPromo(main, look);
            PromoActivity promo = Robolectric.buildActivity(PromoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            idle(1000);
            assertEquals("$24.99", text(promo, R.id.price_text));
            assertEquals("$14.99", text(promo, R.id.sale_yearly_price));
            ShadowLog.reset();
            promo.findViewById(R.id.buy_button).performClick();
            idle(0);
            assertTrue(logged("billing_flow_started sku=wifianalyzerpremium"));
        }
    }

    @Test
    public void saleReminderIsDueAtTheChosenHourPostsTheOfferAndItsTapOpensTheSale() throws Exception {
        WorkManager wm = TestWork.init(app);
        SmartSale.recordOptimalHour(app, 20);
        becomeSaleEligible();
        WorkInfo due = wm.getWorkInfosForUniqueWork(SaleNotifier.WORK_TAG).get().get(0);
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(System.currentTimeMillis()
                + ((WorkManagerImpl) wm).getWorkDatabase().workSpecDao().getWorkSpec(due.getId().toString()).initialDelay);
        assertEquals(20, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(java.util.Calendar.MINUTE));

        wm.enqueue(OneTimeWorkRequest.from(SaleReminderWorker.class));
        android.app.Notification offer = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4713);
        Intent tap = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals("sale", tap.getStringExtra("notif_type"));
        assertTrue(SmartSale.isWindowActive(app));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idle(500);
        Intent started;
        while ((started = shadowOf(main).getNextStartedActivity()) != null && !SaleActivity.class.getName().equals(started.getComponent().getClassName())) { }
        assertNotNull(started);
    }
}
