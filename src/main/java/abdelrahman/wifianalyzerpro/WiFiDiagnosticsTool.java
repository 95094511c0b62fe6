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

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

public class WiFiDiagnosticsTool extends WifiScanActivity {
    /**
     * Posted to the UI thread by the timer task in startRefresh. It starts a scan and then
     * rebuilds every panel from whatever accessPoints holds at that moment.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            startScan();
            refresh();
        }
    };
    ImageView closeButton;

    ImageView interferenceIcon;
    RewardedAd rewardedAd;
    RelativeLayout adContainer;
    TextView interferenceText;
    TextView recommendedChannelsText;

    ImageView signalIcon;
    TextView signalText;
    TextView signalQualityText;

    ImageView securityIcon;
    TextView securityTypeText;
    TextView securityDetailText;

    ImageView internetIcon;
    TextView internetTitleText;
    TextView internetStatusText;

    ImageView speedIcon;
    TextView speedText;
    TextView speedDetailText;

    RelativeLayout connectedLayout;
    TextView ssidText;
    TextView bssidText;
    TextView connectedLabel;
    RelativeLayout notConnectedLayout;


    /**
     * Raw list of AccessPoint objects, cast on each read. onCreate replaces this empty list with
     * the inherited networks reference, so reads here see that same list object.
     */
    private ArrayList accessPoints = new ArrayList();
    Timer refreshTimer;
    /**
     * Not reset by refresh, unlike signalLevel. When the connected network is missing from a scan,
     * this value, connectedChannel and connectedBand keep what the last match set.
     */
    String securityCapabilities = "";
    /**
     * Reset to 0 at the start of each refresh and set only from a matching scan entry, so 0 after
     * the loop means no match. That decides which of the connected and not-connected layouts is
     * shown.
     */
    int signalLevel = 0;
    int linkSpeed = 0;

    /**
     * Channel number of the matched entry. For 2.4 GHz it is used directly as an array index; for
     * 5 and 6 GHz it is looked up in the band's channel list.
     */
    int connectedChannel = 0;
    /**
     * Compared against 24, 5 and 6 throughout. It starts at 0, which matches no branch, so the
     * signal and channel panels are left untouched until a first match.
     */
    int connectedBand = 0;
    /**
     * For 2.4 GHz the arrays are indexed by channel number itself, so index 0 holds no channel.
     * For 5 and 6 GHz they are indexed by position in BAND_5_CHANNELS or BAND_6_CHANNELS. In
     * every band, interference values run from 1 to 10, where 10 means the quietest channel.
     */
    int[] interference24;
    /**
     * Sum of the weights that networks put straight onto each channel in this cycle, before any
     * neighbour spreading.
     */
    int[] rawScores24;
    /**
     * Gains the channel's running raw total after every addition, so earlier networks count more
     * than once. Example: weights 400 then 100 on channel 6 give raw 400 then 500, and a score of
     * 400 + 500 = 900. The 2.4 GHz neighbour pass then adds adjacent raw totals on top.
     */
    int[] channelScores24;
    /**
     * Length of BAND_24_CHANNELS. The arrays get one extra slot, so channel numbers can be used as
     * indices with slot 0 unused.
     */
    int channelCount24;
    int[] interference5;
    int[] rawScores5;
    int[] channelScores5;
    int channelCount5;
    int[] interference6;
    int[] rawScores6;
    int[] channelScores6;
    int channelCount6;
    int refreshCount = 0;
    final int refreshInterval = MainActivity.scanIntervalMs;

    /**
     * Overlay that blocks the tool for users who are neither pro nor unlocked. It is hidden again
     * when a rewarded ad pays out.
     */
    RelativeLayout proGateLayout;

    /** Reachability probe targets; settings that runs and tests point at loopback servers. */
    static String probeUrl = "http://clients3.google.com/generate_204";
    static String probeHost = "8.8.8.8";
    static int probePort = 53;

    // Checks a known 204 endpoint first and falls back to a TCP connection to a public DNS server.
    public static boolean hasInternetAccess(boolean hasNetworkConnection)
    {
        // With hasNetworkConnection false, the method returns false at once and performs no
        // network I/O.
        boolean has_access = false;
        if (hasNetworkConnection)
        {
            try
            {
                // First probe: an HTTP request to probeUrl that asks the server to close the
                // connection after replying.
                HttpURLConnection urlc = (HttpURLConnection)(new URL(probeUrl)
                        .openConnection());
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                // The connect and read phases are bounded. The 1500 ms applies to the HTTP attempt and
                // again to each socket fallback, so one call can take a few seconds. That is why
                // it runs off the main thread in InternetCheckTask.
                urlc.setConnectTimeout(1500);
                urlc.setReadTimeout(1500);
                urlc.connect();
                // Success needs both a 204 status and a length of exactly 0. HttpURLConnection
                // reports -1 when no Content-Length header is present, so a 204 without that
                // header counts as a miss and goes to the socket fallback below.
                has_access = (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT &&
                        urlc.getContentLength() == 0);
            } catch (IOException e)
            {
                // Any IOException in the HTTP attempt, such as a timeout or DNS failure, lands
                // here. The method then returns straight from a TCP connect to
                // probeHost:probePort: true if the connect completes within 1500 ms, false
                // otherwise.
                try {
                    Socket sock = new Socket();
                    SocketAddress sockaddr = new InetSocketAddress(probeHost, probePort);
                    sock.connect(sockaddr,1500);
                    sock.close();
                    return true;
                } catch (IOException e1)
                {
                    return false;
                }

            }
            // Reached when the HTTP request completed but the reply was not an empty 204, for
            // example a 200 page. A TCP connect that succeeds still turns the result true, so a
            // non-204 answer alone does not make the result false.
            if (!has_access)
            {
                try {
                    Socket sock = new Socket();
                    SocketAddress sockaddr = new InetSocketAddress(probeHost, probePort);
                    sock.connect(sockaddr, 1500);
                    sock.close();
                    has_access = true;
                } catch (IOException e)
                {
                }
            }
        }

        // Worst case on this path is an HTTP connect and a read, each near 1500 ms, plus a 1500 ms
        // socket attempt, so about 4.5 s in all.
        return has_access;
    }

