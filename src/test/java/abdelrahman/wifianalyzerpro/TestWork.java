package abdelrahman.wifianalyzerpro;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;

/** Test set-up: a WorkManager with an in-memory database that runs work at once on the calling thread. */
final class TestWork {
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
}
