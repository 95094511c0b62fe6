package abdelrahman.wifianalyzerpro;

import java.util.TimerTask;

/** Nudges the promo device carousel on every timer tick. */
class ScrollTask extends TimerTask {
    final PromoActivity promo;

    ScrollTask(PromoActivity promo) {
        this.promo = promo;
    }

    @Override
    public void run() {
        // run executes on the Timer's thread, so the view call is posted to the UI thread.
        promo.runOnUiThread(() -> {
            if (promo.deviceList != null) {
                promo.deviceList.smoothScrollBy(12, 0);
            }
        });
    }
}
