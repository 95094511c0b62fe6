/*
 * Lists printers advertised over multicast DNS as IPP services and emits each resolved one through
 * emitDevice with the label "Printer". Each subscription creates its own JmDNS instance bound to
 * the given address, and disposing the subscription closes it.
 */
package discovery;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import android.util.Log;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class PrinterDiscoveryService extends DiscoveryService {

    @Override
    public Observable discover(byte[] addressBytes) {

        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                try {
                    Log.e("DiscoveryServiceTiming2", "PrinterDiscoveryService-Before" + Thread.currentThread().getName());

                    // addressBytes must hold 4 or 16 bytes, or getByAddress throws and the
                    // subscriber receives the wrapped error.
                    final JmDNS jmdns = JmDNS.create(InetAddress.getByAddress(addressBytes));
                    emitter.setCancellable(jmdns::close);
                    jmdns.addServiceListener("_ipp._tcp.local.", new ServiceListener() {
                        @Override
                        public void serviceAdded(ServiceEvent event) {
                            Log.e("DiscoveryServiceTiming", "PrinterDiscoveryService-serviceAdded");
                            // serviceAdded carries only the type and name, so the details are
                            // requested. The listener then gets serviceResolved, which emits the
                            // device.
                            jmdns.requestServiceInfo(event.getType(), event.getName(), true);
                        }

                        @Override
                        public void serviceRemoved(ServiceEvent event) {
                        }

                        @Override
                        public void serviceResolved(ServiceEvent event) {
                            emitDevice(emitter, "Printer", event);
                        }
                    });


                    Log.e("DiscoveryServiceTiming2", "PrinterDiscoveryService-After" + Thread.currentThread().getName());
                } catch (Exception e) {
                    Exception exception = new Exception("Exception From PrinterDiscoveryService : " + e.getMessage());
                    if (!emitter.isDisposed()) {
                        emitter.onError(exception);
                    }
                } finally {
                    // Reached on both the normal and the error path.
                    completeAfterTimeout(emitter);
                }
            }
        });

    }


}
