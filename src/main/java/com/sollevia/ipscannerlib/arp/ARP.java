package com.sollevia.ipscannerlib.arp;

import com.sollevia.ipscannerlib.model.Device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the platform's neighbour table: /proc/net/arp, or `ip neigh` where that file is closed.
 */
public class ARP {
    public ArrayList<Device> getDevices() throws IOException {
        ArrayList<Device> devices = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/arp"))) {
            // Columns: IP address, HW type, Flags, HW address, Mask, Device; first line is a header.
            r.readLine();
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 4 && !"0x0".equals(f[2])) add(devices, f[0], f[3]);
            }
        } catch (IOException e) {
            // e.g. "192.168.1.7 dev wlan0 lladdr aa:bb:cc:dd:ee:ff REACHABLE"
            Process p = Runtime.getRuntime().exec(new String[]{"ip", "neigh", "show"});
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.trim().split("\\s+");
                    for (int i = 1; i < f.length - 1; i++) {
                        if (f[i].equals("lladdr")) add(devices, f[0], f[i + 1]);
                    }
                }
            } finally {
                p.destroy();
            }
        }
        return devices;
    }

    private static void add(ArrayList<Device> devices, String ip, String mac) {
        if (mac.equals("00:00:00:00:00:00")) return;
        Device d = new Device(ip);
        d.setMac(mac);
        devices.add(d);
    }
}
