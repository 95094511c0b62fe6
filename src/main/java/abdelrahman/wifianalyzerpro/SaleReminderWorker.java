/*
 * Runs as background work that reminds unpaid users about the sale. It returns early when
 * SmartSale is disabled or a purchase is detected. Otherwise it may open a long sale window and
 * then posts a notification while any window is active. Every path returns success.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SaleReminderWorker extends Worker {

    public SaleReminderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();

        // Treats the user as paid when the shared billing helper exists and reports billing
        // available.
        boolean isPaid = MainActivity.billingHelper != null && MainActivity.billingHelper.isBillingAvailable();
        if (!SmartSale.enabled || isPaid || SmartSale.isPurchased(ctx)) {
            return Result.success();
        }

        if (SmartSale.canOfferSale(ctx)) {
            SmartSale.startLongWindow(ctx, ctx.getString(R.string.sh_mode));
        }
        // Checked after the possible start above, so a window opened in this run also triggers the
        // notification.
        if (SmartSale.isWindowActive(ctx)) {
            SaleNotifier.showNotification(ctx, "generic");
        }
        return Result.success();
    }
}
