/*
 * Full-screen promo activity for another app. It closes at once when MainActivity.restartApp
 * says to restart. Otherwise it draws edge to edge and pads its content by the system-bar insets.
 * Tapping the banner opens the app's store listing with a referrer tag, and the close button
 * finishes the activity.
 */
package abdelrahman.wifianalyzerpro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class WMaestroAdActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must still run before finish() on the skip path, because an Activity that
        // skips it throws.
        if (MainActivity.restartApp(this)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wa_ad);
        // Drawing behind the system bars means the content root needs the inset padding below to
        // keep the banner and close button out from under the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final View rootContent = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(rootContent, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return windowInsets;
        });
        closeButton = (ImageView) findViewById(R.id.waadactcloseButton);
        bannerView = (ImageView) findViewById(R.id.wadaactadbanner);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the Play Store app first through the market: scheme. The referrer
                // parameter tags installs that come from this banner.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuilder().append("market://details?id").append("=").append("com.example.wifimaestro").append("&referrer=utm_source=").append("WABannerAP").toString()));
                try {
                    WMaestroAdActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Used when no installed app handles the market: URI; it opens the same
                    // listing as a web page.
                    WMaestroAdActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuilder().append("http://play.google.com/store/apps/details?id").append("=").append("com.example.wifimaestro").append("&referrer=utm_source=").append("WABannerAP").toString())));
                }

            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WMaestroAdActivity.this.finish();

            }
        });
    }

    /**
     * These fields are only set after the layout is inflated in onCreate, so they stay null on the
     * skip path.
     */
    ImageView closeButton;
    ImageView bannerView;

}
