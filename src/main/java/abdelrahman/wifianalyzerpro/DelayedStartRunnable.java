/*
 * When run, schedules an AdsConsentRunnable 1500 ms later on the calling thread's looper, passing
 * itself so that runnable reaches the activity.
 */
package abdelrahman.wifianalyzerpro;

import android.os.Handler;

class DelayedStartRunnable implements Runnable {
    final MainActivity activity;

    DelayedStartRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        new Handler().postDelayed(new AdsConsentRunnable(this), 1500);
    }
}
