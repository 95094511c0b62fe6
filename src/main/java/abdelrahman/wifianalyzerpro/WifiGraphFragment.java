/*
 * Shows nearby Wi-Fi networks in a graph view and keeps it current with a Timer whose thread posts
 * refreshTask to the UI thread every refreshInterval ms while MainActivity.scanningActive is set.
 * When MainActivity.limitedMode is on, refreshUi swaps the graph's data for fourteen generated
 * access points whose levels a Handler loop moves along sine waves. When limitedStatus is 1, it
 * also draws the live results on a second, transparent graph. Seven tabs pick a sub-band kept in
 * MainActivity.selectedSubBand, and their panel shows only when MainActivity.bandCode is 6.
 * onResume starts the timer and scan listener, onPause stops them, and a static weak reference
 * lets refreshVisible reach the resumed instance.
 */
package abdelrahman.wifianalyzerpro;


import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WifiGraphFragment extends Fragment {
    private WifiScanner wifiScanner;
    private LinearLayout panelLayout;
    private TextView channelTab0, channelTab1, channelTab2, channelTab3, channelTab4, channelTab5, channelTab6;
    private View emptyView;
    private View hintView;
    private GraphView overlayGraph;
    private boolean overlayShown = false;
    /**
     * Whether the last refreshUi call ran in limited mode, so the graph's data is replaced only
     * when the mode changes.
     */
    private boolean limitedModeApplied = false;
    /**
     * Built lazily on the first entry into limited mode and then kept, so its entries stay
     * index-aligned with the three wave arrays below.
     */
    private ArrayList demoNetworks;
    private final Random random = new Random();
    /**
     * Per-network wave parameters, indexed like demoNetworks: rate in radians per second, swing in
     * signal units, and starting phase in radians.
     */
    private float[] demoFrequencies;
    private float[] demoAmplitudes;
    private float[] demoPhaseOffsets;
    private WifiScanner.ScanListener scanListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean animating = false;
    private long animationStartTime;
    // Moves each demo network's signal level along a sine wave, about 30 times per second
    private final Runnable animationTick = new Runnable() {
        @Override
        public void run() {
            if (!animating || demoNetworks == null || graph == null) return;
            // Seconds since startAnimation, so all waves share one clock; for example, 2500 ms
            // elapsed gives 2.5.
            float elapsedSec = (SystemClock.elapsedRealtime() - animationStartTime) / 1000.0f;
            for (int index = 0; index < demoNetworks.size(); index++) {
                AccessPoint ap = (AccessPoint) demoNetworks.get(index);
                // The fallbacks keep the loop working if the arrays are shorter than the list.
                float frequency = (demoFrequencies != null && index < demoFrequencies.length)
                        ? demoFrequencies[index] : 0.12f;
                float amplitude = (demoAmplitudes != null && index < demoAmplitudes.length)
                        ? demoAmplitudes[index] : 6.0f;
                float phase = (demoPhaseOffsets != null && index < demoPhaseOffsets.length)
                        ? demoPhaseOffsets[index] : 0.0f;
                double wave = Math.sin(frequency * elapsedSec + phase);
                // Example: base level -47, amplitude 6, sin value 0.5 gives -47 + 3 = -44. A sin
                // value of -1 gives -53.
                int newSignal = (int) Math.round(ap.getBaseLevel() + amplitude * wave);
                ap.setLevel(newSignal);
            }
            graph.invalidate();
            // Re-posts itself until stopAnimation runs. The animating check at the top also ends a
            // tick that was already queued.
            handler.postDelayed(this, 33);
        }
    };

    private void startAnimation() {
        // Without this guard a second post would run two loops and double the update rate.
        if (animating) return;
        animating = true;
        animationStartTime = SystemClock.elapsedRealtime();
        handler.post(animationTick);
    }

    private void stopAnimation() {
        animating = false;
        handler.removeCallbacks(animationTick);
    }

    /**
     * Points to the most recently resumed instance. It is weak so this static field does not keep
     * a destroyed fragment alive.
     */
    private static java.lang.ref.WeakReference fragmentRef;

    /**
     * Read once when the instance is created. Later changes to MainActivity.scanIntervalMs do not
     * affect this fragment.
     */
    final int refreshInterval = MainActivity.scanIntervalMs;
    Timer refreshTimer;
    /**
     * Runs on the UI thread through runOnUiThread. It does nothing unless scanning is active and
     * the fragment is attached.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (MainActivity.scanningActive && isAdded()) {
                updateWifiList();
                graph.invalidate();
                updateHintVisibility();
                refreshUi();
                // The counter rises once per refresh and stops at 3.
                if (MainActivity.refreshCount < 3) MainActivity.refreshCount++;
            }
        }
    };
    boolean pendingUpdate = false;
    boolean timerStarted = false;

    /**
     * True between onStart and onStop.
     */
    private boolean started;

    /**
     * The last tab clicked. selectTab's parameter of the same name hides this field inside that
     * method.
     */
    int selectedTab = 0;

    GraphView graph;

    private LayoutInflater layoutInflater;
    private ViewGroup container;
    private ArrayList createDemoNetworks() {
        // Each row is a frequency in MHz and an RSSI in dBm. The rows cover the 2.4, 5 and 6 GHz
        // bands.
        int[][] defs = new int[][]{
                {2412, -47},
                {2412, -66},
                {2437, -57},
                {2462, -51},
                {2462, -72},
                {2422, -78},
                {2452, -62},
                {5180, -49},
                {5220, -68},
                {5745, -45},
                {5785, -61},
                {5200, -74},
                {5975, -55},
                {6135, -70},
        };
        ArrayList out = new ArrayList();
        // The arrays are sized from defs, so the list and the wave parameters always have the same
        // length.
        demoFrequencies = new float[defs.length];
        demoAmplitudes = new float[defs.length];
        demoPhaseOffsets = new float[defs.length];
        for (int i = 0; i < defs.length; i++) {
            int freq = defs[i][0];
            int rssi = defs[i][1];
            String name = "Demo " + (i + 1);
            // The last octet is i + 1 in hex, so the tenth network gets 02:00:00:00:0a:0a.
            String mac = String.format("02:00:00:00:0a:%02x", i + 1);
            // Every row at 5180 MHz or above gets 80 MHz width, and the 2.4 GHz rows get 20 MHz.
            int width = freq >= 5180 ? ScanResult.CHANNEL_WIDTH_80MHZ : ScanResult.CHANNEL_WIDTH_20MHZ;
            out.add(new AccessPoint(name, mac, "[WPA2-PSK-CCMP][ESS]", rssi, freq,width, freq));
            // A rate of 0.05 to 0.18 rad/s gives one full swing every 125.7 to 34.9 seconds. The
            // swing is 4 to 9 units, and the phase is 0 to 2π.
            demoFrequencies[i] = 0.05f + random.nextFloat() * 0.13f;
            demoAmplitudes[i] = 4.0f + random.nextFloat() * 5.0f;
            demoPhaseOffsets[i] = random.nextFloat() * 6.2832f;
        }
        return out;
    }
    /**
     * Static entry point for outside callers. It does nothing if no instance was resumed, if the
     * reference was cleared, or if the fragment is not resumed and added. Exceptions are
     * swallowed.
     */
    static void refreshVisible() {
        try {
            WifiGraphFragment fragment = fragmentRef == null ? null : (WifiGraphFragment) fragmentRef.get();
            if (fragment != null && fragment.isResumed() && fragment.isAdded())
                fragment.updateHintVisibility();

        } catch (Exception ignored) {
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // stopTimer also clears timerStarted, so the next onResume can start a new timer.
        if (timerStarted) stopTimer();
        stopAnimation();
        // The listener is removed here because onResume adds it again on its next run.
        if (wifiScanner != null && scanListener != null) {
            wifiScanner.removeListener(scanListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaced on every resume, so refreshVisible always targets the latest visible instance.
        fragmentRef = new WeakReference<>(this);
        // Runs before the timer starts, so the limited-mode display is right before the first
        // refresh.
        refreshUi();
        // timerStarted keeps repeated onResume calls from starting a second timer or registering the
        // listener again.
        if (!timerStarted && isAdded()) {
            startTimer();
            if (wifiScanner != null) {
                // The listener is created once and reused, so onPause can remove the same instance.
                if (scanListener == null) {
                    // The callback ignores bssid and rssi and only redraws the graph.
                    scanListener = (bssid, rssi) -> {
                        try {
                            if (graph != null) {
                                graph.invalidate();
                            }
                        } catch (Exception ignored) {}
                    };
                }
                wifiScanner.addListener(scanListener);
            }
        }
        // Restores the shared sub-band highlight. selectTab writes the same value back.
        selectTab(MainActivity.selectedSubBand);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiScanner = WifiScanner.getInstance(requireContext());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutInflater = inflater;
        this.container = container;
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(2131492900, container, false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This does little if onPause already ran, because refreshTimer is null by then.
        stopTimer();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Graph View
        graph = (GraphView) getView().findViewById(2131296773);
        // Starts with live results. refreshUi below may replace them with demo data.
        graph.setData(wifiScanner.getDisplayResults(), wifiScanner.getConnectionInfo());
        graph.invalidate();
        // The new graph holds live data, so refreshUi must treat limited mode as not yet applied.
        limitedModeApplied = false;

        bindViews(view);
        // Must follow bindViews so the empty, hint and overlay views exist when their visibility
        // is set.
        refreshUi();
    }
    /**
     * Hides panelLayout unless bandCode is 6. selectTab(0) runs only when the panel goes from
     * hidden to visible, so a tab chosen while it is showing survives repeated calls.
     */
    void updateHintVisibility() {
        try {
            if (panelLayout != null) {
                if (MainActivity.bandCode != 6) {
                    panelLayout.setVisibility(View.GONE);
                } else {
                    if (panelLayout.getVisibility() != View.VISIBLE) {
                        panelLayout.setVisibility(View.VISIBLE);
                        selectTab(0);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * enabled follows limitedMode, and demoMode also needs limitedStatus 1. Entering limited mode
     * loads demo data and logs the event once, with reason "permission" in demo mode and "gps"
     * otherwise. Leaving it restores live data. The empty view shows throughout limited mode, the
     * hint only outside demo mode, and the animation runs only while enabled.
     */
    void refreshUi() {
        boolean enabled = MainActivity.limitedMode;
        boolean demoMode = enabled && MainActivity.limitedStatus == 1;
        if (graph != null && wifiScanner != null) {
            // Example: the first call with limitedMode true and limitedModeApplied false swaps in
            // demo data. A second call with both true changes nothing.
            if (enabled && !limitedModeApplied) {
                if (demoNetworks == null) {
                    demoNetworks = createDemoNetworks();
                }
                graph.setData(demoNetworks, wifiScanner.getConnectionInfo());
                AnalyticsTracker.logEventWithParam(getContext(), "limited_graph_shown", "reason", demoMode ? "permission" : "gps");
            } else if (!enabled && limitedModeApplied) {
                graph.setData(wifiScanner.getDisplayResults(), wifiScanner.getConnectionInfo());
            }
        }
        if (overlayGraph != null) {
            // The live scan is drawn over the demo graph only when limitedStatus is 1.
            if (demoMode && wifiScanner != null) {
                overlayGraph.setData(wifiScanner.getDisplayResults(), wifiScanner.getConnectionInfo());
                overlayGraph.setVisibility(View.VISIBLE);
            } else {
                overlayGraph.setVisibility(View.GONE);
            }
        }
        // Records the mode for the next call's comparison.
        limitedModeApplied = enabled;
        if (emptyView != null) emptyView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (hintView != null) hintView.setVisibility(enabled && !demoMode ? View.VISIBLE : View.GONE);
        if (enabled) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }
    /**
     * Asks for a new scan on each refresh. It hides the activity's dismiss overlay once live
     * results arrive, and clears the scan-in-progress flag while location services are off.
     */
    void updateWifiList(){
        wifiScanner.requestScan();
        if (MainActivity.locationOverlayShown )
        {
            try {
                // The overlay is hidden only after at least one live result exists.
                // locationOverlayShown is then cleared so this check stops running.
                if (!wifiScanner.getLiveScanResults().isEmpty() && MainActivity.dismissOverlay.getVisibility() != View.GONE) {
                    MainActivity.dismissOverlay.setVisibility(View.GONE);
                    MainActivity.locationOverlayShown = false;
                }
            }
            catch(Exception f){
            }
        }
        try {
            if (!MainActivity.isLocationEnabled(getActivity())) {
                Log.e("updateWiFiList" , "!isLocationEnabled ");
                wifiScanner.setScanInProgress(false);
            }
        }catch(Exception v){}
    }

    /**
     * Looks up the limited-mode views and the seven tabs, and wires each tab to selectTab. It must
     * run before selectTab or resetTabStyles, because both use the tab fields without null checks.
     */
    void bindViews(View view) {
        panelLayout = (LinearLayout) view.findViewById(2131297497);
        emptyView = view.findViewById(2131296764);
        hintView = view.findViewById(2131296765);
        overlayGraph = (GraphView) view.findViewById(2131296766);
        View.OnClickListener hintClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // instanceof is false for a null activity, so a detached fragment skips the
                // permission request.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).requestLocationPermission();
                }
            }
        };
        if (hintView != null) hintView.setOnClickListener(hintClick);
        if (overlayGraph != null) {
            overlayGraph.setTransparentBackground(true);
        }
        // Same bandCode rule as updateHintVisibility, but without resetting the selected tab.
        if (MainActivity.bandCode != 6)
        {
            panelLayout.setVisibility(View.GONE);
        }
        else
            panelLayout.setVisibility(View.VISIBLE);

        channelTab0 = (TextView) view.findViewById(2131296286);
        channelTab1 = (TextView) view.findViewById(2131296489);
        channelTab2 = (TextView) view.findViewById(2131296528);
        channelTab3 = (TextView) view.findViewById(2131296617);
        channelTab4 = (TextView) view.findViewById(2131296678);
        channelTab5 = (TextView) view.findViewById(2131296701);
        channelTab6 = (TextView) view.findViewById(2131296739);

        // Each tab stores its own index and then restyles all seven through selectTab.
        channelTab0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 0;
                selectTab(selectedTab);
            }
        });
        channelTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 1;
                selectTab(selectedTab);
            }
        });
        channelTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 2;
                selectTab(selectedTab);
            }
        });
        channelTab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 3;
                selectTab(selectedTab);
            }
        });
        channelTab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 4;
                selectTab(selectedTab);
            }
        });
        channelTab5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 5;
                selectTab(selectedTab);
            }
        });
        channelTab6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 6;
                selectTab(selectedTab);
            }
        });

    }

    /**
     * Resets all tabs, then highlights one. Any value other than 1 to 6 highlights tab 0 but is
     * still stored unchanged; for example, selectTab(9) highlights tab 0 and stores 9.
     */
    void selectTab(int selectedTab) {
        if (selectedTab == 1) {
            resetTabStyles();
            channelTab1.setBackgroundResource(2131230950);
            channelTab1.setTextColor(Color.parseColor("#eeeeee"));
        } else if (selectedTab == 2) {
            resetTabStyles();
            channelTab2.setBackgroundResource(2131230950);
            channelTab2.setTextColor(Color.parseColor("#eeeeee"));
        } else if (selectedTab == 3) {
            resetTabStyles();
            channelTab3.setBackgroundResource(2131230950);
            channelTab3.setTextColor(Color.parseColor("#eeeeee"));
        } else if (selectedTab == 4) {
            resetTabStyles();
            channelTab4.setBackgroundResource(2131230950);
            channelTab4.setTextColor(Color.parseColor("#eeeeee"));
        } else if (selectedTab == 5) {
            resetTabStyles();
            channelTab5.setBackgroundResource(2131230950);
            channelTab5.setTextColor(Color.parseColor("#eeeeee"));
        } else if (selectedTab == 6) {
            resetTabStyles();
            channelTab6.setBackgroundResource(2131230950);
            channelTab6.setTextColor(Color.parseColor("#eeeeee"));
        } else {
            resetTabStyles();
            channelTab0.setBackgroundResource(2131230950);
            channelTab0.setTextColor(Color.parseColor("#eeeeee"));
        }
        // Kept in a static field, so onResume can restore it on this or a later instance.
        MainActivity.selectedSubBand = selectedTab;
    }

    /**
     * The timer is created only if none exists. schedule with delay 0 runs the first refresh at
     * once and then repeats refreshInterval ms after each run.
     */
    public void startTimer() {
        timerStarted = true;
        if (refreshTimer==null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so the UI work is handed to the main thread.
                    getActivity().runOnUiThread(refreshTask);
                }
            }, 0, refreshInterval);
        }
    }

    /**
     * cancel stops future runs and purge drops the cancelled task. The field is set to null
     * because a cancelled Timer cannot take new tasks, so startTimer must create a fresh one.
     */
    void stopTimer() {
        timerStarted = false;
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
        } catch (NullPointerException e) {
            // If the shutdown throws, the flag goes back to true.
            timerStarted = true;
        }
    }

    /**
     * Sets every tab to its inactive background and to text colour #4Deeeeee, which is about 30%
     * alpha (0x4D of 0xFF). The selected tab then gets opaque #eeeeee.
     */
    void resetTabStyles() {
        channelTab0.setBackgroundResource(2131230952);
        channelTab0.setTextColor(Color.parseColor("#4Deeeeee"));

        channelTab1.setBackgroundResource(2131230952);
        channelTab1.setTextColor(Color.parseColor("#4Deeeeee"));

        channelTab2.setBackgroundResource(2131230952);
        channelTab2.setTextColor(Color.parseColor("#4Deeeeee"));

        channelTab3.setBackgroundResource(2131230952);
        channelTab3.setTextColor(Color.parseColor("#4Deeeeee"));

        channelTab4.setBackgroundResource(2131230952);
        channelTab4.setTextColor(Color.parseColor("#4Deeeeee"));

        channelTab5.setBackgroundResource(2131230952);
        channelTab5.setTextColor(Color.parseColor("#4Deeeeee"));

        channelTab6.setBackgroundResource(2131230952);
        channelTab6.setTextColor(Color.parseColor("#4Deeeeee"));
    }

}
