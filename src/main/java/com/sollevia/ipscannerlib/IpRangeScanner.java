/*
 * Pings all 256 addresses of the local /24 on a fixed-size thread pool and emits a Device for each
 * address whose ping succeeds. scanSubnet builds the stream, and subscribing submits one
 * PingHostTask per last octet. Each task counts itself as finished, and the task for octet 255
 * starts a watcher thread. That thread polls until 256 tasks are done, then completes the stream
 * and shuts the pool down. Because the pool is shut down and the counter is never reset, each
 * instance serves a single scan.
 */
package com.sollevia.ipscannerlib;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import com.sollevia.ipscannerlib.model.Device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IpRangeScanner {
    ExecutorService executor;
    String localIp;

    public IpRangeScanner(String localIp, int threadNum) {
        this.localIp = localIp;
        // threadNum bounds how many pings run at once; the remaining tasks wait in the pool's
        // queue.
        executor = Executors.newFixedThreadPool(threadNum);
    }

    /**
     * Counts tasks that reached their finally block, whether the ping succeeded, failed or threw.
     */
    private volatile int finishedTasks = 0;

    final synchronized void incrementFinishedTasks() {
        finishedTasks++;
    }

    final Boolean ping(String ip, int timeout) {
        Process process = null;
        try {
            int times = 3;
            // Sends 3 echo requests and waits timeout/1000 whole seconds per reply, so 2500 gives
            // -W 2. Any exception counts as no reply.
            process = Runtime.getRuntime().exec("ping -c " + times + " -W " + timeout / 1000 + " " + ip);
            int exitValue = process.waitFor();
            return exitValue == 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }


    // Waits until all 256 host tasks have finished, then completes the emitter.
    final void awaitCompletion(ObservableEmitter emitter) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // This limit must stay equal to the number of tasks submitted in
                        // SubnetPingSubscription.subscribe. The loop polls every 100 ms.
                        while (finishedTasks < 256) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                        emitter.onComplete();
                       executor.shutdown();

                    }
                }).start();
    }


    public void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
        }
    }


    final String subnetOf(String ip) {
        String[] parts = ip.split("\\.");

        return parts[0] + "." + parts[1] + "." + parts[2];
    }


    public Observable scanSubnet(int timeout) {

        return Observable.create(new SubnetPingSubscription(this,timeout));
    }
    class SubnetPingSubscription implements ObservableOnSubscribe {
        final IpRangeScanner scanner;
        final int timeout;

        SubnetPingSubscription(IpRangeScanner scanner, int timeout) {
            this.scanner = scanner;
            this.timeout = timeout;
        }

        @Override
        public void subscribe(ObservableEmitter e) {
            // Serialized because pool threads call onNext concurrently, and an emitter must
            // receive its calls one at a time.
            ObservableEmitter serialized = e.serialize();
            for (int i = 0; i < 256; i++) {
                scanner.executor.execute(new PingHostTask(this,i,serialized));
            }
        }

        class PingHostTask implements Runnable {
            final SubnetPingSubscription subscription;
            final int hostOctet;
            final ObservableEmitter e;

            PingHostTask(SubnetPingSubscription subscription, int hostOctet, ObservableEmitter e) {
                this.subscription = subscription;
                this.hostOctet = hostOctet;
                this.e = e;
            }


            @Override
            public void run() {
                try {
                    String subnet = scanner.subnetOf(scanner.localIp);
                    String testIp = subnet + "." + hostOctet;

                    if (subscription.scanner.ping(testIp, subscription.timeout)) {
                        Device device = new Device(testIp);
                        e.onNext(device);
                    }
                } catch (Exception ex) {
                    // A disposed emitter would pass the error on to the global RxJava handler, so
                    // errors are only sent while the emitter is live.
                    if (!e.isDisposed()) {
                        e.onError(ex);
                    }
                } finally {
                    subscription.scanner.incrementFinishedTasks();
                    // Tasks run in parallel, so octet 255 may finish before others. It therefore
                    // starts a watcher that waits for the full count instead of completing the
                    // stream directly.
                    if (hostOctet == 255) {
                        subscription.scanner.awaitCompletion(e);
                    }
                }
            }

        }
    }

}
