/*
 * Handles the activity's popup menu. One item opens InfoActivity, one offers a screenshot share
 * through a snackbar, one shows the consent privacy options, and one logs a "guide_open" event and
 * opens the user guide in an ArticleBottomSheet.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final MainActivity activity;

    /** Constructor that captures the containing MainActivity. */
    MenuItemClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_whois:
                Intent whoIsIntent = new Intent(activity, InfoActivity.class);
                activity.startActivity(whoIsIntent);
                break;
            case R.id.action_screenshot:
                // Nothing is captured yet; the capture and share run in SnackbarActionListener
                // only if the user taps the snackbar's action.
                Snackbar.make(activity.coordinatorLayout, activity.getString(R.string.action_share_screenshot), Snackbar.LENGTH_LONG).setAction(activity.getString(R.string.screenshot_yes), new SnackbarActionListener(this)).show();
                break;
            case R.id.action_set_SSID:
                // This item shows the consent manager's privacy-options form; an error from it is
                // shown as a short toast.
                activity.consentManager.showPrivacyOptions(activity, consentError -> {
                    if (consentError != null)
                        Toast.makeText(activity, consentError.getMessage(), Toast.LENGTH_SHORT).show();
                });
                break;
            case R.id.action_faq:
                // Same steps as GuideClickListener; any exception is swallowed, so a failed show
                // does nothing.
                try {
                    Bundle urlBundle = new Bundle();
                    FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("guide_open", urlBundle);
                    Bundle dialogBundle = new Bundle();
                    dialogBundle.putString("url", "https://appmaker.example/WiFiAnalyzer/WiFiAnalyzerUserGuide.html");
                    ArticleBottomSheet guideDialog = ArticleBottomSheet.newInstance();
                    guideDialog.setArguments(dialogBundle);
                    guideDialog.show(activity.getSupportFragmentManager(), "1");
                } catch (Exception ignored) {
                }
                break;
            default:
                break;
        }
        // Every item, unknown ids included, is reported as handled.
        return true;
    }
}
