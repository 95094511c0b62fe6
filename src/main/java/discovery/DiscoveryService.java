package discovery;

import android.util.Log;

import com.sollevia.ipscannerlib.model.Device;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;

/**
 * Абстрактный базовый класс для всех сервисов обнаружения
 * Содержит общие методы для фильтрации и обработки найденных устройств
 */
public abstract class DiscoveryService {

    /**
     * Scan window in milliseconds, used by completeAfterTimeout.
     */
    protected int timeoutMillis = 3000;

    private boolean hasHostAddress(String hostAddress) {
        return hostAddress != null && !hostAddress.isEmpty();
    }

    private boolean hasDeviceIdProperty(String niceTextString) {
        // Case-sensitive match on the literal "deviceid".
        return niceTextString != null && !niceTextString.isEmpty() && niceTextString.contains("deviceid");
    }

    private boolean hasTitle(String title) {
        return title != null && !title.isEmpty();
    }

    protected String resolveTitle(ServiceEvent event) {
        try {
            // Keys are tried in this order. The first value that is non-empty after stripping
            // parentheses and trimming, and at most 48 characters long, wins. Example: "(Living
            // Room TV)" gives "Living Room TV".
            String[] propertyKeys = {"ty", "product", "usb_MDL", "md", "fn", "name"};
            ServiceInfo info = event.getInfo();

            for (String key : propertyKeys) {
                String value = info.getPropertyString(key);
                if (value != null) {
                    value = value.replaceAll("[()]", "").trim();
                    if (!value.isEmpty() && value.length() <= 48)
                        return value;
                }
            }
        } catch (Exception ignored) {
        }

        // Reached when no key qualifies or reading the info throws.
        return event.getName();
    }

    /**
     * Вспомогательный метод для завершения сканирования после тайм-аута
     *
     * @param emitter эмиттер потока
     */
    protected void completeAfterTimeout(final ObservableEmitter emitter) {
        Log.e("DiscoveryServiceTiming", "completeObservableAfterSpecificTime");
        (new Thread(() -> {
            try {
                // The field is read when the timer thread runs, so it should be set before
                // discover is called.
                Thread.sleep(timeoutMillis);
            } catch (InterruptedException e) {
                return;
            } finally {
                // Runs even on interrupt, so the emitter always completes.
                emitter.onComplete();
            }
        })).start();
    }

    /**
     * Вспомогательный метод для создания и отправки обнаруженного устройства
     *
     * @param emitter      эмиттер потока
     * @param deviceType   Тип устройства
     * @param serviceEvent Событие сервиса
     */
    protected void emitDevice(final ObservableEmitter emitter,
                              String deviceType,
                              ServiceEvent serviceEvent) {
        Device device = null;

        if (hasHostAddress(serviceEvent.getInfo().getHostAddress())) {
            device = new Device(serviceEvent.getInfo().getHostAddress());
        }

        String resolvedTitle = resolveTitle(serviceEvent);
        if (device != null && hasTitle(resolvedTitle))
            device.setTitle(resolvedTitle);

        // Example: "deviceid=AA:BB:CC:DD:EE:FF\\..." gives "AA:BB:CC:DD:EE:FF". The 9 skips
        // "deviceid=", and the value ends at the first backslash or at the end of the text.
        if (device != null && hasDeviceIdProperty(serviceEvent.getInfo().getNiceTextString())) {
            String unparsedMac = serviceEvent.getInfo().getNiceTextString().substring(serviceEvent.getInfo().getNiceTextString().indexOf("deviceid"), serviceEvent.getInfo().getNiceTextString().length());
            int end = unparsedMac.indexOf("\\");
            String parsedMac = end < 0 ? unparsedMac.substring(9) : unparsedMac.substring(9, end);
            device.setMac(parsedMac);
        }

        // The fallback type applies only when the device has none yet.
        if (device != null && device.getType().isEmpty()) {
            device.setType(deviceType);
        }

        if (device != null)
            emitter.onNext(device);
    }

    /**
     * Публичный метод для запуска сканирования сервиса
     *
     * @param address IP адрес сетевого интерфейса для JmDNS
     * @return поток с результатом сканирования
     */
    public abstract Observable discover(byte[] address);

    public void setTimeoutMillis(int millis) {
        this.timeoutMillis = millis;
    }
}
