package com.sollevia.ipscannerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollevia.ipscannerlib.model.Device;

import discovery.SsdpDiscoveryService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import portscan.AppleDeviceScanner;
import portscan.GenericPortScanner;
import portscan.IpCameraScanner;
import portscan.WindowsPcScanner;

/** A whole engine run over loopback: the test's SSDP responder and TCP listeners are the LAN. */
@RunWith(RobolectricTestRunner.class)
public class LoopbackScanTest {
    @After
    public void clearTarget() {
        DeviceScanner.targetAddressOverride = null;
    }

    @Test(timeout = 60000)
    public void scanFindsLoopbackDeviceWithOpenPortsAndCompletes() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (ServerSocket appleSync = new ServerSocket(62078, 50, lo);
             ServerSocket cameraService = new ServerSocket(37777, 50, lo);
             DatagramSocket ssdp = new DatagramSocket(1900, lo)) {
            // Answers each M-SEARCH; the description URL is closed, so the device stays untitled.
            new Thread(() -> {
                byte[] reply = "HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:1/desc.xml\r\n\r\n".getBytes();
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                        ssdp.receive(p);
                        ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                } catch (Exception closed) {
                }
            }).start();

            DeviceScanner.targetAddressOverride = "127.0.0.1";
            DeviceScanner scanner = new DeviceScanner(RuntimeEnvironment.getApplication());
            scanner.addDiscoveryModule(new SsdpDiscoveryService(true));
            CountDownLatch done = new CountDownLatch(1);
            ArrayList<Device> result = new ArrayList<>();
            scanner.startScan(new ScanListener() {
                public void onDevicesDiscovered(ArrayList devices) {}
                public void onIpScanComplete(ArrayList devices) {}
                public void onScanComplete(ArrayList devices) {
                    result.addAll(devices);
                    done.countDown();
                }
                public void onError(Throwable throwable) {}
            }, 64, 1000, 1000, 300, new ArrayList<>(Arrays.asList(new AppleDeviceScanner(),
                    new WindowsPcScanner(), new IpCameraScanner(), new GenericPortScanner())));

            assertTrue("scan completed", done.await(50, TimeUnit.SECONDS));
            Device found = null;
            for (Device d : result) if (d.getIp().equals("127.0.0.1")) found = d;
            assertTrue("127.0.0.1 found in " + result.size() + " devices", found != null);
            assertTrue(found.getOpenPorts().containsAll(Arrays.asList("62078", "37777")));
            assertEquals("", found.getTitle());
        }
    }
}
