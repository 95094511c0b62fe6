/*
 * Runs several DiscoveryService scans in parallel and merges their results into one list keyed by
 * IP. Subscribing to scan() submits one task per service to a fixed pool sized to the service
 * count, and each service's devices flow through a ServiceCallback into addDevice. Completions are
 * counted in completedCount. The callback for the last index starts a thread that polls until the
 * count equals the number of services, then emits the whole list once, completes, and shuts the
 * pool down.
 */
package discovery;

import android.util.Log;

import com.sollevia.ipscannerlib.model.Device;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;

public class ServiceScanner {
    byte[] address;
    ExecutorService executor;
    ArrayList services = new ArrayList();
    private ArrayList foundDevices = new ArrayList();
    private volatile int completedCount = 0;

    public ServiceScanner(byte[] addr, ArrayList services) {
        this.address = addr;
        this.services = services;
        // newFixedThreadPool rejects a size of 0, so an empty service list throws
        // IllegalArgumentException here.
        this.executor = Executors.newFixedThreadPool(services.size());
    }

    final synchronized void addDevice(Device newDevice) {
        boolean exists = false;

        for (int j = 0; j < foundDevices.size(); j++) {
            if (((Device) foundDevices.get(j)).getIp().equals(newDevice.getIp())) {
                exists = true;
                if (isComplete((Device) foundDevices.get(j)))
                    break;

                if (((Device) foundDevices.get(j)).getTitle().isEmpty()
                        && !newDevice.getTitle().isEmpty()) {
                    ((Device) foundDevices.get(j)).setTitle(newDevice.getTitle());
                }
                if (((Device) foundDevices.get(j)).getMac().isEmpty()
                        && !newDevice.getMac().isEmpty()) {
                    ((Device) foundDevices.get(j)).setMac(newDevice.getMac());
                }
            }
        }

        if (!exists)
            foundDevices.add(newDevice);
    }

    /**
     * Метод ожидает завершения всех сервисов и отправляет
     * итоговый результат через emitter.
     */
    final void awaitCompletion(final ObservableEmitter emitter) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("DiscoveryServiceTiming", "Completed -1");
                // Polls every 100 ms. completedCount is volatile, so increments made under the
                // lock on other threads are seen here.
                while (completedCount != services.size()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                }

                emitter.onNext(foundDevices);
                Log.e("DiscoveryServiceTiming", "Completed -2");
                emitter.onComplete();
                executor.shutdown();
            }
        })).start();
    }

    /**
     * Заполнены ли у устройства IP, название и MAC
     */
    private boolean isComplete(Device device) {
        return !device.getIp().isEmpty() && !device.getTitle().isEmpty() && !device.getMac().isEmpty();
    }

    /**
     * Увеличивает счетчик завершённых сервисов.
     */
    final synchronized void incrementCompleted() {
        Log.e("DiscoveryServiceTiming", "After increaseServicesCounter " + Thread.currentThread().getName());
        this.completedCount++;
    }

    public void shutdown() {
        if (this.executor != null) {
            this.executor.shutdown();
        }

    }

    /**
     * Возвращает поток, который представляет из себя
     * обнаружение всех устройств, пересобирает в единый список устройств
     * для ip -> mac
     *
     * @return поток со списком найденных устройств
     */
    public Observable scan() {
        return Observable.create(new ScanStarter(this));
    }
}
