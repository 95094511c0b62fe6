/*
 * Runs on the scanner's pool: it starts the discovery service at its index against the scanner's
 * address and sends that service's stream to a new ServiceCallback for this task.
 */
package discovery;

import io.reactivex.rxjava3.core.ObservableEmitter;

class ServiceTask implements Runnable {
    final ScanStarter starter;
    final int index;
    final ObservableEmitter emitter;

    ServiceTask(ScanStarter starter, int index, ObservableEmitter emitter) {
        this.starter = starter;
        this.index = index;
        this.emitter = emitter;
    }

    @Override
    public void run() {
        ((DiscoveryService) this.starter.scanner.services.get(this.index)).discover(this.starter.scanner.address).subscribe(new ServiceCallback(this));
    }
}
