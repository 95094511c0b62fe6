/*
 * Observes one discovery service's stream for a single ServiceTask, merging each received Device
 * into the scanner's shared list. Completion, or an error treated as completion, increments the
 * scanner's completed count. Only the callback for the last task index also starts the scanner's
 * wait for all services, after which the merged list is emitted.
 */
package discovery;

import android.util.Log;

import com.sollevia.ipscannerlib.model.Device;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observer;

class ServiceCallback implements Observer {
    final ServiceTask task;

    ServiceCallback(ServiceTask task) {
        this.task = task;
    }

    @Override
    public void onComplete() {
        Log.e("DiscoveryServiceTiming", "BEFORE increaseServicesCounter " + Thread.currentThread().getName());
        this.task.starter.scanner.incrementCompleted();
        if (this.task.index == this.task.starter.scanner.services.size() - 1) {
            this.task.starter.scanner.awaitCompletion(this.task.emitter);
        }

    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object o) {
        Device device = (Device) o;
        this.onDeviceFound(device);
    }

    public void onDeviceFound(Device d) {
        this.task.starter.scanner.addDevice(d);
    }

    @Override
    public void onError(Throwable throwable) {
        // A failed service counts as completed, so the other services' results still go out.
        Log.e("DiscoveryServiceTiming", "Exception From mDNS Services - " + throwable.getMessage());
        this.onComplete();

    }
}
