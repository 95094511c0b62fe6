package abdelrahman.wifianalyzerpro;

import java.util.TimerTask;

// Moves the sale carousel a few pixels on every tick.
class SaleScrollTask extends TimerTask {
    final SaleActivity activity;

    SaleScrollTask(SaleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            if (activity.carousel != null) activity.carousel.smoothScrollBy(12, 0);
        });
    }
}