    // Returns the indices of the four smallest values, smallest first.
    public static int[] lowestFourIndices(int[] arr) {
        // Callers must pass at least four elements. Shorter arrays throw NoSuchElementException
        // rather than returning partial results.
        if (arr.length < 4) {
            throw new NoSuchElementException("...");
        }
        int a[] = new int[4];
        // The four running minima start at Integer.MAX_VALUE and their indices at 0. An element
        // that is never strictly below a slot's value leaves that slot pointing at index 0.
        int smallest = Integer.MAX_VALUE;
        int secondSmallest = Integer.MAX_VALUE;
        int thirdSmallest = Integer.MAX_VALUE;
        int fourthSmallest = Integer.MAX_VALUE;
        int smallestIndex = 0;
        int secondSmallestIndex = 0;
        int thirdSmallestIndex = 0;
        int fourthSmallestIndex = 0;
        // Each element is inserted into a sorted top-four by shifting the larger entries down one
        // place. Comparisons are strict, so a tie keeps the earlier index first. Example:
        // {7,3,9,3,1} yields indices [4,1,3,0]: values 1, then 3 at index 1 ahead of 3 at index 3,
        // then 7.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] < smallest) {
                fourthSmallest = thirdSmallest;
                thirdSmallest = secondSmallest;
                secondSmallest = smallest;
                fourthSmallestIndex = thirdSmallestIndex;
                thirdSmallestIndex = secondSmallestIndex;
                secondSmallestIndex = smallestIndex;
                smallest = arr[i];
                smallestIndex = i;
            } else if (arr[i] < secondSmallest) {
                fourthSmallest = thirdSmallest;
                thirdSmallest = secondSmallest;
                fourthSmallestIndex = thirdSmallestIndex;
                thirdSmallestIndex = secondSmallestIndex;
                secondSmallest = arr[i];
                secondSmallestIndex = i;
            } else if (arr[i] < thirdSmallest) {
                fourthSmallest = thirdSmallest;
                fourthSmallestIndex = thirdSmallestIndex;
                thirdSmallest = arr[i];
                thirdSmallestIndex = i;
            }
            else if (arr[i] < fourthSmallest) {
                fourthSmallest = arr[i];
                fourthSmallestIndex = i;
            }
        }
        // When fewer than four elements are below Integer.MAX_VALUE, the unfilled slots stay 0.
        // Example: {MAX,5,MAX,MAX} returns [1,0,0,0].
        a[0] = smallestIndex;
        a[1] = secondSmallestIndex;
        a[2] = thirdSmallestIndex;
        a[3] = fourthSmallestIndex;
        return a;
    }

    /**
     * Writes the dBm reading, then picks the icon and quality label with per-band thresholds. A
     * band other than 24, 5 or 6 updates only the dBm text and leaves the icon and label as they
     * were.
     */
    void updateSignal(int connectedSignal,int band)
    {
        signalText.setText(getString(R.string.signal_strength) + ": " + connectedSignal + "dBm");
        if (band == 24) {
            // 2.4 GHz tiers: below -70 is very weak with the "no" icon; -70 to -65 weak; -64 to
            // -55 good; above -55 strong. Example: -68 falls through both checks to weak, while
            // the same -68 on 5 GHz rates good.
            if (connectedSignal < -70)
            {
                signalIcon.setImageResource(R.drawable.no);
                signalQualityText.setText(getString(R.string.wifi_signal_veryWeak));
            }
            else
            {
                signalIcon.setImageResource(R.drawable.yes);
                if (connectedSignal > -55)
                {
                    signalQualityText.setText(getString(R.string.wifi_signal_strong));
                }
                else if (connectedSignal > -65)
                {
                    signalQualityText.setText(getString(R.string.wifi_signal_good));
                }
                else
                {
                    signalQualityText.setText(getString(R.string.wifi_signal_weak));
                }
            }
        }
        else if (band == 5) {
            // 5 GHz thresholds sit 5 dB lower than 2.4 GHz: below -75 very weak, above -60 strong,
            // above -70 good, otherwise weak.
            if (connectedSignal < -75)
            {
                signalIcon.setImageResource(R.drawable.no);
                signalQualityText.setText(getString(R.string.wifi_signal_veryWeak));
            }
            else
            {
                signalIcon.setImageResource(R.drawable.yes);
                if (connectedSignal > -60)
                {
                    signalQualityText.setText(getString(R.string.wifi_signal_strong));
                }
                else if (connectedSignal > -70)
                {
                    signalQualityText.setText(getString(R.string.wifi_signal_good));
                }
                else
                {
                    signalQualityText.setText(getString(R.string.wifi_signal_weak));
                }
            }
        }
        else if (band == 6) {
            // 6 GHz uses the same thresholds as 5 GHz.
            if (connectedSignal < -75)
            {
                signalIcon.setImageResource(R.drawable.no);
                signalQualityText.setText(getString(R.string.wifi_signal_veryWeak));
            }
            else
            {
                signalIcon.setImageResource(R.drawable.yes);
                if (connectedSignal > -60)
                {
                    signalQualityText.setText(getString(R.string.wifi_signal_strong));
                }
                else if (connectedSignal > -70)
                {
                    signalQualityText.setText(getString(R.string.wifi_signal_good));
                }
                else
                {
                    signalQualityText.setText(getString(R.string.wifi_signal_weak));
                }
            }
        }
    }

    /**
     * Linear search that returns the first position holding value. A value that is absent also
     * returns 0, so a channel missing from the list has its weight credited to the list's first
     * channel.
     */
    public int indexOf(int[] array, int value)  {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) return i;
        }
        return 0;
    }

    // Weights every other network by signal strength and spreads the weight over the channels it occupies.
    void accumulateChannelScores(int band)
    {
        int i;

        // Visits every listed network once per call. Only the branch for the requested band does
        // work, and the 2.4 GHz neighbour pass after the loop runs for every band.
        for (i=0;i < accessPoints.size();i++)
        {
            if (band==24)
            {
                // Networks in other bands and entries with level 0 are skipped entirely.
                if (((AccessPoint)accessPoints.get(i)).getBand()==band)
                {
                    if (((AccessPoint)accessPoints.get(i)).getLevel()!=0)
                    {
                        int channelNum24ghz=((AccessPoint)accessPoints.get(i)).getChannel();
                        // -5 marks the connected network itself, or any entry where either BSSID
                        // is null. The weighting ladder below maps that marker to -1. Every other
                        // network becomes a positive magnitude, e.g. -67 dBm gives 67.
                        int dBVtemp= -5;
                        if (connectionInfo.getBSSID()!=null&&((AccessPoint)accessPoints.get(i)).getBssid()!=null) {
                            if (!connectionInfo.getBSSID().equals(((AccessPoint) accessPoints.get(i)).getBssid())){
                                dBVtemp=((AccessPoint)accessPoints.get(i)).getLevel()*-1;
                            }
                        }
                        int dBV=dBVtemp;
                        // Stronger neighbours weigh far more than weak ones. Examples: 67 is above
                        // 65, so 67*30 = 2010; 50 gives 50*200 = 10000; 40 gives 40*400 = 16000;
                        // 84 gives 84*5/2 = 210. Magnitudes above 85, such as 90, skip the ladder
                        // and add their plain value.
                        if (dBV<=85)
                        {
                            if (dBV>80)
                            {
                                dBV=dBV*5/2;
                            }
                            else if (dBV>75)
                            {
                                dBV*=10;
                            }
                            else if (dBV>70)
                            {
                                dBV*=20;
                            }
                            else if (dBV>65)
                            {
                                dBV*=30;
                            }
                            else if (dBV>60)
                            {
                                dBV*=50;
                            }
                            else if (dBV>55)
                            {
                                dBV*=100;
                            }
                            else if (dBV>45)
                            {
                                dBV*=200;
                            }
                            else
                            {
                                // The -5 marker reaches this branch because it is below every
                                // threshold. It becomes -1, so the connected network slightly
                                // lowers its own channel's score instead of raising it.
                                if (dBV==-5)
                                {
                                    dBV= -1;
                                }
                                else
                                {
                                    dBV*=400;
                                }
                            }
                        }
                        // 2.4 GHz indexes by the raw channel number, so that number must be a
                        // valid index into the arrays sized in initChannelArrays.
                        rawScores24[channelNum24ghz]+=dBV;
                        // Adds the updated running raw total, not just this network's weight. This
                        // gives the order-dependent accumulation described at channelScores24.
                        channelScores24[channelNum24ghz]+=rawScores24[channelNum24ghz];
                    }
                }
            }
            if (band==5)
            {
                if (((AccessPoint)accessPoints.get(i)).getBand()==band)
                {
                    if (((AccessPoint)accessPoints.get(i)).getLevel()!=0)
                    {
                        // Only 20 MHz networks are placed by their primary channel. Wider ones are
                        // placed by their centre channel, and their weight is then divided over
                        // the 20 MHz channels they span.
                        int channelWidth=((AccessPoint)accessPoints.get(i)).getChannelWidth();
                        int channelNum5ghz=((AccessPoint)accessPoints.get(i)).getChannel();
                        if (channelWidth!=20) {
                            channelNum5ghz=((AccessPoint)accessPoints.get(i)).getCenterChannel();
                        }
                        int dBVtemp= -5;

                        if (connectionInfo.getBSSID()!=null&&((AccessPoint)accessPoints.get(i)).getBssid()!=null) {
                            if (!connectionInfo.getBSSID().equals(((AccessPoint) accessPoints.get(i)).getBssid())){
                                dBVtemp=((AccessPoint)accessPoints.get(i)).getLevel()*-1;
                            }
                        }

                        int dBV=dBVtemp;
                        if (dBV<=85)
                        {
                            if (dBV>80)
                            {
                                dBV=dBV*5/2;
                            }
                            else if (dBV>75)
                            {
                                dBV*=10;
                            }
                            else if (dBV>70)
                            {
                                dBV*=20;
                            }
                            else if (dBV>65)
                            {
                                dBV*=30;
                            }
                            else if (dBV>60)
                            {
                                dBV*=50;
                            }
                            else if (dBV>55)
                            {
                                dBV*=100;
                            }
                            else if (dBV>45)
                            {
                                dBV*=200;
                            }
                            else
                            {
                                if (dBV==-5)
                                {
                                    dBV= -1;
                                }
                                else
                                {
                                    dBV*=400;
                                }
                            }
                        }
                        // Each covered 20 MHz channel gets an equal share using integer division.
                        // The connected network's -1 divided by 2, 4 or 8 truncates to 0, so on a
                        // wide channel it adds nothing.
                        if (channelWidth==20)
                        {
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz)]+=dBV;
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz)];
                        }
                        else if (channelWidth==40)
                        {
                            // 40 MHz covers centre -2 and +2. Example: centre 38 credits channels
                            // 36 and 40 with half the weight each.
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-2)]+=dBV/2;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+2)]+=dBV/2;
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-2)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-2)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+2)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+2)];
                        }
                        else if (channelWidth==80)
                        {
                            // 80 MHz covers centre ±2 and ±6. Example: centre 42 at -60 dBm weighs
                            // 60*100 = 6000, so 36, 40, 44 and 48 each get 1500 when those
                            // channels are in BAND_5_CHANNELS.
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-6)]+=dBV/4;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-2)]+=dBV/4;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+2)]+=dBV/4;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+6)]+=dBV/4;
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-6)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-6)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-2)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-2)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+2)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+2)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+6)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+6)];
                        }
                        else if (channelWidth==160)
                        {
                            // 160 MHz covers centre ±2, ±6, ±10 and ±14. Example: centre 50 spans
                            // 36 through 64 in steps of 4, each getting an eighth of the weight.
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-14)]+=dBV/8;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-10)]+=dBV/8;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-6)]+=dBV/8;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-2)]+=dBV/8;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+2)]+=dBV/8;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+6)]+=dBV/8;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+10)]+=dBV/8;
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+14)]+=dBV/8;
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-14)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-14)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-10)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-10)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-6)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-6)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-2)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz-2)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+2)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+2)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+6)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+6)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+10)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+10)];
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+14)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz+14)];
                        }
                        else
                        {
                            // Any other width value puts the full weight on the single channel
                            // returned by getCenterChannel.
                            rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz)]+=dBV;
                            channelScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz)]+=rawScores5[indexOf(AccessPoint.BAND_5_CHANNELS,channelNum5ghz)];
                        }
                    }
                }
            }
            // 6 GHz uses the same weighting and width spreading as 5 GHz, indexed through
            // BAND_6_CHANNELS.
            if (band==6)
            {
                if (((AccessPoint)accessPoints.get(i)).getBand()==band)
                {
                    if (((AccessPoint)accessPoints.get(i)).getLevel()!=0)
                    {
                        int channelWidth=((AccessPoint)accessPoints.get(i)).getChannelWidth();
                        int channelNum6ghz=((AccessPoint)accessPoints.get(i)).getChannel();
                        if (channelWidth!=20) {
                            channelNum6ghz=((AccessPoint)accessPoints.get(i)).getCenterChannel();
                        }
                        int dBVtemp= -5;

                        if (connectionInfo.getBSSID()!=null&&((AccessPoint)accessPoints.get(i)).getBssid()!=null) {
                            if (!connectionInfo.getBSSID().equals(((AccessPoint) accessPoints.get(i)).getBssid())){
                                dBVtemp=((AccessPoint)accessPoints.get(i)).getLevel()*-1;
                            }
                        }

                        int dBV=dBVtemp;
                        if (dBV<=85)
                        {
                            if (dBV>80)
                            {
                                dBV=dBV*5/2;
                            }
                            else if (dBV>75)
                            {
                                dBV*=10;
                            }
                            else if (dBV>70)
                            {
                                dBV*=20;
                            }
                            else if (dBV>65)
                            {
                                dBV*=30;
                            }
                            else if (dBV>60)
                            {
                                dBV*=50;
                            }
                            else if (dBV>55)
                            {
                                dBV*=100;
                            }
                            else if (dBV>45)
                            {
                                dBV*=200;
                            }
                            else
                            {
                                if (dBV==-5)
                                {
                                    dBV= -1;
                                }
                                else
                                {
                                    dBV*=400;
                                }
                            }
                        }
                        if (channelWidth==20)
                        {
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz)]+=dBV;
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz)];
                        }
                        else if (channelWidth==40)
                        {
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-2)]+=dBV/2;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+2)]+=dBV/2;
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-2)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-2)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+2)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+2)];
                        }
                        else if (channelWidth==80)
                        {
                            // Writes the 80 MHz centre channel to the error log on every such
                            // network in every cycle.
                            Log.e("channelNum6ghz",""+channelNum6ghz);
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-6)]+=dBV/4;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-2)]+=dBV/4;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+2)]+=dBV/4;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+6)]+=dBV/4;
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-6)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-6)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-2)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-2)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+2)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+2)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+6)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+6)];
                        }
                        else if (channelWidth==160)
                        {
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-14)]+=dBV/8;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-10)]+=dBV/8;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-6)]+=dBV/8;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-2)]+=dBV/8;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+2)]+=dBV/8;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+6)]+=dBV/8;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+10)]+=dBV/8;
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+14)]+=dBV/8;
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-14)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-14)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-10)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-10)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-6)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-6)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-2)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz-2)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+2)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+2)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+6)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+6)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+10)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+10)];
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+14)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz+14)];
                        }
                        else
                        {
                            rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz)]+=dBV;
                            channelScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz)]+=rawScores6[indexOf(AccessPoint.BAND_6_CHANNELS,channelNum6ghz)];
                        }
                    }
                }
            }
        }

        // 2.4 GHz channels overlap, so neighbouring channels add to each score.
        for (i=0;i<15;i++)
        {
            // The pass touches indices 0 through 14 and reads rawScores24 up to index 14, so the
            // 2.4 GHz arrays need at least 15 slots. Interior channels 2–13 add both direct
            // neighbours' raw totals; index 0 gets no neighbour term.
            if (i > 1 && i < 14)
            {
                channelScores24[i] += (rawScores24[i - 1] + rawScores24[i + 1]);
            }
            else if (i == 1)
            {
                // Channel 1 has no lower neighbour, so it takes channel 2 in full and half of
                // channel 3 instead.
                channelScores24[i] += (rawScores24[i + 1] + (rawScores24[i + 2] / 2));
            }
            else if (i == 14)
            {
                // Channel 14 mirrors channel 1: all of channel 13 plus half of channel 12.
                channelScores24[i] += (rawScores24[i - 1] + (rawScores24[i - 2] / 2));
            }
            // Zero scores become 1, so an empty band ends with every score at 1 and
            // maxChannelScore returns 1, not 0. Negative scores from the connected network's -1
            // are left as they are.
            if (channelScores24[i]==0)
            {
                channelScores24[i]+=1;
            }
        }
    }

    /**
     * Runs on the UI thread once per timer tick. It finds the connected network, updates the
     * panels, starts the internet probe and recomputes the channel rating.
     */
    void refresh()
    {
        refreshCount++;
        signalLevel = 0;

        // Entries with level 0 are ignored here, as in the scoring code. A match requires both
        // BSSIDs to be non-null and equal.
        for (int i = 0; i < accessPoints.size(); i++)
        {
            if (((AccessPoint)accessPoints.get(i)).getLevel()!=0)
            {
                try
                {
                    if (connectionInfo.getBSSID()!=null&&((AccessPoint)accessPoints.get(i)).getBssid()!=null)
                    {
                        if (connectionInfo.getBSSID().equals(((AccessPoint)accessPoints.get(i)).getBssid()))
                        {
                            securityCapabilities =((AccessPoint) accessPoints.get(i)).getCapabilities();
                            // Keeps the text before the first char code 93 that follows the WPA2
                            // tag, or the start when there is none. When that character is
                            // missing, indexOf gives -1, substring throws and the catch below
                            // skips the rest of this entry's fields. If several entries match, the
                            // last one wins.
                            securityCapabilities = securityCapabilities.substring(0, securityCapabilities.indexOf(93, Math.max(0, securityCapabilities.indexOf("WPA2"))));
                            // These four fields are set only when the capabilities cut above
                            // succeeded. The SSID and BSSID labels are also changed only on a
                            // match, so after a missed scan they keep showing the last matched
                            // network.
                            signalLevel = ((AccessPoint)accessPoints.get(i)).getLevel();
                            connectedChannel = ((AccessPoint)accessPoints.get(i)).getChannel();
                            connectedBand = ((AccessPoint)accessPoints.get(i)).getBand();
                            ssidText.setText(((AccessPoint)accessPoints.get(i)).getSsid());
                            bssidText.setText(((AccessPoint)accessPoints.get(i)).getBssid());
                        }
                    }
                }
                catch (StringIndexOutOfBoundsException ex) {}
            }
        }
        // Chooses the panel from signalLevel alone, since 0 is its no-match value.
        if (signalLevel == 0)
        {
            notConnectedLayout.setVisibility(RelativeLayout.VISIBLE);
            connectedLayout.setVisibility(RelativeLayout.INVISIBLE);
            connectedLabel.setVisibility(View.INVISIBLE);
        }
        else
        {
            notConnectedLayout.setVisibility(RelativeLayout.INVISIBLE);
            connectedLayout.setVisibility(RelativeLayout.VISIBLE);
            connectedLabel.setVisibility(View.VISIBLE);
        }

        // Read from connectionInfo, as the scoring code does.
        linkSpeed = connectionInfo.getLinkSpeed();
        // When nothing matched, updateSignal receives 0 together with the band from an earlier
        // match, and updateSecurity receives the earlier capabilities.
        updateSignal(signalLevel,connectedBand);
        updateSecurity(securityCapabilities);
        updateSpeed(linkSpeed);

        // A new task is needed each cycle because an AsyncTask instance can run only once. Tasks
        // started with execute share one serial executor, so a slow probe delays the next cycle's
        // probe rather than overlapping it.
        new InternetCheckTask().execute(new Void[0]);

        // Passes connectedBand, so the recommendation always follows the band of the last matched
        // network.
        updateChannelRecommendation(connectedChannel,connectedBand);
    }

    /**
     * Returns the highest score in the band's channelScores array, or 0 for a band other than 24,
     * 5 or 6.
     */
    int maxChannelScore(int band)
    {
        int maxScore=0;

        if (band==24)
        {
            maxScore=channelScores24[1];
            // For 2.4 GHz the scan starts at index 1, skipping unused slot 0, and stops before
            // index channelCount24.
            for (int i=1;i<channelCount24;i++)
            {
                if (channelScores24[i]>maxScore)
                {
                    maxScore=channelScores24[i];
                }
            }
        }
        else if (band==5)
        {
            maxScore=channelScores5[0];
            // For 5 and 6 GHz every list position from 0 to channelCount−1 is compared. The extra
            // slot at channelCount is not compared.
            for (int i=0;i<channelCount5;i++)
            {
                if (channelScores5[i]>maxScore)
                {
                    maxScore=channelScores5[i];
                }
            }
        }
        else if (band==6)
        {
            maxScore=channelScores6[0];
            for (int i=0;i<channelCount6;i++)
            {
                if (channelScores6[i]>maxScore)
                {
                    maxScore=channelScores6[i];
                }
            }
        }
        return maxScore;
    }

    /**
     * Allocates new zero-filled arrays, so every recommendation starts from an empty tally and no
     * score carries over between cycles. It must run before accumulateChannelScores.
     */
    void initChannelArrays()
    {
        channelCount24=AccessPoint.BAND_24_CHANNELS.length;
        interference24 = new int[AccessPoint.BAND_24_CHANNELS.length + 1];
        rawScores24 = new int[AccessPoint.BAND_24_CHANNELS.length + 1];
        channelScores24 = new int[AccessPoint.BAND_24_CHANNELS.length + 1];
        channelCount5=AccessPoint.BAND_5_CHANNELS.length;
        interference5 = new int[AccessPoint.BAND_5_CHANNELS.length + 1];
        rawScores5 = new int[AccessPoint.BAND_5_CHANNELS.length + 1];
        channelScores5 = new int[AccessPoint.BAND_5_CHANNELS.length + 1];
        channelCount6=AccessPoint.BAND_6_CHANNELS.length;
        interference6 = new int[AccessPoint.BAND_6_CHANNELS.length + 1];
        rawScores6 = new int[AccessPoint.BAND_6_CHANNELS.length + 1];
        channelScores6 = new int[AccessPoint.BAND_6_CHANNELS.length + 1];
    }

    /**
     * Maps each score to a value from 10, quietest, downward relative to the busiest channel: 10
     * minus the score's tenth-of-maximum bucket. A channel at the maximum is held at 1 rather than
     * 0.
     */
    void computeChannelInterference(int band)
    {
        int interferencePercentage=0;

        if (band==24)
        {
            // Looks up the maximum for connectedBand, not the band argument. On the call path
            // through updateChannelRecommendation the two are the same.
            int maxScore=maxChannelScore(connectedBand);
            // With a maximum of 0 nothing can be compared, so every channel is rated 10. For 2.4
            // GHz the zero-to-1 bump in accumulateChannelScores keeps this branch from being
            // reached after a normal accumulation.
            if (maxScore==0)
            {
                for (int i=1;i<channelScores24.length;i++)
                {
                    interference24[i]=10;
                }
            }
            else
            {
                for (int i=1;i<channelScores24.length;i++)
                {
                    // Integer arithmetic throughout. Example: score 4000 with maximum 9000 gives
                    // 400000/9000 = 44, then 44/10 = 4, so the value is 6. Score -1 with maximum 1
                    // gives -100/1/10 = -10, so the value is 20. Index 0 is not written here and
                    // stays 0.
                    interferencePercentage=(channelScores24[i]*100)/maxScore/10;
                    if (interferencePercentage==10)
                    {
                        interferencePercentage=9;
                    }
                    interference24[i]=10-interferencePercentage;
                }
            }
        }
        else if (band==5)
        {
            int maxScore=maxChannelScore(connectedBand);
            if (maxScore==0)
            {
                for (int i=0;i<channelScores5.length;i++)
                {
                    interference5[i]=10;
                }
            }
            else
            {
                for (int i = 0; i < channelScores5.length; i++) {
                    // Same formula over every slot of the 5 GHz arrays, including the extra slot
                    // after the last listed channel.
                    interferencePercentage = (channelScores5[i] * 100) / maxScore / 10;
                    if (interferencePercentage == 10) {
                        interferencePercentage = 9;
                    }
                    interference5[i] = 10 - interferencePercentage;
                }
            }
        }
        else if (band==6)
        {
            int maxScore=maxChannelScore(connectedBand);
            if (maxScore==0)
            {
                for (int i=0;i<channelScores6.length;i++)
                {
                    interference6[i]=10;
                }
            }
            else
            {
                for (int i = 0; i < channelScores6.length; i++) {
                    interferencePercentage = (channelScores6[i] * 100) / maxScore / 10;
                    if (interferencePercentage == 10) {
                        interferencePercentage = 9;
                    }
                    interference6[i] = 10 - interferencePercentage;
                }
            }
        }
    }

    void updateChannelRecommendation(int channel, int band)
    {
        // The order is fixed: fresh arrays, then weights, then maxima, then interference values.
        // Running computeChannelInterference before accumulation would see all-zero scores and
        // rate every channel 10.
        initChannelArrays();
        accumulateChannelScores(band);
        maxChannelScore(band);
        computeChannelInterference(band);
        int interferencePercent=0;
        int[] recommendedChannels=null;
        String recommendedChannelNumbers = "";
        if (band == 24)
        {
            interferencePercent = interference24[channel];
            Log.e("ExaggratedNumbers","interference: "+interferencePercent);
            // A value of 20 appears when the connected channel holds only the connected network's
            // -1 and the band's maximum is 1. Clamping it to 10 makes the rating read 0%.
            if (interferencePercent == 20) {
                interferencePercent = 10;
            }
            // Slot 0 and slot 15 are set to Integer.MAX_VALUE so lowestFourIndices never suggests
            // them while at least four real channels score lower.
            channelScores24[15] = Integer.MAX_VALUE;
            channelScores24[0] = Integer.MAX_VALUE;
            // For 2.4 GHz the returned indices are channel numbers. Example: with only the
            // connected network on channel 6, channels 5, 6 and 7 all score -1 and the rest 1, so
            // the suggestion reads 5, 6, 7, 1.
            recommendedChannels = lowestFourIndices(channelScores24);
            // The rating shown is (10 - value) * 10. A value of 6 shows 40%; the quietest value,
            // 10, shows 0%.
            interferenceText.setText(getString(R.string.channel_rating) + "(CH " + channel + "): " + (10 - interferencePercent) * 10 + "%");
            recommendedChannelNumbers = getString(R.string.try_channel) + recommendedChannels[0] + ", " + recommendedChannels[1] + ", " + recommendedChannels[2] + ", " + recommendedChannels[3];
        }
        else if (band == 5)
        {
            // 5 GHz values are stored by list position, so the connected channel number is first
            // turned into its position in BAND_5_CHANNELS.
            interferencePercent = interference5[indexOf(AccessPoint.BAND_5_CHANNELS, channel)];
            if (interferencePercent == 20)
            {
                interferencePercent = 10;
            }
            // The extra slot after the last listed channel is set to Integer.MAX_VALUE so
            // lowestFourIndices skips it.
            channelScores5[channelCount5] = Integer.MAX_VALUE;
            recommendedChannels = lowestFourIndices(channelScores5);
            interferenceText.setText(getString(R.string.channel_rating) + "(CH " + channel + "): " + (10 - interferencePercent) * 10 + "%");
            // Positions returned by lowestFourIndices are turned back into channel numbers through
            // BAND_5_CHANNELS before display.
            recommendedChannelNumbers = getString(R.string.try_channel) + AccessPoint.BAND_5_CHANNELS[recommendedChannels[0]] + ", " + AccessPoint.BAND_5_CHANNELS[recommendedChannels[1]] + ", " + AccessPoint.BAND_5_CHANNELS[recommendedChannels[2]] + ", " + AccessPoint.BAND_5_CHANNELS[recommendedChannels[3]];
        }
        else if (band == 6)
        {
            interferencePercent = interference6[indexOf(AccessPoint.BAND_6_CHANNELS, channel)];
            if (interferencePercent == 20)
            {
                interferencePercent = 10;
            }
            channelScores6[channelCount6] = Integer.MAX_VALUE;
            recommendedChannels = lowestFourIndices(channelScores6);
            interferenceText.setText(getString(R.string.channel_rating) + "(CH " + channel + "): " + (10 - interferencePercent) * 10 + "%");
            recommendedChannelNumbers = getString(R.string.try_channel) + AccessPoint.BAND_6_CHANNELS[recommendedChannels[0]] + ", " + AccessPoint.BAND_6_CHANNELS[recommendedChannels[1]] + ", " + AccessPoint.BAND_6_CHANNELS[recommendedChannels[2]] + ", " + AccessPoint.BAND_6_CHANNELS[recommendedChannels[3]];
        }

        // Three tiers by interference value: below 6 shows the "no" icon and the suggestions, 6–7
        // shows the "yes" icon with suggestions, and 8–10 shows "yes" with the
        // this-channel-is-good text. For a band other than 24, 5 or 6 the value stays 0 and the
        // suggestion text is set to the empty string.
        if (interferencePercent < 6)
        {
            interferenceIcon.setImageResource(R.drawable.no);
            recommendedChannelsText.setText(recommendedChannelNumbers);
        }
        else if (interferencePercent < 8)
        {
            interferenceIcon.setImageResource(R.drawable.yes);
            recommendedChannelsText.setText(recommendedChannelNumbers);
        }
        else if (interferencePercent <= 10)
        {
            interferenceIcon.setImageResource(R.drawable.yes);
            recommendedChannelsText.setText(getString(R.string.this_channel_is_good));
        }
    }

    /**
     * Called on the UI thread from onPostExecute. It rewrites the title each time and sets the
     * icon and status line from the probe result.
     */
    void updateInternetStatus(boolean hasInternet)
    {
        internetTitleText.setText(getString(R.string.internet_connection));
        if (hasInternet)
        {
            internetIcon.setImageResource(R.drawable.yes);
            internetStatusText.setText(getString(R.string.wifi_internet_connected));
        }
        else
        {
            internetStatusText.setText(getString(R.string.wifi_internet_not_connected));
            internetIcon.setImageResource(R.drawable.no);
        }
    }

    /**
     * Above 29 Mbps gets the "yes" icon; 29 and below get "no". The detail line is set to the same
     * string for every speed.
     */
    void updateSpeed(int speed)
    {
        if (speed > 29) {
            speedIcon.setImageResource(R.drawable.yes);
        }
        else {
            speedIcon.setImageResource(R.drawable.no);
        }
        speedText.setText(getString(R.string.wifi_link_speed) + ": " + speed + "Mbps");
        speedDetailText.setText(getString(R.string.wifi_link_speed_good));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When restartApp returns true, the activity still calls super.onCreate, because Android
        // requires it, and then finishes at once. Setting scanActive true also makes onResume skip
        // startRefresh.
        if (MainActivity.restartApp(this)) {
            scanActive = true;
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internet_speed_wifiradar);

        // On tablets the main wrapper is set to a width of 560 through ViewLayoutUtils rather than
        // filling the screen.
        if (ViewLayoutUtils.isTablet(this)) {
            View mainLayoutWrapper = findViewById(R.id.relativeLayout1);
            ViewLayoutUtils.setViewWidth(mainLayoutWrapper, 560);
        }

        // Content draws behind the system bars. The insets listener below then pads the root view
        // by the bar sizes so nothing sits underneath them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        View rootView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(statusBarInsets.left, statusBarInsets.top, statusBarInsets.right, statusBarInsets.bottom);
            return insets;
        });

        adContainer = findViewById(R.id.ad_container2);
        proGateLayout = findViewById(R.id.proGateLayout);
        // Whatever updateGate does, the overlay is then set to GONE and shown again only for users
        // who are neither pro nor unlocked.
        PremiumGate.updateGate(this);
        proGateLayout.setVisibility(View.GONE);
        if (!MainActivity.billingHelper.isPro() && !MainActivity.featuresUnlocked) {
            proGateLayout.setVisibility(View.VISIBLE);
            proGateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PremiumGate.recordGateClick(WiFiDiagnosticsTool.this);
                    // Routing on a gate tap: the free-trial screen comes first when offered and
                    // not suppressed. Otherwise a gate_hit event is recorded and the quick-buy
                    // dialog opens, leaving this screen open, or a sale screen or the pro screen
                    // opens and this activity finishes.
                    if (MainActivity.freeTrialAvailable && !MainActivity.neverShowFreeTrial) {
                        Intent properIntent = new Intent(WiFiDiagnosticsTool.this, FreeTrialActivity.class);
                        startActivity(properIntent);
                        WiFiDiagnosticsTool.this.finish();
                        return;
                    }
                    SmartSale.recordScoreEvent(WiFiDiagnosticsTool.this, "gate_hit");
                    if (MainActivity.quickBuySheet) {
                        QuickBuyDialog.open(WiFiDiagnosticsTool.this);
                    } else if (SmartSale.tryLaunchSaleScreen(WiFiDiagnosticsTool.this)) {
                        WiFiDiagnosticsTool.this.finish();
                    } else {
                        Intent properIntent = new Intent(WiFiDiagnosticsTool.this, ProActivity.class);
                        startActivity(properIntent);
                        WiFiDiagnosticsTool.this.finish();
                    }
                }
            });

            // The rewarded ad is requested only for gated users and only when the reward option is
            // enabled.
            if (MainActivity.rewardOptionEnabled) {
                String rewardedAdId = "ca-app-pub-0000000000000000/0000000000";
                AdRequest adRequest = new AdRequest.Builder().build();
                // Loading is asynchronous. Until onAdLoaded runs, adContainer has no click
                // listener, so the gate stays in place.
                RewardedAd.load(this, rewardedAdId, adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // On failure the field is cleared, so no stale ad from an earlier load can
                        // be shown.
                        Log.d("11oct", adError.toString());
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        onRewardedAdLoaded(rewardedAd);
                    }

                    // Helper inside the callback object that stores the ad in the activity field,
                    // fades in the ad container, logs a reward_offered event and attaches the
                    // click handler that shows the ad.
                    public void onRewardedAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        Log.d("11oct", "Ad was loaded.");
                        PremiumGate.fadeInView(adContainer);
                        AnalyticsTracker.logEventWithParam(getApplicationContext(), "reward_offered", "tool", "diag");
                        adContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Guards against the field having been cleared before the tap; in
                                // that case only a log line is written.
                                if (rewardedAd != null) {
                                    Activity activityContext = WiFiDiagnosticsTool.this;
                                    rewardedAd.show(activityContext, new OnUserEarnedRewardListener() {
                                        @Override
                                        public void onUserEarnedReward(RewardItem reward) {
                                            Log.d("11oct", "The user earned the reward.");
                                            AnalyticsTracker.logEventWithParam(getApplicationContext(), "reward_earned", "tool", "diag");
                                            // The reward only hides the overlay view. Nothing here
                                            // stores the unlock, so a new instance of this screen
                                            // shows the gate again.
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

        connectedLayout = findViewById(R.id.connectedLayout);

        closeButton = findViewById(R.id.closeButton);

        interferenceIcon = findViewById(R.id.interferenceIcon);
        interferenceText = findViewById(R.id.interferenceText);
        recommendedChannelsText = findViewById(R.id.recommendedChannelsText);

        signalIcon = findViewById(R.id.signalIcon);
        signalText = findViewById(R.id.signalText);
        signalQualityText = findViewById(R.id.signalQualityText);

        securityIcon = findViewById(R.id.securityIcon);
        securityTypeText = findViewById(R.id.securityTypeText);
        securityDetailText = findViewById(R.id.securityDetailText);

        internetIcon = findViewById(R.id.internetIcon);
        internetTitleText = findViewById(R.id.internetTitleText);
        internetStatusText = findViewById(R.id.internetStatusText);

        speedIcon = findViewById(R.id.speedIcon);
        speedText = findViewById(R.id.speedText);
        speedDetailText = findViewById(R.id.speedDetailText);

        ssidText = findViewById(R.id.ssidText);
        bssidText = findViewById(R.id.bssidValue);
        connectedLabel = findViewById(R.id.connectedLabel);

        notConnectedLayout = findViewById(R.id.notConnectedLayout);
        // Must be set before onResume's first refresh, which reads it.
        accessPoints = networks;

        // The close button finishes this activity; onPause then stops the refresh timer.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        // Stops the timer whenever the screen leaves the foreground, so no refreshes touch the
        // views while it is hidden.
        super.onPause();
        if (refreshing) {
            stopRefresh();
        }
    }

    @Override
    public void onResume() {
        // Starts refreshing only when scanActive is false and no timer is already running, which
        // avoids a second schedule on repeated resumes.
        super.onResume();
        if (!scanActive) {
            if (!refreshing) {
                startRefresh();
            }
        }
    }

    void updateSecurity(String securityCapabilities)
    {
        // A null or short string of two characters or fewer leaves all three security views
        // unchanged. The string arrives already cut short by refresh, so only tags before that cut
        // are checked.
        if (null != securityCapabilities)
        {
            if (securityCapabilities.length() > 2)
            {
                // Checks run from strongest to weakest because contains matches substrings: "WPA3"
                // and "WPA2" both contain "WPA", so testing "WPA" first would misreport them.
                if (securityCapabilities.contains("WPA3")) {
                    securityTypeText.setText(getString(R.string.wifi_security_type) + ": WPA3");
                    securityIcon.setImageResource(R.drawable.yes);
                    securityDetailText.setText(getString(R.string.wifi_security_summary_title) + ": " + "WPA3" + " (" + getString(R.string.wifi_security_summary_wpa2_recommended) + ")");
                } else if (securityCapabilities.contains("WPA2")) {
                    securityTypeText.setText(getString(R.string.wifi_security_type) + ": WPA2");
                    securityIcon.setImageResource(R.drawable.yes);
                    securityDetailText.setText(getString(R.string.wifi_security_summary_title) + ": " + "WPA2" + " (" + getString(R.string.wifi_security_summary_wpa2_recommended) + ")");
                } else if (securityCapabilities.contains("WPA")) {
                    securityTypeText.setText(getString(R.string.wifi_security_type) + ": " + "WPA");
                    securityIcon.setImageResource(R.drawable.yes);
                    securityDetailText.setText(getString(R.string.wifi_security_summary_title) + ": " + "WPA" + " (" + getString(R.string.wifi_security_summary_old) + ")");
                } else if (securityCapabilities.contains("WEP")) {
                    securityTypeText.setText(getString(R.string.wifi_security_type) + ": WEP");
                    securityIcon.setImageResource(R.drawable.no);
                    securityDetailText.setText(getString(R.string.wifi_security_summary_title) + ": " + "WEP" + " (" + getString(R.string.wifi_security_summary_old_should_upgrade) + ")");
                } else if (securityCapabilities.contains("ESS")) {
                    securityTypeText.setText(getString(R.string.wifi_security_type) + ": ESS");
                    securityIcon.setImageResource(R.drawable.no);
                    securityDetailText.setText(getString(R.string.wifi_security_none));
                } else {
                    securityTypeText.setText(getString(R.string.wifi_security_type) + ": " + "NA");
                    securityIcon.setImageResource(R.drawable.no);
                    securityDetailText.setText("NA");
                }
                return;
            }
        }
    }

    /**
     * Runs the reachability probe on a worker thread and hands the result back to the activity on
     * the UI thread.
     */
    private class InternetCheckTask extends AsyncTask<Void, Void, Boolean>
    {
        Boolean checkInternet(Void[] params)
        {
            boolean bool = true;
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. With no active network,
            // or one that is not connected, the probe is skipped and the result is false.
            NetworkInfo ni = ((ConnectivityManager)getSystemService("connectivity")).getActiveNetworkInfo();
            if ((ni == null) || (!ni.isConnected())) {
                bool = false;
            }
            return WiFiDiagnosticsTool.hasInternetAccess(bool);
        }

        protected void showInternetStatus(Boolean hasInternet)
        {
            WiFiDiagnosticsTool.this.updateInternetStatus(hasInternet);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return checkInternet(params);
        }

        @Override
        protected void onPostExecute(Boolean hasInternet)
        {
            showInternetStatus(hasInternet);
        }
    }

    /**
     * True from startRefresh until stopRefresh. onPause and onResume check it to avoid stopping or
     * starting twice.
     */
    boolean refreshing;

    public void startRefresh() {
        refreshing = true;

        // Only one Timer exists at a time, so repeated calls do not stack schedules. The first run
        // fires immediately, then every MainActivity.scanIntervalMs milliseconds.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The Timer thread only posts refreshTask, because the views may be changed
                    // only on the UI thread.
                    runOnUiThread(refreshTask);
                }
            };
            // schedule uses fixed-delay timing: each run is timed from the previous run of the
            // posting task, not from when the UI work finishes.
            refreshTimer.schedule(task, 0L, MainActivity.scanIntervalMs);
        }
    }

    /**
     * Cancels the timer and drops it. A cancelled Timer cannot take new tasks, so startRefresh
     * must build a fresh one.
     */
    void stopRefresh() {
        refreshing = false;
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                // cancel stops future runs, purge removes the cancelled task from the queue, and
                // clearing the field lets startRefresh's null check create a new Timer.
                refreshTimer.purge();
                refreshTimer = null;
            }
        } catch (NullPointerException e) {
            refreshing = true;
        }
    }

}
