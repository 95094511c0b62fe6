package abdelrahman.wifianalyzerpro;

import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Pager page 1: every channel of the selected band rated by how crowded it is (WifiChannelRater),
 * best channel first.
 */
public class ChannelRatingFragment extends Fragment {
    private static WeakReference<ChannelRatingFragment> current = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<String> adapter;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, Math.max(1000, MainActivity.scanIntervalMs));
        }
    };

    static void refreshBand() {
        ChannelRatingFragment f = current.get();
        if (f != null && f.isAdded()) f.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_channel_rating, container, false);
        adapter = new ArrayAdapter<>(requireContext(), R.layout.channel_rating_item, R.id.channel_rating_text, new ArrayList<>());
        ((ListView) root.findViewById(R.id.channel_rating_list)).setAdapter(adapter);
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

    /** The rated channels, best (the rater's best channel, then highest quality, then fewest overlaps) first. */
    static List<WifiChannelRater.ChannelScore> rate(List<AccessPoint> aps, int band, String connectedSsid) {
        WifiChannelRater.ChannelAnalysis analysis = WifiChannelRater.analyzeChannels(aps,
                WifiChannelRater.WifiBand.bandFromNumber(band), connectedSsid, false, false);
        List<WifiChannelRater.ChannelScore> out = new ArrayList<>(analysis.channels);
        out.sort((a, b) -> a.quality != b.quality ? Integer.compare(b.quality, a.quality) : Integer.compare(a.overlapCount, b.overlapCount));
        // The rater's own pick (on 2.4 GHz a non-overlapping channel) always goes first, even ahead of higher-quality channels.
        if (out.remove(analysis.bestChannel)) out.add(0, analysis.bestChannel);
        return out;
    }

    void refresh() {
        WifiScanner scanner = WifiScanner.getInstance(requireContext());
        WifiInfo info = scanner.getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? null : info.getSSID().replace("\"", "");
        List<AccessPoint> aps = new ArrayList<>();
        for (Object o : scanner.getDisplayResults()) aps.add((AccessPoint) o);
        adapter.clear();
        for (WifiChannelRater.ChannelScore c : rate(aps, MainActivity.bandCode, ssid)) {
            adapter.add(getString(R.string.channel_rating_row, c.channel, c.quality, c.overlapCount));
        }
    }
}
