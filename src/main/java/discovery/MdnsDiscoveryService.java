package discovery;

import com.sollevia.ipscannerlib.model.Device;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observable;

/**
 * Класс для обнаружения устройств используя стандартные mDNS сервисы.
 * Использует JmDNS для сканирования множества стандартных сервисов mDNS.
 */
public class MdnsDiscoveryService extends DiscoveryService {

    /**
     * Each type gets the same listener at startup. Types announced later are added through the
     * type listener in discover.
     */
    private static final String[] SERVICE_TYPES = {
            "_googlecast._tcp.local.",           // Google Cast (Chromecast, Android TV)
            "_googlezone._tcp.local.",
            "_hap._tcp.local.",                   // HomeKit Accessory Protocol
            "_matter._tcp.local.",
            "_hue._tcp.local.",                   // Philips Hue
            "_esphomelib._tcp.local.",            // ESPHome IoT devices
            "_spotify-connect._tcp.local.",       // Spotify Connect devices
            "_sonos._tcp.local.",                  // Sonos speakers
            "_raop._tcp.local.",                  // AirPlay audio (Remote Audio Output Protocol)
            "_airplay._tcp.local.",               // AirPlay video (already in AirplayDiscoveryService)
            "_companion-link._tcp.local.",        // Apple companion devices
            "_appletv-v2._tcp.local.",            // AppleTV
            "_touch-able._tcp.local.",            // iTunes Remote
            "_daap._tcp.local.",                  // DAAP (Digital Audio Access Protocol)
            "_androidtvremote2._tcp.local.",      // Android TV Remote
            "_adb-tls-connect._tcp.local.",       // ADB over TLS (Android devices)
            "_nvstream._tcp.local.",              // NVIDIA Shield
            "_amzn-wplay._tcp.local.",            // Amazon Fire TV
            "_viziocast._tcp.local.",             // Vizio SmartCast
            "_smb._tcp.local.",                   // SMB/CIFS file sharing
            "_afpovertcp._tcp.local.",            // AFP (Apple Filing Protocol)
            "_nfs._tcp.local.",                   // NFS (Network File System)
            "_workstation._tcp.local.",           // Workstation service
            "_ssh._tcp.local.",                   // SSH
            "_sftp-ssh._tcp.local.",              // SFTP over SSH
            "_http._tcp.local.",                  // HTTP web servers
            "_printer._tcp.local.",               // Generic printer
            "_pdl-datastream._tcp.local.",        // PDL datastream (print protocol)
            "_scanner._tcp.local.",               // Scanner service
            "_ipps._tcp.local.",                  // IPP over TLS (secure printing)
            "_nut._tcp.local.",                   // Network UPS Tools
            "_device-info._tcp.local."            // Device information
    };

    /**
     * Извлекает информацию об устройстве из события mDNS и отправляет через emitter
     *
     * @param emitter эмиттер потока
     * @param event   Событие сервиса mDNS
     */
    private void emitDeviceFromEvent(final ObservableEmitter emitter, ServiceEvent event) {
        try {
            // Events without info or a host address are dropped, since a device is keyed by its
            // IP.
            if (event.getInfo() == null)
                return;

            String hostAddress = event.getInfo().getHostAddress();
            if (hostAddress == null || hostAddress.isEmpty())
                return;

            Device device = new Device(hostAddress);

            // Пытаемся получить имя устройства из различных источников
            String name = resolveTitle(event);

            if (name != null) {
                // Keeps only the text after '@', and only when '@' is neither first nor last.
                // Example: "A1B2@Kitchen" becomes "Kitchen", while "@Kitchen" is kept unchanged.
                int atIndex = name.indexOf('@');
                if (atIndex > 0 && atIndex < name.length() - 1) {
                    name = name.substring(atIndex + 1);
                }

                name = name.trim();
                if (!name.isEmpty())
                    device.setTitle(name);
            }

            // Определяем тип устройства
            if (device.getType() == null || device.getType().isEmpty())
                device.setType("Smart Device");

            // Any exception above drops just this event; discovery goes on.
            emitter.onNext(device);
        } catch (Exception ignored) {
        }
    }

    @Override
    public Observable discover(final byte[] address) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(final ObservableEmitter emitter) {
                try {
                    JmDNS jmdns = JmDNS.create(InetAddress.getByAddress(address));

                    // Closes JmDNS, with its listeners, socket and threads, once the scan ends or is disposed.
                    emitter.setCancellable(jmdns::close);

                    final ServiceListener listener = new ServiceListener() {
                        @Override
                        public void serviceResolved(ServiceEvent event) {
                            emitDeviceFromEvent(emitter, event);
                        }

                        @Override
                        public void serviceRemoved(ServiceEvent event) {
                            // No action needed
                        }

                        @Override
                        public void serviceAdded(ServiceEvent event) {
                            // Requests full info; the device is emitted once serviceResolved
                            // fires.
                            jmdns.requestServiceInfo(event.getType(), event.getName(), true);
                        }
                    };

                    // Добавляем listener для каждого известного типа сервиса
                    for (String serviceType : SERVICE_TYPES) {
                        // A type that fails to register is skipped, so the others are still
                        // listened to.
                        try {
                            jmdns.addServiceListener(serviceType, listener);
                        } catch (Exception ignored) {
                        }
                    }

                    // Subscribes the same listener to service types announced at runtime, so types
                    // missing from SERVICE_TYPES are still found.
                    jmdns.addServiceTypeListener(new ServiceTypeListener() {
                        @Override
                        public void serviceTypeAdded(ServiceEvent event) {
                            try {
                                jmdns.addServiceListener(event.getType(), listener);
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void subTypeForServiceTypeAdded(ServiceEvent event) {
                            try {
                                jmdns.addServiceListener(event.getType(), listener);
                            } catch (Exception ignored) {
                            }
                        }
                    });

                } catch (Exception ignored) {
                } finally {
                    // Completion is scheduled on every path, so the scanner's completion count
                    // still reaches the total.
                    completeAfterTimeout(emitter);
                }
            }
        });
    }
}
