/*
 * Shows one in-house ad, picked at random from the shared list on MainActivity, as a full-screen
 * image with a close button. The screen finishes at once if a restart is requested or the list is
 * null or empty. Otherwise it loads the image with Glide and records an impression under the
 * "app_open_backfill" tag. Tapping the image records a click, opens the app's store listing and
 * finishes; the close button only finishes.
 */
package abdelrahman.wifianalyzerpro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.Random;

public class InHouseAppOpenActivity extends AppCompatActivity {


    /**
     * Pads the view by the system-bar insets so content clears the status and navigation bars once
     * the window draws edge to edge, and returns the insets so they are passed on unconsumed.
     */
    public static WindowInsetsCompat applyInsetPadding(View view, WindowInsetsCompat insets) {
        Insets systemPad = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemPad.left, systemPad.top, systemPad.right, systemPad.bottom);
        return insets;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Close straight away, without inflating any UI, when the app asks for it.
        if (MainActivity.restartApp(this)) {
            // super.onCreate must still run on this early exit, because the framework requires
            // every onCreate to call through to it.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        List<InHouseModel> ads = MainActivity.inHouseAdList;
        // The empty check also protects nextInt below, which throws on a bound of zero.
        if (ads == null || ads.isEmpty()) {
            finish();
            return;
        }

        setContentView(2131492902);

        // edge to edge controls
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The listener goes on the content root because, with decor fitting turned off, nothing
        // else keeps the content out from under the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content),
                InHouseAppOpenActivity::applyInsetPadding);


        // Pick a random in-house ad.
        InHouseModel inHouseAd = ads.get(new Random().nextInt(ads.size()));
        // Captured as final so both the impression and the click listener use the same package.
        final String packageName = inHouseAd.getPackageName();

        ImageView ivInHouse = findViewById(2131296351);
        ImageView ivClose = findViewById(2131296581);
        // The main layout keeps the in-house overlay that holds both views hidden; this screen
        // shows it.
        ((View) ivInHouse.getParent()).setVisibility(View.VISIBLE);

        // A failed image load is swallowed, so the screen still opens and the close button still
        // works.
        try {
            Glide.with(this)
                    .load(inHouseAd.getVerticalImage())
                    .into(ivInHouse);
        } catch (Exception ignored) {}
        // Record the impression (best-effort).
        try {
            InHouseAdTracker.recordImpression(this, "app_open_backfill", packageName);
        } catch (Exception ignored) {}
        // banner listener
        ivInHouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InHouseAdTracker.recordClick(InHouseAppOpenActivity.this, "app_open_backfill", packageName);
                } catch (Exception ignored) {}
                try {
                    // The market scheme targets the store app; if no activity handles it, the web
                    // listing opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName + "&referrer=utm_source=WAInHoseAdOpen")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source=WAInHoseAdOpen")));
                }
                // Finishing after the launch means pressing back from the store does not bring the
                // ad back.
                finish();
            }
        });

        // close button listener
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing records nothing; only impressions and clicks are tracked.
                finish();
            }

        });

    }

}
