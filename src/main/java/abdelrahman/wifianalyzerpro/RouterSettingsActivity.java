/*
 * Shows the router's web admin page in a WebView over plain HTTP, using the Wi-Fi DHCP gateway
 * address or gatewayHost when set. onResume calls checkGateway. A usable address loads the page;
 * otherwise a progress view shows while a Timer polls every refreshIntervalMs, running a scan and
 * checkGateway on the UI thread until an address appears. The WebView client handles load errors:
 * the first shows an error panel and later ones fall back to polling. timerRunning, reloadPending
 * and errorReceived tie these paths to onPause and onResume.
 */
package abdelrahman.wifianalyzerpro;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.Timer;
import java.util.TimerTask;

public class RouterSettingsActivity extends WifiScanActivity {
    WebView webView;                                        // The webview to display the router setting page
    DhcpInfo dhcpInfo;                                      // Used to retrieve the router IP address
    boolean pageLoaded;                                     // Will be set to true if the page has finished loading
    RelativeLayout progressLayout, errorLayout;             // To show the loading progress and error page
    TextView progressText, errorText;                       // Loading and error text views
    final int refreshIntervalMs = 5000;                      // Timer interval to check router IP and Wi-Fi signals
    private Timer refreshTimer;                              // Timer to handle router IP check and signal checking refresh
    boolean reloadPending, timerRunning;                     // Prevents multiple reloads
    String gatewayIp = "";                                  // Stores router IP address in string format
    CoordinatorLayout coordinatorLayout;                    // Coordinator layout for the Snackbar
    Snackbar snackbar;                                      // Simple toast with action
    boolean errorReceived;                                  // If true, the page failed to load
    private boolean started;                                 // True between onStart and onStop
    /** Admin page host (host or host:port) used instead of the DHCP gateway when set; runs and tests point it at loopback. */
    static String gatewayHost;

    void checkGateway() {
        try {
            dhcpInfo = wifiManager.getDhcpInfo();
            gatewayIp = gatewayHost != null ? gatewayHost : Formatter.formatIpAddress(dhcpInfo.gateway);
        } catch (NullPointerException e) {
            gatewayIp = "";
        }
        // Guard against a missing address
        if (gatewayIp == null) {
            gatewayIp = "";
        }
        if ((!gatewayIp.equals("0.0.0.0")) && gatewayIp.length() > 1) {
            progressLayout.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            // A running poll is stopped before loading; otherwise each tick would call
            // checkGateway again and reload the page.
            if (timerRunning) {
                stopRefreshTimer();
                timerRunning = false;
            }
            try {
                setupWebView();
            } catch (Exception e) {
                // Show the proper error message and start the timer
                progressLayout.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
                // If setup throws, the views return to the waiting state and polling resumes;
                // clearing reloadPending lets a later onResume start a fresh reload once the timer
                // has stopped.
                if (!timerRunning) {
                    startRefreshTimer();
                    timerRunning = true;

                }
                // Reset reload pending
                reloadPending = false;
            }

        } else {
            // Show the proper error message and start the timer
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            // Only one timer is started; further failed checks while it runs just keep the waiting
            // views shown.
            if (!timerRunning) {
                startRefreshTimer();
                timerRunning = true;
            }
        }

    }

