/*
 * Draws a live signal-strength line chart with one line per access point on the selected band,
 * using the shared WifiScanner's display results. While resumed, a Timer ticks every
 * refreshInterval ms and posts uiRefreshRunnable to the main thread. Each tick requests a scan,
 * wipes the lines if MainActivity.bandCode changed, adds lines for newly seen BSSIDs, and appends
 * one point per known BSSID. seriesMap, keyed by upper-cased BSSID, is the state shared by
 * addSeriesForCurrentBand and appendDataPoints, so a series must exist before it can get points.
 * The static refreshIfAlive lets other code force a full redraw of the most recently resumed
 * instance, and a banner on API 28 and above opens a developer-settings dialog.
 */
package abdelrahman.wifianalyzerpro;

import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jjoe64.graphview.GridLabelRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WifiChartFragment extends Fragment
{

    /**
     * Assigned in onViewCreated; refreshGraph returns early while it is still null.
     */
    com.jjoe64.graphview.GraphView graphView;
    /**
     * Read once when the instance is built, so later changes to MainActivity.scanIntervalMs are
     * not seen here. Must be positive, since Timer.schedule rejects a zero or negative period.
     */
    final int refreshInterval = MainActivity.scanIntervalMs;

    /**
     * Set by startTimer and cleared by stopTimer; onResume starts the timer only when this is
     * false, and onPause stops it only when it is true.
     */
    boolean timerRunning = false;

    /**
     * Periodic refresh timer; started by startTimer() and cancelled by stopTimer().
     */
    private Timer refreshTimer;


    /// new chart related variables

    int currentBand;
    /**
     * Band seen on the previous tick; uiRefreshRunnable compares it with the fresh
     * MainActivity.bandCode to decide whether to wipe every line.
     */
    int PreviousBand;
    /**
     * Main-thread handler.
     */
    private final Handler uiHandler = new Handler();

    /**
     * One x cursor shared by all series, and nothing here resets it. appendDataPoints advances it
     * once per appended point, not once per tick, so three 2.4 GHz networks move it by 3 × 0.025 =
     * 0.075 in one tick.
     */
    private double xPosition = 0; // current x value

    /**
     * Maps an upper-cased BSSID to its line. It is always cleared together with
     * graphView.removeAllSeries(), so the map and the graph hold the same lines.
     */
    Map seriesMap = new HashMap<String, LineGraphSeries>();

    /**
     * Its click handler removes every line, and the next tick re-creates lines for networks that
     * are still visible.
     */
    ImageView clearButton;
    int counter = 0;

    boolean dirty = false;
    /**
     * Shared scanner fetched in onCreate; onViewCreated reads display results from it, and each
     * tick asks it for a new scan.
     */
    private WifiScanner scanManager;

    /**
     * Replaced in onViewCreated by the scanner's display list and not fetched again, so each tick
     * reads whatever that list holds at that moment.
     */
    private ArrayList scanResults =  new ArrayList<AccessPoint>();


    /**
     * True between onStart() and onStop().
     */
    private boolean started;

    /**
     * The instance registered in onResume(), read by refreshIfAlive().
     * Held weakly so a destroyed Fragment is not kept alive.
     */
    private static WeakReference activeInstance;

    /**
     * Redraws the graph of the currently registered instance, if any.
     */
    static void refreshIfAlive()
    {
        // Any Exception from the lookup or the redraw is caught and dropped, so callers see no
        // failure.
        try
        {
            // The cast is needed because activeInstance is a raw WeakReference; get() returns null
            // once the Fragment has been collected.
            WifiChartFragment frag = activeInstance == null ? null : (WifiChartFragment) activeInstance.get();
            // Only a resumed instance is redrawn; otherwise the call does nothing.
            if (frag != null && frag.isResumed())
            {
                frag.refreshGraph();
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Shows the scan-advice banner inside root or hides it; called once from onViewCreated.
     */
    private void setupAdviceBanner(View root)
    {
        final android.widget.RelativeLayout adviceContainer =
                (android.widget.RelativeLayout) root.findViewById(R.id.advice_container);
        TextView adviceText = (TextView) root.findViewById(R.id.advice_text);
        ImageView adviceClose = (ImageView) root.findViewById(R.id.advice_close);
        // A layout that lacks any of the three views leaves the banner as it is rather than
        // failing.
        if (adviceContainer == null || adviceText == null || adviceClose == null)
        {
            return;
        }

        // Shown only on API 28 and above while both MainActivity flags are true; the close button
        // clears showAndroid10ScanAdvice, so later views in this process hide it.
        if (Build.VERSION.SDK_INT >= 28 && MainActivity.showPieScanAlert && MainActivity.showAndroid10ScanAdvice)
        {
            // Html so <B> renders bold.
            try
            {
                // Joins a blue prefix symbol, advice part 1, a space, part 4, a period and a line
                // break, then part 3 in bold blue.
                adviceText.setText(Html.fromHtml("<span style=\"color:#5B8DEF\">\u24d8 </span>"
                        + getString(R.string.android_10_scan_advice_1)
                        + " " + getString(R.string.android_10_scan_advice_4)
                        + ".<br><B><span style=\"color:#5B8DEF\">" + getString(R.string.android_10_scan_advice_3) + "</span></B>"));
            }
            catch (Exception e)
            {
                // If building or parsing the HTML throws, only part 1 is shown, as plain text.
                adviceText.setText(getString(R.string.android_10_scan_advice_1));
            }

            adviceContainer.setVisibility(View.VISIBLE);

            // one-time gentle fade-in
            adviceContainer.setAlpha(0f);
            // Alpha is set to 0 first so the 300 ms animation starts from invisible; otherwise the
            // view would already be fully opaque and no fade would show.
            adviceContainer.animate().alpha(1f).setDuration(300).start();

            // Tapping anywhere on the banner opens the developer-settings dialog.
            adviceContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showDeveloperSettingsDialog();
                }
            });

            adviceClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The static flag covers this process; the preference
                    // showAndroid10ScanAdviceOnce is also written as false below.
                    MainActivity.showAndroid10ScanAdvice = false;
                    // requireContext() throws once the Fragment is detached; that exception is
                    // dropped, and only the in-memory flag changes.
                    try
                    {
                        SharedPreferences.Editor e =
                                requireContext().getSharedPreferences("mySettings", Context.MODE_PRIVATE).edit();
                        e.putBoolean("showAndroid10ScanAdviceOnce", false);
                        e.apply();
                    }
                    catch (Exception ignored)
                    {
                    }

                    // one-time gentle fade-out
                    adviceContainer.animate().alpha(0f).setDuration(220)
                            .withEndAction(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Set to GONE only after the fade ends, so the layout
                                    // collapses once the banner is already invisible.
                                    adviceContainer.setVisibility(View.GONE);
                                }
                            }).start();
                }
            });
        }
        else
        {
            // Advice not applicable or already dismissed.
            adviceContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the global developer-options switch; a missing setting counts as 0, and any lookup
     * error returns false.
     */
    private static boolean isDevelopmentSettingsEnabled(Context context)
    {
        try
        {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Offers the developer options screen when it is already enabled, and the device info screen
     * otherwise. Does nothing when getContext() returns null.
     */
    private void showDeveloperSettingsDialog()
    {
        final Context ctx = getContext();
        if (ctx == null)
        {
            return;
        }

        // Chooses which message the dialog shows and which settings screen its positive button
        // opens.
        final boolean devAlreadyOn = isDevelopmentSettingsEnabled(ctx);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.darkDialog);
        builder.setTitle(R.string.wifi_scan_advice_dev_dialog_title);

        if (devAlreadyOn)
        {
            builder.setMessage(Html.fromHtml(getString(R.string.wifi_scan_advice_dev_dialog_off_message)));
            builder.setPositiveButton(R.string.wifi_scan_advice_dev_dialog_open_settings,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                // Developer options are already on, so the button goes straight to
                                // their settings screen; a failed launch is ignored.
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                    });
        }
        else
        {
            builder.setMessage(Html.fromHtml(getString(R.string.wifi_scan_advice_dev_dialog_on_message)));
            builder.setPositiveButton(R.string.wifi_scan_advice_dev_dialog_open_about_phone,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                // Developer options are off, so the button offers the device info
                                // screen instead.
                                Intent intent = new Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                // If no activity handles the device info action, the general
                                // settings screen is tried next, and a second failure is ignored.
                                try
                                {
                                    Intent fallback = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(fallback);
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                        }
                    });
        }

        builder.setNegativeButton(R.string.wifi_scan_advice_dev_dialog_cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        // Any exception from show() is dropped, and no dialog appears.
        try
        {
            builder.show();
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The scanner must be set here, because onViewCreated reads its results.
        scanManager = WifiScanner.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // layout inflate one - chart one fragment
        return inflater.inflate(R.layout.fragment_chart_one, container, false);
    }

    /**
     * Stops ticking while the Fragment is paused, so no scans are requested and nothing is drawn.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (timerRunning)
            stopTimer();

        // Drop the registration only if it still points at this instance.
        if (activeInstance != null && activeInstance.get() == this)
        {
            // Clearing only this instance's own entry keeps a newer instance's registration when
            // an older one pauses later.
            activeInstance = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each call replaces the registration, so refreshIfAlive targets whichever instance ran
        // onResume most recently, until that instance's onPause clears it.
        activeInstance = new WeakReference(this);
        // Starts only when no timer is running and the Fragment is attached; the first tick fires
        // at once because the delay is 0.
        if (timerRunning == false && isAdded())
        {
            startTimer();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        started = false;
    }


    /**
     * Adds one line for each access point in scanResults that is on currentBand, has a non-zero
     * level, and whose upper-cased BSSID is not yet in seriesMap. Existing lines are skipped, so a
     * title or color set at creation stays until the line is wiped, and calling this on every tick
     * adds nothing twice.
     */
    void addSeriesForCurrentBand()
    {
        if (scanResults == null) return;
        for (int i = 0; i < scanResults.size(); i++)
        {
            AccessPoint ap = (AccessPoint) scanResults.get(i);
            // A level of 0 is treated as no reading and gets no line.
            if (ap != null && ap.getBand() == currentBand && ap.getLevel() != 0)
            {
                String bssid = ap.getBssid();
                // Upper-casing with Locale.US gives one key per BSSID whatever its letter case,
                // and appendDataPoints looks it up the same way.
                if (bssid != null && !seriesMap.containsKey(bssid.toUpperCase(Locale.US)))
                {
                    BaseSeries series = new LineGraphSeries();
                    String ssid = ap.getSsid();
                    series.setTitle(ssid);
                    // The color comes from the access point for MainActivity.colorMode; the
                    // connected network overrides it below.
                    int color = ap.getColor(MainActivity.colorMode);
                    series.setColor(color);

                    // Highlight the currently connected network
                    try {
                        // Any exception from the connection lookup is dropped, and the line keeps
                        // its default title and color.
                        String connectedBssid = null;
                        if (scanManager.getConnectionInfo() != null)
                            connectedBssid = scanManager.getConnectionInfo().getBSSID();
                        // Matches ignoring case; the connected network's line gets a trailing "*"
                        // and a fixed red color.
                        if (connectedBssid != null && connectedBssid.equalsIgnoreCase(bssid)) {
                            series.setTitle(ssid + "*");
                            series.setColor(Color.parseColor("#FF0033"));
                        }
                    } catch (Exception e) { }

                    graphView.addSeries(series);
                    // Registered only after it is added to the graph, so the map holds only lines
                    // the graph has.
                    seriesMap.put(bssid.toUpperCase(Locale.US), series);
                    // The legend is shown once at least one line exists.
                    graphView.getLegendRenderer().setVisible(true);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Needs scanManager, which onCreate has already set.
        scanResults = scanManager.getDisplayResults();
        // Starting band; uiRefreshRunnable and refreshGraph pick up later changes.
        currentBand = MainActivity.bandCode;
        graphView = (com.jjoe64.graphview.GraphView) getView().findViewById(R.id.graph);
        clearButton = (ImageView) getView().findViewById(R.id.btn_Clear);
        setupAdviceBanner(view);
        graphView.getGridLabelRenderer().setGridColor(Color.WHITE);
        graphView.getGridLabelRenderer().setHighlightZeroLines(false);
        graphView.getGridLabelRenderer().setHorizontalLabelsColor(Color.WHITE);
        graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
        graphView.getGridLabelRenderer().setVerticalLabelsVisible(true);
        graphView.getGridLabelRenderer().setHorizontalLabelsVisible(true);
        graphView.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        graphView.getGridLabelRenderer().reloadStyles();
        graphView.getViewport().setBackgroundColor(Color.parseColor("#202020")); // making graph bg really dark
        // The viewport is fixed at x 0..10 and y −100..−20 dBm; appendData with scroll-to-end then
        // slides the x window as points arrive.
        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setMinX(0d);
        graphView.getViewport().setMaxX(10d);
        graphView.getViewport().setYAxisBoundsManual(true);
        graphView.getViewport().setMinY(-100);
        graphView.getViewport().setMaxY(-20);

        graphView.getLegendRenderer().setTextColor(Color.parseColor("#96ffffff")); // to make legend text white

        graphView.getLegendRenderer().setBackgroundColor(Color.argb(120, 0, 0, 0)); // transparent bg color for legend
        graphView.getLegendRenderer().setFixedPosition(5, 5); // make legend more padded


        // ADDING SERIES to the graph:
        addSeriesForCurrentBand();

        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing both the graph and the map makes the next tick's
                // addSeriesForCurrentBand treat every visible network as new; xPosition keeps its
                // value.
                graphView.removeAllSeries();
                seriesMap.clear();
            }
        });


    }

    /**
     * Rebuilds for MainActivity.bandCode and does nothing before onViewCreated has found the graph.
     * Series must be added before points, because appendDataPoints only feeds BSSIDs already in
     * seriesMap.
     */
    void refreshGraph()
    {
        // Nothing to draw before the graph view exists.
        if (graphView == null)
        {
            return;
        }
        // The band is re-read here so an outside refresh follows a band switch at once. The next
        // tick then sees the same band and does not wipe the lines again.
        this.currentBand = MainActivity.bandCode;

        // Rebuild the series map and the lines from scratch.
        graphView.removeAllSeries();
        seriesMap.clear();
        // Fresh lines come first, then one point per line, because appendDataPoints skips BSSIDs
        // that have no series.
        addSeriesForCurrentBand();
        appendDataPoints();
    }

    /**
     * Asks for a new scan, hides MainActivity's location overlay once live results exist, and
     * resets the scanner's in-progress flag when location services are off. Exceptions from the
     * overlay and location checks are dropped.
     */
    void updateWifiList()
    {
        scanManager.requestScan();

        if (MainActivity.locationOverlayShown)
        {
            try
            {
                // locationOverlayShown is cleared together with hiding the view, so this check stops
                // after the first non-empty result.
                if (!scanManager.getLiveScanResults().isEmpty() && MainActivity.dismissOverlay.getVisibility() != View.GONE)
                {
                    MainActivity.dismissOverlay.setVisibility(View.GONE);
                    MainActivity.locationOverlayShown = false;
                }
            }
            catch (Exception e)
            {
            }
        }

        // react when location services are off
        try
        {

            // The location check uses the hosting activity; when location is off, the scanner's
            // in-progress flag is set back to false.
            if (!MainActivity.isLocationEnabled(getActivity()))
            {
                Log.e("updateWiFiList", "!isLocationEnabled ");

                scanManager.setScanInProgress(false);
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Appends the current level of each access point on currentBand to its existing line, at most
     * one point per line per call. BSSIDs with no series are skipped, so addSeriesForCurrentBand
     * must run first for new networks to get points.
     */
    void appendDataPoints()
    {
        if (scanResults == null) return;

        for (int i = 0; i < scanResults.size(); i++)
        {
            AccessPoint ap = (AccessPoint) scanResults.get(i);
            if (ap != null && ap.getBand() == currentBand && ap.getLevel() != 0)
            {
                String bssid = ap.getBssid();
                if (bssid != null)
                {
                    // Looks the series up with the same upper-cased key that
                    // addSeriesForCurrentBand used.
                    LineGraphSeries series = (LineGraphSeries) seriesMap.get(bssid.toUpperCase(Locale.US));
                    if (series != null)
                    {
                        // Move xPosition forward
                        if (currentBand == 24)
                            this.xPosition += 0.025;
                        else
                            this.xPosition += 0.25;

                        // The step is 0.025 on 2.4 GHz and 0.25 otherwise, so the 10-unit window
                        // spans 400 steps on 2.4 GHz and 40 elsewhere. Passing true scrolls to the
                        // newest point, and 50 keeps only the latest 50 points per line.
                        series.appendData(
                                new DataPoint(this.xPosition, ap.getLevel()),
                                true,
                                50
                        );
                    }
                }
            }
        }
    }

    /**
     * Creates a Timer only when none exists, so repeated calls don't stack tasks; timerRunning is
     * set true even when a timer was already running.
     */
    public void startTimer()
    {
        timerRunning = true;
        if (refreshTimer == null)
        {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask()
            {
                // Runs on the Timer's background thread; graph views may be touched only on the
                // main thread, which is why the work is posted.
                @Override
                public void run()
                {
                    // Runs on the timer thread; the graph work goes to the main thread.
                    getActivity().runOnUiThread(uiRefreshRunnable);
                }
            }, 0, refreshInterval);
        }
    }

    /**
     * Runs on the main thread on every timer tick and updates the graph
     * while scanning is active and the Fragment is added.
     */
    Runnable uiRefreshRunnable = new Runnable()
    {
        // Does nothing while MainActivity.scanningActive is false, so a paused scan freezes the
        // chart without stopping the timer.
        @Override
        public void run()
        {
            MainActivity mainActivity = ((MainActivity) getActivity());
            if (MainActivity.scanningActive)
            {
                // The Fragment may have been detached between the timer firing and this post
                // running.
                if (!isAdded())
                {
                    return;
                }
                PreviousBand = currentBand;
                currentBand = MainActivity.bandCode;
                // A band switch wipes every line so the old band's lines do not linger; the calls
                // below rebuild them for the new band.
                if (PreviousBand != currentBand)
                {
                    graphView.removeAllSeries();
                    seriesMap.clear();
                }
                // The order matters: request the scan, create series for new BSSIDs, then append
                // points, since points go only to lines that already exist.
                updateWifiList();

                addSeriesForCurrentBand();
                appendDataPoints();
            }
        }
    };


    /**
     * Cancels and drops the Timer so the next startTimer builds a new one, because a cancelled
     * Timer cannot schedule again; purge() clears the cancelled tasks from its queue.
     */
    void stopTimer()
    {
        timerRunning = false;
        try
        {
            if (refreshTimer != null)
            {
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
        }
        catch (NullPointerException e)
        {
                timerRunning = true;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // stopTimer works even when the timer is already gone, since it checks refreshTimer for
        // null.
        stopTimer();
    }


}
