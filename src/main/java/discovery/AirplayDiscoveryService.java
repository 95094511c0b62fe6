/*
 * Scans for AirPlay services over mDNS on the interface whose raw IP bytes are passed in, and
 * streams each resolved service as a Device through the inherited emitDevice helper. A service
 * first shows up as added; the listener then requests its details, and only the later resolved
 * callback emits a device. The finally block always schedules completion after the base timeout,
 * and completion or disposal closes the JmDNS instance through the cancellable.
 */
package discovery;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observable;

/**
 * Класс для обнаружения устройств Airplay по сервису '_airplay._tcp.local.'
 */
public class AirplayDiscoveryService extends DiscoveryService {

    @Override
    public Observable discover(final byte[] address) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(final ObservableEmitter emitter) {

                JmDNS jmdns;
                try {
                    // getByAddress accepts only 4- or 16-byte addresses; any other length throws
                    // and is reported as an error.
                    jmdns = JmDNS.create(InetAddress.getByAddress(address));
                    // Releases the mDNS socket and threads when the stream completes or is disposed.
                    emitter.setCancellable(jmdns::close);
                    jmdns.addServiceListener("_airplay._tcp.local.",
                            new ServiceListener() {
                                @Override
                                public void serviceResolved(ServiceEvent event) {
                                    emitDevice(emitter, "Smart Device", event);
                                }

                                @Override
                                public void serviceRemoved(ServiceEvent event) {

                                }

                                @Override
                                public void serviceAdded(ServiceEvent event) {
                                    // The details arrive asynchronously through serviceResolved.
                                    jmdns.requestServiceInfo(event.getType(), event.getName(), true);
                                }
                            });
                } catch (Exception e) {
                    Exception ex = new Exception("Exception From AirplayDiscoveryService : " + e.getMessage());
                    if (!emitter.isDisposed()) {
                        emitter.onError(ex);
                    }
                } finally {
                    completeAfterTimeout(emitter);
                }
            }
        });
    }
}
