package abdelrahman.wifianalyzerpro;

import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Pager page 0: one WifiNetworkAdapter row per access point of the selected band, strongest
 * first, refreshed every scan interval.
 */
public class WifiListFragment extends Fragment {
    private static WeakReference<WifiListFragment> current = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<WifiNetworkInfo> rows = new ArrayList<>();
    private WifiNetworkAdapter adapter;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            WifiScanner.getInstance(requireContext()).requestScan();
            refresh();
            handler.postDelayed(this, Math.max(1000, MainActivity.scanIntervalMs));
        }
    };

    /** Re-reads the list for a newly selected band. */
    static void refreshBand() {
        WifiListFragment f = current.get();
        if (f != null && f.isAdded()) f.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wifi_list, container, false);
        adapter = new WifiNetworkAdapter(rows, requireContext());
        ((ListView) root.findViewById(R.id.wifi_list)).setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        current = new WeakReference<>(this);
        handler.post(tick);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    void refresh() {
        ArrayList<AccessPoint> aps = new ArrayList<>();
        for (Object o : WifiScanner.getInstance(requireContext()).getDisplayResults()) {
            AccessPoint ap = (AccessPoint) o;
            if (MainActivity.bandCode == 0 || ap.getBand() == MainActivity.bandCode) aps.add(ap);
        }
        aps.sort((a, b) -> Integer.compare(b.getLevel(), a.getLevel()));
        rows.clear();
        for (AccessPoint ap : aps) rows.add(toRow(ap));
        adapter.notifyDataSetChanged();
    }

    private WifiNetworkInfo toRow(AccessPoint ap) {
        String caps = ap.getCapabilities() == null ? "" : ap.getCapabilities();
        String security = MainActivity.getSecurityType(caps);
        if (security == null) security = "Open";
        String vendor = MacVendorLookup.lookupVendor(requireContext(), ap.getBssid());
        // The connected network's row gets its Wi-Fi standard, which turns on the adapter's
        // highlight and its speed test / who-is / router buttons.
        WifiInfo info = WifiScanner.getInstance(requireContext()).getConnectionInfo();
        int std = info == null ? 0 : info.getWifiStandard();
        String standard = !ap.getSsid().equals(MainActivity.lastSsid) ? "" : std == 8 ? "Wi-Fi 7" : std >= 4 && std <= 6 ? "Wi-Fi " + std : "Wi-Fi";
        // The adapter shows its 3rd argument in the vendor view, the 5th in the band view and the
        // 8th in the capabilities view; the last one is the row's icon.
        return new WifiNetworkInfo(ap.getSsid(), ap.getBssid(), vendor == null ? "" : vendor, String.valueOf(ap.getChannel()),
                ap.getBand() == 24 ? "2.4 GHz" : ap.getBand() + " GHz", standard, security, caps, ap.getLevel(), R.drawable.ic_wifi_outline);
    }
}
