/*
 * Tracks the signal of one chosen Wi-Fi network in real time, as a seek bar level, a text value, a
 * pulse animation and an optional vibration. It extends WifiScanActivity and shares that class's
 * network list, connection info and scanActive flag. While resumed, a Timer posts refreshTask to
 * the UI thread every 2 s. That task starts a scan, fills the SSID spinner once, and updates the
 * display for the selected SSID. A WifiScanner listener also pushes RSSI values straight to the
 * seek bar when the selected SSID is the connected network. Users without Pro see a gate layout
 * that leads to the free trial, quick buy, sale or Pro screens, or is hidden after a rewarded ad.
 * onPause stops the timer, the vibration and the listener.
 */
package abdelrahman.wifianalyzerpro;

import androidx.core.graphics.Insets;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.guna.libmultispinner.MultiSelectionSpinner;
import com.jaygoo.widget.VerticalRangeSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SignalTracker extends WifiScanActivity
{
    ImageView signalIcon;
    TextView networkNameText;
    ProgressBar loadingBar;
    LinearLayout signalInfoLayout;
    VerticalRangeSeekBar signalSeekBar;
    MultiSelectionSpinner networkSpinner;
    ImageView vibrateToggle;
    ImageView closeButton;
    Vibrator vibrator;
    RelativeLayout adContainer, proGateLayout;
    RewardedAd rewardedAd;
    /**
     * After onCreate this points to the same list object as the inherited networks field, so scan
     * results that fill that list appear here without copying.
     */
    private ArrayList<AccessPoint> wifiNetworks = new ArrayList<>();
    List<String> networkNames = new ArrayList<>();
    Animation pulseAnimation;
    /**
     * Period of the scan timer in milliseconds.
     */
    final int refreshIntervalMs = 2000;
    Timer scanTimer;
    /**
     * True between startScanning and stopScanning; onPause and onResume use it to avoid stopping
     * or starting twice.
     */
    boolean scanning = false;
    /**
     * Becomes true on the first spinner pick; until then neither refreshTask nor the RSSI listener
     * updates the signal.
     */
    boolean networkSelected = false;
    /**
     * Set once the spinner has been filled, which stops refreshTask from calling loadNetworkNames
     * again.
     */
    boolean hasNetworks = false;
    String selectedSsid = "";
    /**
     * Created once in onResume, added to WifiScanner on each resume and removed on each pause.
     */
    private WifiScanner.ScanListener signalListener;

    /**
     * Always run on the UI thread through runOnUiThread from the scan timer, so it can touch views
     * directly.
     */
    Runnable refreshTask = new Runnable() {
        public void run() {
            startScan();
            if (!hasNetworks) {
                loadNetworkNames();
            }
            // Updates the display only after the user has picked a network with a non-empty name.
            if (selectedSsid != null && networkSelected && selectedSsid.length() > 0) {
                updateSignal(selectedSsid);
            }
            networkSpinner.invalidate();
            networkSpinner.refreshDrawableState();
        }
    };

    /**
     * Appends SSIDs on MainActivity.bandCode that have a nonzero signal, skipping
     * MainActivity.hiddenNetworkLabel. networkNames is never cleared; hasNetworks stops further calls.
     */
    void loadNetworkNames()
    {
        for (int i = 0; i < wifiNetworks.size(); ++ i) {
            if (wifiNetworks.get(i).getBand() == MainActivity.bandCode)
            {
                // Networks with a level of 0 are skipped, which matches updateSignal treating 0 as
                // no signal.
                if (wifiNetworks.get(i).getLevel() != 0 && !MainActivity.hiddenNetworkLabel.equals(wifiNetworks.get(i).getSsid()))
                    try {networkNames.add(wifiNetworks.get(i).getSsid());} catch(StringIndexOutOfBoundsException e) {}
            }
        }

        // With no names found, the loading bar stays visible and hasNetworks stays false, so the
        // next refresh tries again.
        if (networkNames.size() > 0)
        {
            loadingBar.setVisibility(View.GONE);
            networkSpinner.setVisibility(View.VISIBLE);
            networkSpinner.setItems(networkNames);
            // MainActivity.selectedNetworkIndex is used as an index into networkNames, which are
            // the same items just given to the spinner.
            networkSpinner.setSelection(MainActivity.selectedNetworkIndex);
            hasNetworks = true;
        }
    }

    boolean vibrating = false;

    /**
     * A gray MULTIPLY filter dims the icon when vibration is off; clearing the filter restores its
     * colors.
     */
    void updateVibrateIcon(boolean enabled)
    {
        if (enabled)
        {
            vibrateToggle.setColorFilter(null);
        }
        else
        {
            vibrateToggle.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void startScanning()
    {
        scanning = true;

        // The null check keeps one timer at most; a delay of 0 runs the first refresh at once.
        if (scanTimer == null)
        {
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() { @Override public void run()
            {
                runOnUiThread(refreshTask);
            }}, 0, refreshIntervalMs);
        }
    }

    void stopScanning() {
        scanning = false;
        try
        {
            if (scanTimer != null)
            {
                scanTimer.cancel();
                scanTimer.purge();
                // Cleared so startScanning can build a new Timer, since a cancelled one cannot be
                // reused.
                scanTimer = null;
            }
        }
        catch (NullPointerException e)
        {
            scanning = true;
        }
    }

    /**
     * Uses the first network on MainActivity.bandCode whose SSID matches and ignores the rest,
     * including duplicates of the same SSID.
     */
    @SuppressLint("SetTextI18n")
    void updateSignal(String ssid)
    {
        String apSSID, signalText, apSignalStr;
        int apSignal, signalPercent;

        for (int i = 0; i < wifiNetworks.size(); ++ i)
        {
            if (wifiNetworks.get(i).getBand() == MainActivity.bandCode)
            {
                apSSID = wifiNetworks.get(i).getSsid();
                if (apSSID.equals(ssid))
                {
                    apSignal = wifiNetworks.get(i).getLevel();
                    signalText = wifiNetworks.get(i).formatSignal((!MainActivity.showSignalInDbm));
                    apSignalStr = wifiNetworks.get(i).formatSignal(true);
                    // Drops the last character of formatSignal(true) and parses the rest as an
                    // int; that number sets the pulse speed and vibration gap below.
                    signalPercent = Integer.valueOf(apSignalStr.substring(0, apSignalStr.length() - 1));

                    // Levels of 0 and -100 count as no signal: the seek bar drops to its minimum,
                    // the info layout hides and any vibration stops.
                    if (apSignal != 0 && apSignal != -100)
                    {
                        networkNameText.setText(signalText);
                        // The raw level goes straight to the seek bar, whose range is set to
                        // -100..-20 in onCreate.
                        signalSeekBar.setProgress(apSignal);
                        if (signalInfoLayout.getVisibility() == View.INVISIBLE)
                            signalInfoLayout.setVisibility(View.VISIBLE);

                        // Example: signalPercent 72 gives 1080 ms, and 134 or more is capped at
                        // 2000 ms. The fade gets half of this, 540 ms here, and REVERSE repeat
                        // makes a full pulse take 1080 ms.
                        int animationDurationMillis = signalPercent * 15;
                        if (animationDurationMillis > 2000) animationDurationMillis = 2000;

                        pulseAnimation.setDuration(animationDurationMillis / 2);
                        signalIcon.startAnimation(pulseAnimation);

                        if (!MainActivity.isVibrationEnabled)
                        {
                            vibrator.cancel();
                            vibrating = false;
                        }

                        // Repeat index 0 in createWaveform loops the pattern until cancel: 20 ms
                        // of vibration followed by animationDurationMillis of silence, so a higher
                        // percent gives longer gaps.
                        long[] pattern = {0, 20, animationDurationMillis}; // OFF, ON, OFF

                        if (MainActivity.isVibrationEnabled)
                        {
                            // VibrationEffect needs API 26, so on older versions no vibration call
                            // is made even though vibrating is set.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                            vibrating = true;
                        }
                    }
                    else
                    {
                        signalSeekBar.setProgress(-100);
                        signalInfoLayout.setVisibility(View.INVISIBLE);
                        if (vibrating)
                        {
                            vibrator.cancel();
                            vibrating = false;
                        }
                    }

                    // Setting i to the size ends the loop after the first match.
                    i = wifiNetworks.size();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (MainActivity.restartApp(this)) {
            // Set before super.onCreate; onResume skips scanning and the listener while scanActive
            // is true.
            scanActive = true;
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signal_tracker);
        // Draws behind the system bars; the insets listener below gives the content matching
        // padding so it is not covered.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Apply the system bar insets as padding of the content view
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(statusBarInsets.left, statusBarInsets.top, statusBarInsets.right, statusBarInsets.bottom);
            return insets;
        });

        adContainer = findViewById(R.id.adContainer);
        proGateLayout = findViewById(R.id.proGateLayout);
        // PremiumGate.updateGate runs before the visibility below is set, which then overrides the
        // gate's visibility.
        PremiumGate.updateGate(this);

        // Hidden by default. It is shown only when the user has not paid.
        proGateLayout.setVisibility(View.GONE);

        if (!MainActivity.billingHelper.isPro())
        {
            proGateLayout.setVisibility(View.VISIBLE);
            proGateLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PremiumGate.recordGateClick(SignalTracker.this);
                    // Order of destinations: free trial if available and not suppressed, then the
                    // quick buy dialog, then the sale screen when SmartSale launches it, otherwise
                    // ProActivity.
                    if (MainActivity.freeTrialAvailable && !MainActivity.neverShowFreeTrial) {
                        Intent i = new Intent(SignalTracker.this, FreeTrialActivity.class);
                        startActivity(i);
                        finish();
                        return;
                    }
                    // Smart Sale: record the gate hit.
                    SmartSale.recordScoreEvent(SignalTracker.this, "gate_hit");
                    // Open Pro: the quick buy dialog when enabled, otherwise the sale or full Pro screen.
                    if (MainActivity.quickBuySheet) {
                        QuickBuyDialog.open(SignalTracker.this);
                        return;
                    }
                    if (SmartSale.tryLaunchSaleScreen(SignalTracker.this)) {
                        finish();
                        return;
                    }
                    Intent i = new Intent(SignalTracker.this, ProActivity.class);
                    startActivity(i);
                    finish();
                }
            });
            // The rewarded ad is loaded only for non-Pro users and only when the reward option is
            // on; adContainer stays as laid out until a load succeeds.
            if (MainActivity.rewardOptionEnabled)
                RewardedAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("11oct", loadAdError.toString());
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        onRewardedAdLoaded(ad);
                    }

                    // A plain helper, not an override; it keeps the ad so a later tap on
                    // adContainer can show it.
                    public void onRewardedAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        Log.d("11oct", "Ad was loaded.");
                        // Rewarded ad is ready: reveal the upsell container; tapping it shows the ad.
                        PremiumGate.fadeInView(adContainer);
                        AnalyticsTracker.logEventWithParam(getApplicationContext(), "reward_offered", "tool", "signal");
                        adContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // On a tap before any ad is stored, only a log line is written.
                                if (rewardedAd != null) {
                                    rewardedAd.show(SignalTracker.this, new OnUserEarnedRewardListener() {
                                        @Override
                                        public void onUserEarnedReward(RewardItem rewardItem) {
                                            // Issuing the reward.
                                            Log.d("11oct", "The user earned the reward.");
                                            AnalyticsTracker.logEventWithParam(getApplicationContext(), "reward_earned", "tool", "signal");
                                            // The reward only hides the gate for this activity
                                            // instance; a new instance checks isPro again.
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

        // Shown at most once while MainActivity.showPieTrackerAlert stays false, because the flag
        // is cleared before the dialog opens.
        if (Build.VERSION.SDK_INT >= 28 && MainActivity.showPieTrackerAlert)
        {
            MainActivity.showPieTrackerAlert = false;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertDialog.setMessage("Please note that the Signal Tracker tool may not work well on Android 9.0+ due to WiFi scan throttling forced by the Android system.\n\nIf you are using Android 10+ we recommend you to switch off WiFi throttling from Settings > Developer Options.");
            alertDialog.setPositiveButton(getString(R.string.main_btn_OK), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {}
            });
            alertDialog.show();
        }

        // Shares the inherited list rather than copying it, so loadNetworkNames and updateSignal
        // always read the latest scan.
        wifiNetworks = networks;

        // Fades from opaque to clear and back forever; updateSignal sets the duration from the
        // signal strength.
        pulseAnimation = new AlphaAnimation(1, 0); // fade out based on signal strength
        pulseAnimation.setInterpolator(new LinearInterpolator());
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);

        signalSeekBar = findViewById(R.id.signal_seekbar);
        signalSeekBar.setIndicatorTextDecimalFormat("0");
        // The seek bar uses the same units as AccessPoint levels, so updateSignal and the RSSI
        // listener can pass values to it unchanged.
        signalSeekBar.setRange(-100, -20);
        signalSeekBar.setProgress(-100);
        // Returning true consumes every touch, so the seek bar is display-only.
        signalSeekBar.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { return true; }});

        signalInfoLayout = findViewById(R.id.signal_info_layout);
        signalInfoLayout.setVisibility(View.INVISIBLE);

        signalIcon = findViewById(R.id.signal_graphics);
        signalIcon.setAnimation(pulseAnimation);
        signalIcon.startAnimation(pulseAnimation);

        networkNameText = findViewById(R.id.network_name);
        networkNameText.setText("—");

        loadingBar = findViewById(R.id.loadingBar);

        networkSpinner = findViewById(R.id.signal_ssid_spinner);
        networkSpinner.enableSingleSelection();

        networkSpinner.setListener(new MultiSelectionSpinner.OnSingleItemSelectedListener()
        {
            @Override
            public void selectedIndex(int index)
            {
                if (!networkSelected) networkSelected = true;
                networkSpinner.setSelection(index);
                // The index maps into networkNames because the spinner items were set from that
                // same list.
                selectedSsid = networkNames.get(index);
            }
        });

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        vibrateToggle = findViewById(R.id.vibrateToggle);
        updateVibrateIcon(MainActivity.isVibrationEnabled);
        vibrateToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the shared flag flips here; updateSignal applies it on the next refresh by
                // cancelling or starting the vibration.
                MainActivity.isVibrationEnabled = !MainActivity.isVibrationEnabled;
                updateVibrateIcon(MainActivity.isVibrationEnabled);
            }
        });

        closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the timer so no refresh, and no new vibration, runs while the activity is not
        // visible.
        if (scanning) stopScanning();

        if (vibrator != null) vibrator.cancel();

        if (signalListener != null) {
            try {
                // Failures while removing the listener are ignored so the rest of the pause still
                // completes.
                WifiScanner.getInstance(getApplicationContext()).removeListener(signalListener);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Nothing starts while scanActive is true, as set in onCreate on the restart path.
        if (!scanActive) {
            if (!scanning) startScanning();
            if (signalListener == null) {
                final SignalTracker tracker = this;
                // Ignores RSSI updates until a network is chosen; it then updates the seek bar
                // only when the chosen SSID is the currently connected one.
                signalListener = (bssid, rssi) -> {
                    if (!tracker.networkSelected || tracker.selectedSsid == null || tracker.selectedSsid.length() == 0) return;
                    try {
                        WifiInfo info = connectionInfo;
                        String activeSsid = (info != null) ? info.getSSID() : null;
                        if (activeSsid != null) {
                            // Strips the surrounding double quotes Android adds to connected
                            // SSIDs, so "\"Home\"" becomes Home before it is compared with
                            // selectedSsid.
                            if (activeSsid.length() >= 2 && activeSsid.charAt(0) == '"' && activeSsid.charAt(activeSsid.length() - 1) == '"') {
                                activeSsid = activeSsid.substring(1, activeSsid.length() - 1);
                            }
                            if (tracker.selectedSsid.equals(activeSsid) && tracker.signalSeekBar != null) {
                                tracker.signalSeekBar.setProgress(rssi);
                            }
                        }
                    } catch (Exception ignored) {}
                };
            }
            try {
                // Added on every resume and removed in onPause, so the listener is registered only
                // while the screen is visible.
                WifiScanner.getInstance(getApplicationContext()).addListener(signalListener);
            } catch (Exception ignored) {}
        }
    }
}
