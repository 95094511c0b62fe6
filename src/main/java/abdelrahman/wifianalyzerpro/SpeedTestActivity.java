/*
 * Runs a Wi-Fi speed test inside a WebView, shows details of the connected access point, and saves
 * each finished result to a shared history list. A Timer ticks every five seconds on the UI thread
 * to rescan and refresh the network panel. While connectivity is unconfirmed, each tick also
 * launches a background reachability check, and a successful check loads the test page. The start
 * button calls a function in that page, and progress and results arrive through the static
 * updateSpeed, recordResult and stopTest methods, so views and state flags are static fields those
 * methods can reach without an instance. A 45-second timeout resets a test that gives no result,
 * and non-Pro users see a gate that a rewarded ad can hide.
 */
package abdelrahman.wifianalyzerpro;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import at.grabner.circleprogress.CircleProgressView;

import com.anwios.meterview.view.MeterView;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedTestActivity extends WifiScanActivity {

    /**
     * Set true between onStart and onStop.
     */
    private boolean started;
    /**
     * Counts the first refresh ticks; once it reaches 2, later ticks may swap the progress bar for
     * the loading text.
     */
    int refreshCount;

    static Float currentSpeed;
    /**
     * The chained assignment sets both currentSpeed and lastSpeed to 0.0f.
     */
    static Float lastSpeed = currentSpeed = 0.0f;
    /**
     * Period of the refresh Timer; the first tick runs at once, then one follows every 5000 ms.
     */
    final int refreshIntervalMs=5000;
    Timer refreshTimer;
    /**
     * True while a refresh timer should be running; onResume and onPause check it so the timer is
     * not started twice or stopped when absent.
     */
    boolean timerActive = false;
    RelativeLayout placeholderLayout;
    TextView loadingText;
    /**
     * Static so the static result methods can reach these views; bindViews reassigns them for each
     * new instance, so they point at the latest activity's layout.
     */
    static RelativeLayout resultsLayout;
    static WebView speedTestWebView;
    /**
     * Test state shared by the WebView callbacks, the connection check and the static result
     * methods. pageReady and pageLoadedOk become true only in onPageFinished while connectionOk
     * holds; testRunning blocks a second start; pendingSave lets one result per start go into
     * history.
     */
    static boolean pageReady, pageLoadedOk, connectionOk, pendingSave, resultRecorded, testRunning;
    static Button startButton, historyButton;

    static CircleProgressView speedGauge;
    /**
     * Handler and Runnable of the 45-second test timeout; both are null when no timeout is armed,
     * and every path that cancels it sets both back to null.
     */
    static Handler timeoutHandler;
    static Runnable timeoutTask;
    static CoordinatorLayout snackbarContainer;
    static TextView titleText, subtitleText,latencyText,jitterText;

    // Monetization fields
    RelativeLayout proGateLayout;
    RelativeLayout rewardAdLayout;
    RewardedAd rewardedAd;

    static boolean testActive = false;
    static boolean testPaused = false;
    static int pingRetries = 3;
    static int downloadRetries = 3;
    static int uploadRetries = 3;
    static int jitterRetries = 3;
    /**
     * Set when the start button is pressed, so a failed connection check knows to reset the button
     * and gauge.
     */
    static boolean startPending;
    /**
     * Localized labels and a fallback network name, read in onCreate so the static recordResult
     * can build history entries from them.
     */
    static String pingLabel;
    static String jitterLabel;
    static String unknownNetworkName;
    private static Random random;

    // Connected network info views
    TextView ssidText,macText,frequencyText,channelText,ipText,vendorText,securityText,linkSpeedText;
    MeterView signalMeter;
    ProgressBar progressBar;
    int channel;
    /**
     * Raw list of AccessPoint objects; onCreate replaces it with the inherited networks list, so
     * updateSignalInfo sees the current scan results.
     */
    private ArrayList accessPoints = new ArrayList();

    /** The test page; a setting that runs and tests point at a loopback server. */
    static String SPEED_TEST_URL = "https://speedtest.example/speedtest.html";

    private static boolean isSpeedTestUrl(String url) {
        if (url == null) return false;
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(SPEED_TEST_URL);
        return base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost());
    }

    /**
     * Loads matching URLs in the same view and returns true for every URL, so other links are
     * dropped rather than opened. loadSpeedTestPage installs it and then replaces it with its own
     * client a few steps later.
     */
    private static class UrlLoadingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isSpeedTestUrl(url)) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    // Private inner AsyncTask for connectivity check.
    private class ConnectionCheckTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Untyped reference, so each get() needs a cast; a null result means the activity is gone
         * and the check reports no internet.
         */
        private WeakReference activityRef;

        ConnectionCheckTask(SpeedTestActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                SpeedTestActivity activity = (SpeedTestActivity) activityRef.get();
                if (activity == null) return false;
                ConnectivityManager cm = (ConnectivityManager)
                        activity.getSystemService("connectivity");
                NetworkInfo ni = cm.getActiveNetworkInfo();
                boolean connected = ni != null && ni.isConnected();
                return hasInternet(connected);
            } catch (NullPointerException | IllegalStateException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean hasInternet) {
            // Runs on the UI thread and sets connectionOk from the result; refreshTask keeps
            // scheduling new checks on each tick until it is true.
            try {
                Context context = (SpeedTestActivity) activityRef.get();
                if (context != null) {
                    connectionOk = true;
                    if (!hasInternet) {
                        connectionOk = false;
                        Snackbar.make(snackbarContainer, context.getString(2131886562), 0).show();
                        // Only undoes the start if the user had pressed start; a routine check
                        // from the refresh timer just shows the message.
                        if (startPending) {
                            testRunning = false;
                            SpeedTestActivity.startPending = false;
                            startButton.setTextColor(Color.parseColor("#ffffff"));
                            startButton.setClickable(true);
                            speedGauge.setText("_");
                            speedGauge.stopSpinning();
                            speedGauge.setTextColor(Color.parseColor("#ffffff"));
                        }
                    } else if (!pageLoadedOk) {
                        loadSpeedTestPage(SpeedTestActivity.this);
                    }
                }
            } catch (NullPointerException | IllegalStateException e) {
                // Ignore
            }
        }
    }

    /**
     * Returns whether the internet is reachable, given whether the active network reports itself
     * connected. The HTTP probe counts only a 204 with zero content length. Any other response,
     * such as a 200 with a body, or an IOException falls back to a plain TCP connect to
     * probeHost:probePort. Each step waits up to 1500 ms, so a full failure can take several
     * seconds and must stay off the UI thread.
     */
    public boolean hasInternet(boolean ni) {
        if (!ni) return false;
        boolean reachable;
        try {
            HttpURLConnection conn = (HttpURLConnection)
                    new URL(WiFiDiagnosticsTool.probeUrl).openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setRequestProperty("Connection", "close");
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            conn.connect();
            reachable = conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && conn.getContentLength() == 0;
            conn.disconnect();
        } catch (IOException e) {
            try {
                Socket sock = new Socket();
                sock.connect(new InetSocketAddress(WiFiDiagnosticsTool.probeHost, WiFiDiagnosticsTool.probePort), 1500);
                sock.close();
                return true;
            } catch (IOException ex) {
                return false;
            }
        }
        // Fall back to a DNS socket check when the HTTP probe is inconclusive
        if (!reachable) {
            try {
                Socket sock = new Socket();
                sock.connect(new InetSocketAddress(WiFiDiagnosticsTool.probeHost, WiFiDiagnosticsTool.probePort), 1500);
                sock.close();
                return true;
            } catch (IOException ex) {
                return false;
            }
        }
        return reachable;
    }

    /**
     * Resets and reloads the test page; it is called after a confirmed connection and from
     * stopTest. JavaScript is switched on here, which undoes the switch-off in stopTest, and the
     * page gets a bridge object named "AMSspeedTest" backed by SpeedTestJsInterface.
     */
    private static void loadSpeedTestPage(Context ctx) {
        speedTestWebView.clearCache(true);
        speedTestWebView.setWebViewClient(new UrlLoadingWebViewClient());
        speedTestWebView.getSettings().setJavaScriptEnabled(true);
        speedTestWebView.loadUrl(SPEED_TEST_URL);
        int targetPercent = 90;
        // Multiplies the current scale by 90 to get the percentage setInitialScale expects, e.g. a
        // scale of 1.0 gives 90, meaning 90%.
        speedTestWebView.setInitialScale((int) (speedTestWebView.getScale() * targetPercent));
        speedTestWebView.addJavascriptInterface(new SpeedTestJsInterface(ctx), "AMSspeedTest");
        speedTestWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load matching URLs itself; any other URL is
                // blocked.
                return !isSpeedTestUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A finished page only counts as ready when the connection check passed; otherwise
                // the start button is left unchanged.
                if (connectionOk) {
                    pageReady = true;
                    pageLoadedOk = true;
                    Log.e("Logma", "loadTestonPageFinished");
                    // During a running test the button stays disabled; recordResult or stopTest
                    // re-enables it instead.
                    if (!testRunning) {
                        startButton.setClickable(true);
                        startButton.setTextColor(Color.parseColor("#ffffff"));
                        startPending = false;
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors from sub-resources are ignored. Only a failed main page clears the flags,
                // so the next refresh tick runs a new connection check, which loads the page
                // again.
                if (!request.isForMainFrame()) return;
                pageLoadedOk = false;
                connectionOk = false;
                pageReady = false;
                Log.e("Logma", "loadTestonReceivedError " + request);
            }
        });
    }

    /**
     * Binds views by resource id and sets their initial look. It must run before any code that
     * touches the static views, so onCreate calls it before wiring the buttons.
     */
    void bindViews() {
        ImageView btnClose = (ImageView) findViewById(2131296581);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Typeface font = Typeface.createFromAsset(getAssets(), "font/SlimJim.ttf");

        // findViewById bindings
        startButton = (Button) findViewById(2131297546);
        // Grey only marks the button as not ready; it stays clickable, and clicks before the page
        // loads reach the not-ready message in the click listener. onPageFinished turns it white.
        startButton.setTextColor(Color.parseColor("#aaaaaa"));
        historyButton = (Button) findViewById(2131296794);
        // With no saved history the button is greyed and disabled; recordResult re-enables it
        // after the first save.
        if (!MainActivity.hasSpeedHistory) {
            historyButton.setTextColor(Color.parseColor("#aaaaaa"));
            historyButton.setClickable(false);
        }
        speedGauge = (CircleProgressView) findViewById(2131297512);
        speedGauge.setTextColor(Color.parseColor("#aaaaaa"));
        speedGauge.setTextTypeface(font);
        speedGauge.setUnitTextTypeface(font);
        speedGauge.setShowTextWhileSpinning(true);
        speedGauge.setText("_");
        speedGauge.setValue(0);
        speedGauge.setSpinningBarLength(10);
        speedGauge.setBarStrokeCap(Paint.Cap.ROUND);
        snackbarContainer = (CoordinatorLayout) findViewById(2131297522);
        speedTestWebView = (WebView) findViewById(2131297513);
        titleText = (TextView) findViewById(2131296938);
        latencyText = (TextView) findViewById(2131296939);
        subtitleText = (TextView) findViewById(2131296834);
        jitterText = (TextView) findViewById(2131296835);

        latencyText.setText("\u2014");
        jitterText.setText("\u2014");
        latencyText.setTextColor(Color.parseColor("#cccccc"));
        jitterText.setTextColor(Color.parseColor("#cccccc"));
        titleText.setTypeface(font);
        latencyText.setTypeface(font);
        subtitleText.setTypeface(font);
        jitterText.setTypeface(font);
        placeholderLayout = (RelativeLayout) findViewById(2131296531);
        loadingText = (TextView) findViewById(2131296533);
        // 4 is View.INVISIBLE; refreshTask shows this text later if no network details have
        // appeared.
        loadingText.setVisibility(4);
        resultsLayout = (RelativeLayout) findViewById(2131297385);

        // Connected network info bindings
        ssidText = (TextView) findViewById(2131296573);
        macText = (TextView) findViewById(2131296571);
        frequencyText = (TextView) findViewById(2131296568);
        channelText = (TextView) findViewById(2131296563);
        ipText = (TextView) findViewById(2131296570);
        vendorText = (TextView) findViewById(2131296564);
        securityText = (TextView) findViewById(2131296567);
        linkSpeedText = (TextView) findViewById(2131297511);
        signalMeter = (MeterView) findViewById(2131297081);
        progressBar = (ProgressBar) findViewById(2131297185);

        // These flags are static and may still hold values from an earlier instance, so each
        // binding starts from the not-loaded state.
        pageLoadedOk = false;
        connectionOk = false;
        pageReady = false;
    }

    /**
     * Creates the Timer only when none exists, so repeated calls do not stack timers. Each tick
     * posts refreshTask to the UI thread because refreshTask touches views.
     */
    public void startRefresh() {
        timerActive = true;
        if (refreshTimer == null) {
            Timer t = new Timer();
            refreshTimer = t;
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    SpeedTestActivity.this.runOnUiThread(refreshTask);
                }
            }, 0L, refreshIntervalMs);
        }
    }

    /**
     * One refresh step: rescan, update the network panel, then handle the loading indicator and
     * connectivity. With ticks at 0, 5 and 10 seconds, the third tick is the first that can show
     * loadingText, and only if the results panel is still invisible.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            startScan();
            updateSignalInfo();
            int i = refreshCount;
            if (i < 2) {
                refreshCount = i + 1;
            } else if (resultsLayout.getVisibility() == View.INVISIBLE) {
                loadingText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
            // A new check runs on each tick until one succeeds; the check itself loads the test
            // page.
            if (!connectionOk) {
                new ConnectionCheckTask(SpeedTestActivity.this).execute(new Void[0]);
            }
        }
    };

    /**
     * Cancels and drops the Timer so startRefresh can create a fresh one; with no timer, the call
     * only clears timerActive.
     */
    void stopRefresh() {
        timerActive = false;
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
        } catch (NullPointerException e) {
            timerActive = true;
        }
    }

    /**
     * Fills the connected-network panel from the scan entry whose BSSID matches the current
     * connection. The channel comes from frequency bands split at 5180 and 5955 MHz, e.g. 2437
     * goes to channelFor24Ghz, 5500 to channelFor5Ghz and 5975 to channelFor6Ghz. When not
     * connected, the panel is swapped back for the placeholder and nothing else changes.
     */
    void updateSignalInfo() {
        if (connectionInfo.getFrequency() < 5180) {
            channel = AccessPoint.channelFor24Ghz(connectionInfo.getFrequency());
        } else if (connectionInfo.getFrequency() < 5955) {
            channel = AccessPoint.channelFor5Ghz(connectionInfo.getFrequency());
        } else {
            channel = AccessPoint.channelFor6Ghz(connectionInfo.getFrequency());
        }
        if (!isConnected()) {
            if (resultsLayout.getVisibility() == View.VISIBLE) {
                resultsLayout.setVisibility(View.INVISIBLE);
                placeholderLayout.setVisibility(View.VISIBLE);
            }
            return;
        }
        for (int i = 0; i < accessPoints.size(); i++) {
            // Entries with a scan count of zero are skipped.
            if (((AccessPoint) accessPoints.get(i)).getScanCount() != 0) {
                try {
                    if (connectionInfo.getBSSID() != null
                            && ((AccessPoint) accessPoints.get(i)).getBssid() != null
                            && connectionInfo.getBSSID().equals(((AccessPoint) accessPoints.get(i)).getBssid())) {
                        String security = ((AccessPoint) accessPoints.get(i)).getCapabilities();
                        // Keeps the WPA2 group, else the first bracketed group, e.g.
                        // "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" becomes "[WPA2-PSK-CCMP]". With no
                        // ']' the substring throws before any view is updated, and the entry is
                        // skipped.
                        security = security.substring(Math.max(0, security.indexOf("[WPA2")));
                        security = security.substring(0, security.indexOf(']')) + "]";
                        ssidText.setText(((AccessPoint) accessPoints.get(i)).getSsid());
                        macText.setText("MAC: " + ((AccessPoint) accessPoints.get(i)).getBssid());
                        frequencyText.setText("Freq: " + ((AccessPoint) accessPoints.get(i)).getFrequency()
                                + "MHz  (" + ((AccessPoint) accessPoints.get(i)).getChannelWidth() + "MHz)");
                        channelText.setText("CH " + channel);
                        ipText.setText(Formatter.formatIpAddress(connectionInfo.getIpAddress()));
                        vendorText.setText(MacVendorLookup.lookupVendor(this, ((AccessPoint) accessPoints.get(i)).getBssid()));
                        securityText.setText(security);
                        linkSpeedText.setText(connectionInfo.getLinkSpeed() + "Mbps");
                        signalMeter.setValue(((AccessPoint) accessPoints.get(i)).getLevel(), false);
                        // The first match reveals the panel and removes the placeholder;
                        // refreshTask checks this visibility when deciding whether to show the
                        // loading text.
                        if (resultsLayout.getVisibility() == View.INVISIBLE) {
                            resultsLayout.setVisibility(View.VISIBLE);
                            placeholderLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // Ignore
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When restartApp returns true, super.onCreate still runs before finish, because Android
        // requires it in every onCreate, and the rest of setup is skipped.
        if (MainActivity.restartApp(this)) {
            scanActive = true;
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(2131492912);
        // Content is drawn under the system bars, so the listener below pads the root view by the
        // bar insets to keep views clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View speedTestContentView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(speedTestContentView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        proGateLayout = (RelativeLayout) findViewById(2131296760);
        PremiumGate.updateGate(this);
        rewardAdLayout = (RelativeLayout) findViewById(2131297367);
        // The gate starts hidden and is shown only when billingHelper reports no Pro status.
        proGateLayout.setVisibility(View.GONE);

        // Free users get the Pro gate over the speed test
        if (!MainActivity.billingHelper.isPro()) {
            proGateLayout.setVisibility(View.VISIBLE);
            proGateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PremiumGate.recordGateClick(SpeedTestActivity.this);
                    // Opening the trial, sale or Pro screen also closes this activity; the
                    // quick-buy dialog keeps it open.
                    if (MainActivity.freeTrialAvailable && !MainActivity.neverShowFreeTrial) {
                        Intent trialIntent = new Intent(SpeedTestActivity.this, FreeTrialActivity.class);
                        SpeedTestActivity.this.startActivity(trialIntent);
                        SpeedTestActivity.this.finish();
                    } else {
                        SmartSale.recordScoreEvent(SpeedTestActivity.this, "gate_hit");

                        if (MainActivity.quickBuySheet) {
                            QuickBuyDialog.open(SpeedTestActivity.this);
                        } else if (SmartSale.tryLaunchSaleScreen(SpeedTestActivity.this)) {
                            SpeedTestActivity.this.finish();
                        } else {
                            SpeedTestActivity.this.startActivity(new Intent(SpeedTestActivity.this, ProActivity.class));
                            SpeedTestActivity.this.finish();
                        }
                    }
                }
            });
            // The rewarded ad is requested only when that option is on; the reward button fades in
            // once an ad has loaded.
            if (MainActivity.rewardOptionEnabled) {
                RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                        new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                Log.d("11oct", adError.toString());
                                rewardedAd = null;
                            }

                            @Override
                            public void onAdLoaded(RewardedAd ad) {
                                rewardedAd = ad;
                                Log.d("11oct", "Ad was loaded.");
                                PremiumGate.fadeInView(rewardAdLayout);
                                // Track reward offered
                                AnalyticsTracker.logEventWithParam(getApplicationContext(), "reward_offered", "tool", "speed");
                                rewardAdLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // rewardedAd is null when loading failed, so a tap only
                                        // logs.
                                        if (rewardedAd != null) {
                                            rewardedAd.show(SpeedTestActivity.this, new OnUserEarnedRewardListener() {
                                                @Override
                                                public void onUserEarnedReward(RewardItem rewardItem) {

                                                    Log.d("11oct", "The user earned the reward.");
                                                    // Track reward earned
                                                    AnalyticsTracker.logEventWithParam(getApplicationContext(), "reward_earned", "tool", "speed");
                                                    // Earning the reward hides the gate for this
                                                    // activity instance only; nothing here stores it.
                                                    proGateLayout.setVisibility(View.GONE);
                                                }
                                            });
                                        } else {
                                            Log.d("11oct", "The rewarded ad wasn't ready yet.");
                                        }
                                    }
                                });
                            }
                        });
            }
        }

        // Runs for every user, whatever the gate shows. bindViews must run before the listeners
        // below, which use the static views it assigns.
        accessPoints = networks;
        bindViews();
        random = new Random();
        pingLabel = getString(2131886407);
        jitterLabel = getString(2131886405);
        unknownNetworkName = getString(2131886478);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A press while a test runs does nothing. Otherwise a connection check starts in
                // parallel, and if it fails it undoes the start through startPending.
                if (!testRunning) {
                    startPending = true;
                    new ConnectionCheckTask(SpeedTestActivity.this).execute(new Void[0]);
                    if (pageReady) {
                        testRunning = true;
                        // Calls btnStartClick in the loaded page, which runs the test there.
                        speedTestWebView.loadUrl("javascript:btnStartClick()");
                        speedGauge.refreshDrawableState();
                        speedGauge.setText("_");
                        speedGauge.setTextColor(Color.parseColor("#aaaaaa"));
                        speedGauge.setValue(0);
                        latencyText.setText("\u2014");
                        jitterText.setText("\u2014");
                        startButton.setTextColor(Color.parseColor("#aaaaaa"));
                        startButton.setClickable(false);
                        // Marks this run's result so recordResult saves it once.
                        pendingSave = true;
                        // A timeout is armed only when none is pending. After 45 seconds with no
                        // result it clears the flags, reloads the page through stopTest and shows
                        // a message.
                        if (timeoutHandler == null && timeoutTask == null) {
                            timeoutHandler = new Handler();
                            timeoutTask = new Runnable() {
                                @Override
                                public void run() {
                                    testRunning = false;
                                    pageLoadedOk = false;
                                    connectionOk = false;
                                    pageReady = false;
                                    stopTest(SpeedTestActivity.this);
                                    Snackbar.make(snackbarContainer,
                                            getString(2131886769), 0).show();
                                    timeoutHandler = null;
                                    timeoutTask = null;
                                }
                            };
                            timeoutHandler.postDelayed(timeoutTask, 45000L);
                            return;
                        }
                        return;
                    }
                    // Reached when the page is not ready yet; testRunning stays false, so the user
                    // can try again.
                    Snackbar.make(snackbarContainer, getString(2131886314), 0).show();
                }
            }
        });
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SpeedTestActivity.this, SpeedHistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows a finished result and stores it in history. speedStr is a decimal value in Mbps, and
     * pingStr and jitterStr are whole milliseconds, with "-1" read as 0. View work is posted with
     * runOnUiThread, so ctx must be an Activity; the history part runs on the caller's thread.
     */
    static void recordResult(String speedStr, String pingStr, String jitterStr, Context ctx) {
        if (pingStr.equals("-1")) pingStr = "0";
        if (jitterStr.equals("-1")) jitterStr = "0";
        final Float speed = Float.valueOf(speedStr);
        final int ping = Integer.valueOf(pingStr);
        final int jitter = Integer.valueOf(jitterStr);
        if (ctx != null) {
            ((Activity) ctx).runOnUiThread(() -> {
                jitterText.setText(String.valueOf(jitter) + "ms");
                latencyText.setText(String.valueOf(ping) + "ms");
                String s = speed.toString();
                // From 100 up, only the integer part is shown, e.g. "123.4" shows as "123".
                if (speed < 100.0f) {
                    speedGauge.setText(s);
                } else {
                    speedGauge.setText(String.valueOf(speed.intValue()));
                }
                speedGauge.stopSpinning();
                speedGauge.setTextColor(Color.parseColor("#ffffff"));
                // The result has arrived, so the pending timeout is cancelled.
                if (timeoutHandler != null && timeoutTask != null) {
                    timeoutHandler.removeCallbacks(timeoutTask);
                    timeoutHandler = null;
                    timeoutTask = null;
                }
                // The start button becomes usable again 500 ms later, not at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SpeedTestActivity.testRunning = false;
                        SpeedTestActivity.startButton.setTextColor(Color.parseColor("#ffffff"));
                        SpeedTestActivity.startButton.setClickable(true);
                        SpeedTestActivity.startPending = false;
                    }
                }, 500L);
            });
        }
        resultRecorded = true;
        // History holds at most 50 samples: at 50 the oldest is dropped before the new one is
        // added, e.g. 50 becomes 49 and then 50.
        if (pendingSave && MainActivity.dataHistory.size() > 49) {
            MainActivity.dataHistory.remove(0);
        }

        String channelStr;
        // Same band split as updateSignalInfo, used for the history entry's channel.
        if (WifiScanActivity.connectionInfo.getFrequency() < 5180) {
            channelStr = String.valueOf(AccessPoint.channelFor24Ghz(connectionInfo.getFrequency()));
        } else if (connectionInfo.getFrequency() < 5955) {
            channelStr = String.valueOf(AccessPoint.channelFor5Ghz(connectionInfo.getFrequency()));
        } else {
            channelStr = String.valueOf(AccessPoint.channelFor6Ghz(connectionInfo.getFrequency()));
        }

        String formattedSpeed;
        // From 1 Mbps up the value stays in Mbps, with one decimal under 100 and none from 100,
        // e.g. 12.34 gives "▼ 12.3 Mbps" and 123.4 gives "▼ 123 Mbps". Below 1 it is divided by
        // 0.001 and shown as whole Kbps, e.g. 0.45 gives "▼ 450 Kbps".
        if (speed.floatValue() >= 1.0f) {
            DecimalFormat df = new DecimalFormat();
            if (speed.floatValue() < 100.0f) {
                df.setMinimumFractionDigits(1);
                df.setMaximumFractionDigits(1);
            } else {
                df.setMinimumFractionDigits(0);
                df.setMaximumFractionDigits(0);
            }
            formattedSpeed = "▼ " + df.format(speed.doubleValue()) + " Mbps";
        } else {
            Float kbps = (float) (speed.floatValue() / 0.001);
            DecimalFormat df = new DecimalFormat("###");
            formattedSpeed = "▼ " + df.format(kbps.doubleValue()) + " Kbps";
        }

        // pendingSave is cleared first, so a second call for the same start adds no further entry.
        if (pendingSave) {
            pendingSave = false;
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM, yyyy 'at' h:mm:ss a");
            // An RSSI of -127 or channel "0" stores the entry under the unknown-network name with
            // empty channel and signal fields. Otherwise the first and last characters of the SSID
            // are dropped, e.g. a quoted "Home" becomes Home.
            if (connectionInfo.getRssi() != -127 && !channelStr.equals("0")) {
                MainActivity.dataHistory.add(new SpeedSample(0,
                        connectionInfo.getSSID().substring(1, connectionInfo.getSSID().length() - 1),
                        formattedSpeed, "CH " + channelStr, String.valueOf(connectionInfo.getRssi()) + "dBm",
                        pingLabel + ": " + pingStr + "ms", jitterLabel + ": " + jitterStr + "ms",
                        sdf.format(Calendar.getInstance().getTime()), String.valueOf(speed)));
            } else {
                MainActivity.dataHistory.add(new SpeedSample(0, unknownNetworkName,
                        formattedSpeed, "", "",
                        pingLabel + ": " + pingStr + "ms", jitterLabel + ": " + jitterStr + "ms",
                        sdf.format(Calendar.getInstance().getTime()), String.valueOf(speed)));
            }
            // hasSpeedHistory is read before saving; if the list was empty, the first save
            // re-enables the history button that bindViews greyed out.
            boolean wasEmpty = !MainActivity.hasSpeedHistory;
            MainActivity.saveDataHistory(ctx.getApplicationContext());
            if (wasEmpty) {
                ((Activity) ctx).runOnUiThread(() -> {
                    SpeedTestActivity.historyButton.setTextColor(Color.parseColor("#ffffff"));
                    SpeedTestActivity.historyButton.setClickable(true);
                });
            }
        }
    }

    /**
     * Shows an in-progress speed while a test runs; calls after the test ends are ignored. From
     * 100 up the last two characters are cut, e.g. "123.4" shows as "123".
     */
    static void updateSpeed(String speedStr) {
        if (testRunning) {
            String s = Float.valueOf(speedStr).toString();
            if (Float.valueOf(speedStr) < 100.0f) {
                speedGauge.setText(s);
            } else {
                speedGauge.setText(s.substring(0, s.length() - 2));
            }
            speedGauge.spin();
        }
    }

    /**
     * Aborts a test by clearing the state, disabling JavaScript and reloading the page, which
     * switches JavaScript on again; pageReady stays false until that load finishes. The readouts
     * are reset, the start button returns 100 ms later, and any pending timeout is cancelled on
     * the caller's thread.
     */
    static void stopTest(Context ctx) {
        if (ctx != null) {
            ((Activity) ctx).runOnUiThread(() -> {
                testRunning = false;
                pageReady = false;
                speedTestWebView.getSettings().setJavaScriptEnabled(false);
                loadSpeedTestPage(ctx);
                latencyText.setText("\u2014");
                jitterText.setText("\u2014");
                speedGauge.setText("_");
                speedGauge.stopSpinning();
                speedGauge.setTextColor(Color.parseColor("#ffffff"));
                new Handler().postDelayed(() -> {
                    startButton.setTextColor(Color.parseColor("#ffffff"));
                    startButton.setClickable(true);
                    startPending = false;
                }, 100L);
            });
        }
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler = null;
            timeoutTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Timer so it no longer posts refreshTask once the activity is destroyed.
        stopRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops refreshing and aborts a running test, which reloads the page
        // for the next start.
        if (timerActive) {
            stopRefresh();
        }
        if (testRunning) {
            stopTest(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh restarts on return unless a timer is already active or the inherited scanActive
        // flag is set.
        if (!scanActive && !timerActive) {
            startRefresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }
}
