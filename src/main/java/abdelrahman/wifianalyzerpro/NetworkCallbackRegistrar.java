/*
 * Registers at most one connectivity callback per process, which passes Wi-Fi network changes to
 * NewNetworkDetector.notifyNewNetwork. The static field holds that callback and also marks that
 * registration succeeded. Class-level synchronization stops two concurrent callers from both
 * registering. While NewNetworkDetector.isEnabled returns false, registration is skipped, so a
 * later call can still register.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

public abstract class NetworkCallbackRegistrar {
    private static ConnectivityManager.NetworkCallback networkCallback;

    public static synchronized void registerCallback(Context context) {
        if (networkCallback != null) {
            return;
        }

        if (!NewNetworkDetector.isEnabled(context)) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        // The application context is captured so the long-lived callback keeps no reference to the
        // caller's activity.
        final Context appContext = context.getApplicationContext();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // Only Wi-Fi without a VPN counts; a VPN over Wi-Fi reports both transports and is
                // ignored.
                if (networkCapabilities == null
                        || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return;
                }
                NewNetworkDetector.notifyNewNetwork(appContext);
            }
        };

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(callback);
            } else {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                connectivityManager.registerNetworkCallback(request, callback);
            }
            // The callback is stored only after registration returns, so an exception leaves the
            // field null and the next call tries again.
            networkCallback = callback;
        } catch (Exception ignored) {
        }
    }
}
