package abdelrahman.wifianalyzerpro;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;

/** Test set-up: loopback settings, and a WorkManager with an in-memory database that runs work at once on the calling thread. */
public final class TestWork {
    static WorkManager init(Context context) {
        Executor now = Runnable::run;
        SerialExecutor serial = new SerialExecutor(now);
        TaskExecutor tasks = new TaskExecutor() {
            @Override public void postToMainThread(Runnable r) { r.run(); }
            @Override public Executor getMainThreadExecutor() { return now; }
            @Override public void executeOnBackgroundThread(Runnable r) { r.run(); }
            @Override public SerialExecutor getBackgroundExecutor() { return serial; }
        };
        WorkManagerImpl wm = new WorkManagerImpl(context,
                new Configuration.Builder().setExecutor(now).build(), tasks, true);
        WorkManagerImpl.setDelegate(wm);
        return wm;
    }

    /** Points every outside address the app names at loopback (README "Settings for runs and tests"). */
    public static void loopback() {
        WiFiDiagnosticsTool.probeUrl = "http://127.0.0.1:9/";
        WiFiDiagnosticsTool.probeHost = "127.0.0.1";
        WiFiDiagnosticsTool.probePort = 9;
        SpeedTestActivity.SPEED_TEST_URL = "http://127.0.0.1:9/";
        RouterSettingsActivity.gatewayHost = "127.0.0.1";
        com.sollevia.ipscannerlib.DeviceScanner.targetAddressOverride = "127.0.0.1";
        AiAnalysisActivity.endpoint = "http://127.0.0.1:9/";
        // A main screen that an earlier test left resumed still runs its ad refresh timer, whose
        // ticks would land in this test; onPause would have stopped it.
        if (MainActivity.instance != null) MainActivity.instance.stopRefreshTimer();
    }
}
