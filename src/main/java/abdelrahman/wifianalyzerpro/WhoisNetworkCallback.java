package abdelrahman.wifianalyzerpro;

import android.net.ConnectivityManager;
import android.net.Network;

/** Re-checks the WHO IS tab when Wi-Fi comes up or goes away. */
class WhoisNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final WhoisFragment owner;
    WhoisNetworkCallback(WhoisFragment owner) { this.owner = owner; }

    /**
     * These callbacks run off the main thread, so both post to the fragment's main handler first.
     */
    @Override public void onAvailable(Network network) {
        owner.mainHandler.post(() -> owner.onNetworkAvailable(0));
    }
    @Override public void onLost(Network network) {
        owner.mainHandler.post(owner::onNetworkLost);
    }
}
