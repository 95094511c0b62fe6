/*
 * For each subscriber, starts probeOnvifDevices on a thread named "wsd-probe" that discards its
 * exceptions, then calls completeAfterTimeout from the subscribing thread.
 */
package discovery;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

class OnvifProbeTask implements ObservableOnSubscribe {
    final OnvifDiscoveryService service;

    OnvifProbeTask(OnvifDiscoveryService service) {
        this.service = service;
    }

    @Override
    public void subscribe(final ObservableEmitter emitter) {
        OnvifProbeTask task = this;

        new Thread(() -> {
            try {
                task.service.probeOnvifDevices(emitter);
            } catch (Exception e) {
            }

        }, "wsd-probe").start();

        // Runs right after the thread starts, without waiting for the probe.
        this.service.completeAfterTimeout(emitter);
    }
}
