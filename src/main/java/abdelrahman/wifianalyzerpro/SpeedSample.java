package abdelrahman.wifianalyzerpro;

/**
 * One saved speed test. SpeedTestActivity adds these to MainActivity.dataHistory, which is stored
 * as JSON; SpeedHistoryActivity lists them through WifiListAdapter2 and plots getDownload.
 */
public class SpeedSample {
    int level;
    String ssid, download, channel, signal, ping, jitter, date, speed;

    SpeedSample(int level, String ssid, String download, String channel, String signal,
                String ping, String jitter, String date, String speed) {
        this.level = level;
        this.ssid = ssid;
        this.download = download;
        this.channel = channel;
        this.signal = signal;
        this.ping = ping;
        this.jitter = jitter;
        this.date = date;
        this.speed = speed;
    }

    /** The measured download speed in Mbps. */
    Double getDownload() {
        return Double.valueOf(speed);
    }
}
