package abdelrahman.wifianalyzerpro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Finds a LAN device's name by asking the device itself: web page title, media/UPnP description,
 * SNMP sysName, TLS certificate, NetBIOS, reverse DNS and unicast mDNS. Each lookup gives null
 * when the device does not answer within a short timeout.
 */
public abstract class DeviceNameResolver {

    private static final int TIMEOUT_MS = 1500;

    public static String normalizeName(String name) {
        if (name == null) return "";
        return name.replaceAll("(?i)\\.(local|lan|home|fritz\\.box)\\.?$", "").replaceAll("[\"\\s]+", " ").trim();
    }

    /** Names that tell nothing: addresses, MACs, hex ids and placeholder words. */
    public static boolean isGenericName(String name) {
        String s = normalizeName(name).toLowerCase(Locale.US);
        return s.isEmpty() || s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || s.matches("([0-9a-f]{2}[:-]){5}[0-9a-f]{2}")
                || s.matches("[0-9a-f-]{8,}") || s.matches("unknown|localhost|none|device|host|default|index|home|login|web ?server|welcome|untitled|404.*|error.*");
    }

    /** Host names that routers give themselves. */
    public static boolean isRouterHost(String name) {
        String s = normalizeName(name).toLowerCase(Locale.US);
        return s.matches("(_?gateway|router|routerlogin|homerouter|dsldevice|fritz\\.box|speedport\\.ip|mygateway|modem|wifi|wlan|ap)");
    }

    /** A device type from well-known open ports, or null. */
    public static String guessDeviceType(List<String> ports) {
        if (ports == null) return null;
        String p = "," + String.join(",", ports) + ",";
        if (p.matches(".*,(631|9100|515),.*")) return "Printer";
        if (p.matches(".*,(554|8554|37777|34567),.*")) return "Camera";
        if (p.contains(",62078,")) return "Phone";
        if (p.matches(".*,(8008|8009|8060|7000),.*")) return "TV";
        if (p.contains(",1400,")) return "Speaker";
        if (p.matches(".*,(445|139|3389|548|22),.*")) return "Computer";
        return null;
    }

    public static String probeWebTitle(Context context, String ip) {
        return find(httpGet("http://" + ip + "/"), "<title[^>]*>([^<]{2,80})</title>");
    }

    /** The friendly name in a cast device's description. */
    public static String probeMediaDevice(Context context, String ip) {
        return find(httpGet("http://" + ip + ":8008/ssdp/device-desc.xml"), "<friendlyName>([^<]+)</friendlyName>");
    }

    /** The name in a streaming box's or speaker's own description. */
    public static String probeDeviceName(Context context, String ip) {
        String name = find(httpGet("http://" + ip + ":8060/query/device-info"), "<(?:user|friendly)-device-name>([^<]+)<");
        return name != null ? name : find(httpGet("http://" + ip + ":1400/xml/device_description.xml"), "<(?:roomName|friendlyName)>([^<]+)<");
    }

    public static String reverseLookup(Context context, String ip) {
        // A run pointed at loopback asks no DNS server: the system resolver may sit off the machine.
        if (com.sollevia.ipscannerlib.DeviceScanner.targetAddressOverride != null) return null;
        try {
            String host = InetAddress.getByName(ip).getCanonicalHostName();
            return host == null || host.equals(ip) ? null : normalizeName(host);
        } catch (Exception e) {
            return null;
        }
    }

