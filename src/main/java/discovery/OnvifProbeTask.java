package discovery;

import Y3.j_2;
import Y3.k_2;

class OnvifProbeTask implements k_2 {
    final OnvifDiscoveryService service;

    OnvifProbeTask(OnvifDiscoveryService service) {
        this.service = service;
    }

    @Override
    public void a(final j_2 emitter) {
        OnvifProbeTask task = this;

        // Probing blocks, so it runs on the thread "wsd-probe", and its exceptions are dropped.
        new Thread(() -> {
            try {
                task.service.probeOnvifDevices(emitter);
            } catch (Exception e) {
            }

        }, "wsd-probe").start();

        // Called right away, not after probing ends.
        this.service.completeAfterTimeout(emitter);
    }
}
