/*
 * Click handler that IntentExtrasRunnable sets on the settings icon. It logs a "guide_open"
 * analytics event, then opens the user guide in an ArticleBottomSheet with the guide URL as its
 * "url" argument.
 */
package abdelrahman.wifianalyzerpro;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

class GuideClickListener implements View.OnClickListener {
    final IntentExtrasRunnable runnable;

    GuideClickListener(IntentExtrasRunnable r) {
        this.runnable = r;
    }

    @Override
    public void onClick(View v) {
        // Any exception from logging or showing the sheet is swallowed, and the click then does
        // nothing more.
        try {
            Bundle urlBundle = new Bundle();
            FirebaseAnalytics.getInstance(v.getContext()).logEvent("guide_open", urlBundle);
            Bundle dialogBundle = new Bundle();
            dialogBundle.putString("url", "https://appmaker.example/WiFiAnalyzer/WiFiAnalyzerUserGuide.html");
            ArticleBottomSheet guideDialog = ArticleBottomSheet.newInstance();
            guideDialog.setArguments(dialogBundle);
            guideDialog.show(runnable.activity.getSupportFragmentManager(), "1");
        } catch (Exception ignored) {
        }
    }
}