    void setupWebView() {
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(16);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setInitialScale(1);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        snackbar = Snackbar
                .make(coordinatorLayout, getString(R.string.router_gateway_note) , Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.router_default_passwords_button),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Open the router passwords list activity
                                        Intent intent = new Intent(RouterSettingsActivity.this, DefautRouterPasswords.class);
                                        startActivity(intent);
                                    }
                                });
        snackbar.show();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Make the page zoomable, then center the login form and focus its first credential field
                view.loadUrl("javascript:(function() {     var meta = document.querySelector('meta[name=\"viewport\"]');    if (!meta) {         meta = document.createElement('meta');         meta.name = 'viewport';         document.head.appendChild(meta);     }     meta.content = 'width=device-width, initial-scale=1.0, user-scalable=yes';     setTimeout(function() {         var input = document.querySelector('input[type=\"password\"], input[type=\"text\"][name*=\"user\"], input[type=\"text\"][name*=\"login\"]');         if (input) {             var container = input.closest('form') || input.closest('div[class], div[id]');             if (container) {                 var rect = container.getBoundingClientRect();                var viewHeight = window.innerHeight;                var viewWidth = window.innerWidth;                var scrollTop = window.pageYOffset || document.documentElement.scrollTop;                var scrollLeft = window.pageXOffset || document.documentElement.scrollLeft;                var targetY = rect.top + scrollTop - (viewHeight / 2) + (rect.height / 2);                var targetX = rect.left + scrollLeft - (viewWidth / 2) + (rect.width / 2);                window.scrollTo({ top: targetY, left: targetX, behavior: 'smooth' });            }             setTimeout(function() { input.focus(); }, 700);         }     }, 500); })()");
                pageLoaded = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Any load error first hides the page and shows progress; errorReceived then
                    // decides whether this is a repeat failure.
                    progressLayout.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    if (errorReceived) {
                        // A previous load already failed: keep retrying with the refresh timer
                        if (!timerRunning) {
                            startRefreshTimer();
                            timerRunning = true;
                        }
                        reloadPending = false;

                    } else {
                        // On the first failure polling stops and the error panel replaces the
                        // progress views, so the message is shown instead of a spinner.
                        if (timerRunning) {
                            stopRefreshTimer();
                            timerRunning = false;
                        }
                        progressLayout.setVisibility(View.INVISIBLE);
                        progressText.setVisibility(View.INVISIBLE);
                        webView.setVisibility(View.INVISIBLE);
                        errorLayout.setVisibility(View.VISIBLE);
                        // When the current error text contains REFUSED, it is kept with the new
                        // description prefixed; otherwise it is replaced by the description and a
                        // fixed hint.
                        if (errorText.getText().toString().contains("REFUSED")) {
                            errorText.setText(description.concat(errorText.getText().toString()));
                        } else {
                            errorText.setText(description.concat("\nRouter Settings cannot be reached!\nPlease try again or reset the router to factory settings."));
                        }
                    }
                    // This flag is set on every error and reset in onResume, so a second failure
                    // with no resume in between takes the polling branch.
                    errorReceived = true;
            }
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Let the user decide whether to accept the router's certificate
                try {
                    // Either button, or cancelling the dialog by back or an outside touch, answers
                    // the handler with proceed or cancel.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RouterSettingsActivity.this, R.style.DialogThemeDark);
                    String message = getString(R.string.ssl_certificate) + getString(R.string.ssl_dialog_message);
                    builder.setTitle(getString(R.string.ssl_dialog_title)).setMessage(message);
                    builder.setPositiveButton(getString(R.string.ssl_positive_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    }).setNegativeButton(getString(R.string.ssl_negative_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface d) {
                            handler.cancel();
                        }
                    });
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    // Showing a dialog after the activity window is gone throws BadTokenException,
                    // so the activity is finished instead.
                    finish();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps link navigation inside this
                // WebView rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        // Load the router's admin page; load failures are handled in onReceivedError
        webView.loadUrl("http://" + gatewayIp);
    }

    // Start polling the gateway at the refresh interval
    public void startRefreshTimer() {
        // The flag is set even when a timer already exists; a new Timer is created only if none is
        // held, so repeated calls never schedule a second task.
        timerRunning = true;
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // The first run has no delay, so the gateway is rechecked at once and then every 5000
            // ms; the Timer thread only posts refreshRunnable to the UI thread, where the views
            // are touched.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(refreshRunnable);

                }
            }, 0, refreshIntervalMs);
        }
    }

    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick requests a Wi-Fi scan and rechecks the gateway; a NullPointerException
            // from either is dropped so the timer keeps ticking.
            try {
                startScan();
                checkGateway();
            } catch (NullPointerException e) {
                // Ignored
            }
        }

    };

    void stopRefreshTimer() {
        timerRunning = false;
        try {
            if (refreshTimer != null) {
                // A cancelled Timer cannot schedule again, so it is purged and released, and
                // startRefreshTimer then builds a new one.
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
        } catch (NullPointerException e) {
            timerRunning = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When MainActivity.restartApp returns true, super.onCreate still runs before finish but
        // no layout is set, so the view fields stay null.
        if (MainActivity.restartApp(this)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.router_settings_main);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The decor no longer fits system windows, so the content view is padded by the system bar
        // insets to keep content out from under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        ((ImageView) findViewById(R.id.reDirect)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        webView = (WebView) findViewById(R.id.router_settings_webview);
        progressLayout = (RelativeLayout) findViewById(R.id.router_loading_progress);
        progressText = (TextView) findViewById(R.id.router_loading_text);
        errorLayout = (RelativeLayout) findViewById(R.id.router_error_main_layout);
        errorText = (TextView) findViewById(R.id.loading_error);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the refresh timer while paused
        if (timerRunning) {
            stopRefreshTimer();
        }
        reloadPending = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        //If the timer wasn't running and a reload wasn't pending
        if (!timerRunning && !reloadPending) {
            if (errorLayout != null) {

                checkGateway();
                // A reload is being performed
                reloadPending = true;
                errorReceived = false;
                errorLayout.setVisibility(View.INVISIBLE);
            }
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
