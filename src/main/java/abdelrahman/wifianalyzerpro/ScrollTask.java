package abdelrahman.wifianalyzerpro;

import java.util.TimerTask;

/**
 * Each timer tick posts one scroll step to the UI thread: the quick-buy item scroller, or the
 * promo device carousel.
 */
class ScrollTask extends TimerTask {
  final QuickBuyDialog dialog;
  final PromoActivity promo;

  ScrollTask(QuickBuyDialog dialog) {
    this.dialog = dialog;
    this.promo = null;
  }

  ScrollTask(PromoActivity promo) {
    this.dialog = null;
    this.promo = promo;
  }

  @Override
  public void run() {
    if (promo != null) {
        // run executes on the Timer's thread, so the view call is posted to the UI thread.
        promo.runOnUiThread(() -> {
            if (promo.deviceList != null) {
                promo.deviceList.smoothScrollBy(12, 0);
            }
        });
        return;
    }
    dialog.activity.runOnUiThread(() -> {
      if (dialog.itemScroller != null) {
        dialog.itemScroller.smoothScrollBy(12, 0);
      }
    });
  }

}