    /** Asks the device's own mDNS responder (unicast, port 5353) for its address's PTR name. */
    public static String mdnsReverseLookup(Context context, String ip) {
        String[] o = ip.split("\\.");
        if (o.length != 4) return null;
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.write(new byte[]{0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
        for (String label : new String[]{o[3], o[2], o[1], o[0], "in-addr", "arpa"}) {
            q.write(label.length());
            q.write(label.getBytes(), 0, label.length());
        }
        q.write(new byte[]{0, 0, 12, 0, 1}, 0, 5);
        byte[] r = udp(ip, 5353, q.toByteArray());
        if (r == null || r.length < 12 || (r[7] & 0xff) == 0) return null;
        int pos = skipName(r, 12) + 4;
        pos = skipName(r, pos) + 10;
        return pos < r.length ? normalizeName(readName(r, pos, 0)) : null;
    }

    /** NetBIOS node status (UDP 137): the first unique name in the table. */
    public static String netbiosName(Context context, String ip) {
        byte[] q = new byte[50];
        q[0] = 0x12; q[1] = 0x34; q[5] = 1; q[12] = 32; q[13] = 'C'; q[14] = 'K';
        for (int i = 15; i < 45; i++) q[i] = 'A';
        q[47] = 0x21; q[49] = 1;
        byte[] r = udp(ip, 137, q);
        if (r == null || r.length < 57 + 18) return null;
        String name = new String(r, 57, 15).trim();
        return name.isEmpty() ? null : name;
    }

    /** SNMPv1 GET of sysName.0 with the "public" community. */
    public static String snmpSysName(Context context, String ip) {
        byte[] oid = {0x2b, 6, 1, 2, 1, 1, 5, 0};
        byte[] varbind = concat(new byte[]{0x30, (byte) (oid.length + 4), 6, (byte) oid.length}, oid, new byte[]{5, 0});
        byte[] list = concat(new byte[]{0x30, (byte) varbind.length}, varbind);
        byte[] pdu = concat(new byte[]{(byte) 0xa0, (byte) (list.length + 9), 2, 1, 1, 2, 1, 0, 2, 1, 0}, list);
        byte[] head = concat(new byte[]{2, 1, 0, 4, 6}, "public".getBytes());
        byte[] msg = concat(new byte[]{0x30, (byte) (head.length + pdu.length)}, head, pdu);
        byte[] r = udp(ip, 161, msg);
        if (r == null) return null;
        // The value is the last field: an OCTET STRING at the end of the reply.
        for (int i = r.length - 2; i > 0; i--) {
            if (r[i] == 4 && (r[i + 1] & 0xff) == r.length - i - 2) {
                String s = new String(r, i + 2, r.length - i - 2).trim();
                return s.isEmpty() ? null : s;
            }
        }
        return null;
    }

    /** The common name of the device's HTTPS certificate, when it is a name and not an address. */
    public static String tlsCertName(Context context, String ip) {
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            try (SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket()) {
                s.connect(new java.net.InetSocketAddress(ip, 443), TIMEOUT_MS);
                s.setSoTimeout(TIMEOUT_MS);
                s.startHandshake();
                X509Certificate cert = (X509Certificate) s.getSession().getPeerCertificates()[0];
                String cn = find(cert.getSubjectX500Principal().getName(), "CN=([^,]+)");
                return cn == null || isGenericName(cn) ? null : cn;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String httpGet(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                int n, total = 0;
                while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) total += n;
                return new String(buf, 0, total, "UTF-8");
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] udp(String ip, int port, byte[] query) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(TIMEOUT_MS);
            s.send(new DatagramPacket(query, query.length, InetAddress.getByName(ip), port));
            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            s.receive(p);
            return java.util.Arrays.copyOf(p.getData(), p.getLength());
        } catch (Exception e) {
            return null;
        }
    }

    private static String find(String text, String regex) {
        if (text == null) return null;
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
        if (!m.find()) return null;
        String s = normalizeName(m.group(1));
        return s.isEmpty() || isGenericName(s) ? null : s;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static int skipName(byte[] r, int pos) {
        while (pos < r.length && r[pos] != 0) {
            if ((r[pos] & 0xc0) == 0xc0) return pos + 2;
            pos += (r[pos] & 0xff) + 1;
        }
        return pos + 1;
    }

    private static String readName(byte[] r, int pos, int depth) {
        StringBuilder sb = new StringBuilder();
        while (pos < r.length && r[pos] != 0 && depth < 10) {
            if ((r[pos] & 0xc0) == 0xc0) {
                if (sb.length() > 0) sb.append('.');
                return sb + readName(r, ((r[pos] & 0x3f) << 8) | (r[pos + 1] & 0xff), depth + 1);
            }
            int len = r[pos] & 0xff;
            if (sb.length() > 0) sb.append('.');
            sb.append(new String(r, pos + 1, Math.min(len, r.length - pos - 1)));
            pos += len + 1;
        }
        return sb.toString();
    }
}
