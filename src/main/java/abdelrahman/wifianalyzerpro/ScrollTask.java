package abdelrahman.wifianalyzerpro;

import java.util.TimerTask;

/**
 * Each timer tick posts one scroll step to the UI thread.
 */
class ScrollTask extends TimerTask {
  final QuickBuyDialog dialog;

  ScrollTask(QuickBuyDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void run() {
    dialog.activity.runOnUiThread(() -> {
      if (dialog.itemScroller != null) {
        dialog.itemScroller.smoothScrollBy(12, 0);
      }
    });
  }

}
