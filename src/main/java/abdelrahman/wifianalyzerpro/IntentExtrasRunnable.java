/*
 * Acts on the launch intent and the promotion state once the activity is up. The openWhoIs and
 * openWiFiDiagnostics extras each set a static flag and open their screen 500 ms later. For free
 * users it may auto-open the promo, set a promo deadline and switch the pro icon to the animated
 * promotion drawable, then animates the logo. If uGuideShown is set, the settings icon opens the
 * user guide.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

import java.util.Calendar;

class IntentExtrasRunnable implements Runnable {
    final MainActivity activity;

    IntentExtrasRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        // An exception at any step silently skips all later steps.
        try {
            if (activity.getIntent().hasExtra("openWhoIs")) {
                MainActivity.openWhoIsRequested = true;
                Intent whoIsIntent = new Intent(activity, WhoisActivity.class);
                new Handler().postDelayed(() -> activity.startActivity(whoIsIntent), 500);
            }
            if (activity.getIntent().hasExtra("openWiFiDiagnostics")) {
                MainActivity.openWiFiDiagnosticsRequested = true;
                Intent diagIntent = new Intent(activity, WiFiDiagnosticsTool.class);
                new Handler().postDelayed(() -> activity.startActivity(diagIntent), 500);
            }
            if (!MainActivity.billingHelper.isPro()) {
                if (activity.getIntent().hasExtra("showPromo")) {
                    MainActivity.hasRunBefore = false;
                    MainActivity.adPendingLoad = true;
                    // Setting analysisMode to currentPage and clearing hasRunBefore makes the
                    // deadline block below run in this same pass.
                    MainActivity.analysisMode = MainActivity.currentPage;
                    new Handler().postDelayed(() -> {
                        // Purchase state is checked again when the delayed start fires, not when
                        // it was posted.
                        if (!SmartSale.isPurchased(activity)) {
                            activity.startActivity(new Intent(activity, ProActivity.class).putExtra("pro_source", "promo_autoopen"));
                        }
                    }, 500);
                }

                if (MainActivity.adPendingLoad && MainActivity.lastMessage != null && MainActivity.lastMessage.length() > 5) {
                    activity.proIcon.setImageResource(R.drawable.promotion1);
                    AnimationDrawable proLogoAnimation = (AnimationDrawable) activity.proIcon.getDrawable();
                    proLogoAnimation.start();
                }

                if (MainActivity.analysisMode >= MainActivity.currentPage && !MainActivity.hasRunBefore) {
                    Calendar cal = Calendar.getInstance();
                    // Calendar is lenient by default, so an hour past 23 rolls into the next day:
                    // at 22:40 with tabIndex 3 the hour becomes 25, giving 01:40 tomorrow; minutes
                    // and seconds are kept.
                    cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + MainActivity.tabIndex);
                    MainActivity.finishMillis = cal.getTimeInMillis();
                    MainActivity.hasRunBefore = true;
                }

                // Zero means no deadline; the promo state applies only while the deadline lies
                // more than 60 s after activity.calendar's time.
                if (MainActivity.finishMillis != 0 && MainActivity.finishMillis > activity.calendar.getTimeInMillis() + 60000) {
                    activity.proIcon.setImageResource(R.drawable.promotion1);
                    AnimationDrawable proLogoAnimation = (AnimationDrawable) activity.proIcon.getDrawable();
                    proLogoAnimation.start();
                    MainActivity.newTrials = 0;
                    MainActivity.freeTrialAvailable = false;
                    MainActivity.adPendingLoad = true;
                    MainActivity.dialogCount = 1;
                }

                activity.startLogoAnimation();
            }
            if (activity.uGuideShown) {
                activity.settingsIcon.setVisibility(android.view.View.VISIBLE);
                activity.settingsIcon.setOnClickListener(new GuideClickListener(this));
            }
        } catch (Exception ignored) {
        }
    }
}
