/*
 * Receives speed test callbacks from page JavaScript and forwards them to SpeedTestActivity.
 * Speeds are rounded up to one decimal, and a missing ping or jitter is passed on as -1.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class SpeedTestJsInterface {
    Context context;

    SpeedTestJsInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void setSpeed(String speed, String ping, String jitter) {
        // Rounds up to one decimal: 12.31 becomes 12.4 and 12.0 becomes 12. The decimal separator
        // follows the default locale, and a non-numeric string makes Double.valueOf throw.
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.CEILING);
        speed = df.format(Double.valueOf(speed));
        String pingValue = ping, jitterValue = jitter;
        if (ping == null || ping.length() == 0) {
            pingValue = "-1";
        }
        if (jitter == null || jitter.length() == 0) {
            jitterValue = "-1";
        }
        SpeedTestActivity.recordResult(speed, pingValue, jitterValue, context);
    }

    @JavascriptInterface
    public void onError(String message) {
        // Shows a fixed failure text from MainActivity and then ends the test through
        // SpeedTestActivity.
        Toast.makeText(context, MainActivity.speedTestFailedText, Toast.LENGTH_LONG).show();
        SpeedTestActivity.stopTest(context);
    }

    @JavascriptInterface
    public void setCurrentSpeedProgress(String speed) {
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.CEILING);
        // Uses the same round-up-to-one-decimal formatting as setSpeed, applied to the live
        // reading.
        speed = df.format(Double.valueOf(speed));
        SpeedTestActivity.updateSpeed(speed);

    }
}
