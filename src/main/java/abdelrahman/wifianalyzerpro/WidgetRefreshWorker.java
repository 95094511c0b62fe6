package abdelrahman.wifianalyzerpro;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** The 15-minute heartbeat that WifiStatusWidget.scheduleRefresh queues: re-renders every status widget. */
public class WidgetRefreshWorker extends Worker {

    public WidgetRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        WifiStatusWidget.updateAllWidgets(getApplicationContext());
        // Also re-registers the network callback after a process restart.
        WifiStatusWidget.registerCallback(getApplicationContext());
        return Result.success();
    }
}
