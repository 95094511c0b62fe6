/*
 * On subscription, submits one ServiceTask per configured discovery service to the scanner's
 * thread pool. Each task carries its index and the shared emitter, so all results and completions
 * report back to one stream.
 */
package discovery;

import android.util.Log;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

class ScanStarter implements ObservableOnSubscribe {
    final ServiceScanner scanner;

    ScanStarter(ServiceScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void subscribe(ObservableEmitter emitter) {
        Log.e("DiscoveryServiceTiming", "Started ");

        for (int i = 0; i < this.scanner.services.size(); ++i) {
            this.scanner.executor.submit(new ServiceTask(this, i, emitter));
        }

    }
}
