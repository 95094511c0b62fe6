/*
 * Finds UPnP devices by multicasting SSDP M-SEARCH requests and collecting replies for
 * timeoutMillis. searchDevices takes the LOCATION header of each reply, drops replies whose IP was
 * already seen, and loads each new device's description XML to set its title. discover runs the
 * whole search on a new thread and emits the devices only after the search ends. deepScan widens
 * the search to several targets and replaces generic gateway names with manufacturer and model.
 */
package discovery;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import com.sollevia.ipscannerlib.DeviceScanner;
import com.sollevia.ipscannerlib.model.Device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SsdpDiscoveryService extends DiscoveryService {

    /**
     * Fixed at construction. It chooses between a single ssdp:all request and the wider search,
     * and it enables the gateway title rewrite.
     */
    private final boolean deepScan;

    public SsdpDiscoveryService(boolean deepScan) {
        this.deepScan = deepScan;
    }

    /**
     * Holds the LOCATION URL of one reply and the IPv4 address taken from it. Both start empty, so
     * a reply without LOCATION gives an empty IP.
     */
    private class SsdpResponse {

        private String location = "";

        private String ipAddress = "";

        public String getIp() {
            return ipAddress.trim();
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String str) {
            location = str;
            ipAddress = extractIp(str);
        }

        private String extractIp(String str) {
            Pattern pattern = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return "";
        }

    }

    /**
     * Reads the whole description from locationUrl, with timeoutMillis for connecting and for each
     * read, and takes the title from friendlyName. Any failure, such as a bad URL or a timeout,
     * leaves the device's title unchanged.
     */
    private void fetchDeviceTitle(Device device, String locationUrl) {
        try {
            URL url = new URL(locationUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.connect();
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            try {
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                rd.close();
            }

            String xml = sb.toString();
            String title = extractXmlTag(xml, "friendlyName").trim();

            if (deepScan) {
                // In deep scan, replace an empty or generic gateway friendlyName with
                // manufacturer and model details when available.
                boolean isGatewayTitle = title.isEmpty() || isGatewayDevice(title);
                // Example: friendlyName "InternetGatewayDevice" with manufacturer "Maker",
                // modelName "Hub 5" and modelNumber "H5" gives "Maker Hub 5 H5". With an empty
                // modelName the original title is kept.
                if (isGatewayTitle) {
                    String manufacturer = extractXmlTag(xml, "manufacturer").trim();
                    String modelName = extractXmlTag(xml, "modelName").trim();
                    String modelNumber = extractXmlTag(xml, "modelNumber").trim();

                    if (!modelName.isEmpty()) {
                        StringBuilder betterTitle = new StringBuilder();

                        // If modelName doesn't already contain manufacturer, prepend it.
                        if (!manufacturer.isEmpty() && !modelName.toLowerCase().contains(manufacturer.toLowerCase())) {
                            betterTitle.append(manufacturer).append(" ");
                        }

                        betterTitle.append(modelName);

                        // Unlike the manufacturer check, this check is case-sensitive, so
                        // modelName "Hub h5" with number "H5" still gets " H5" appended.
                        if (!modelNumber.isEmpty() && !modelName.contains(modelNumber)) {
                            betterTitle.append(" ").append(modelNumber);
                        }

                        title = betterTitle.toString().trim();
                    }
                }
            }

            if (title != null && !title.trim().isEmpty()) {
                device.setTitle(title.trim());
            }

        } catch (Exception e) {

        }
    }

    /**
     * Matches only the exact tag with no namespace prefix or attributes and returns the raw text
     * of its first occurrence. It returns "" when either tag is missing, so callers can trim
     * without a null check.
     */
    private String extractXmlTag(String xml, String tagName) {
        String openTag = "<" + tagName + ">";
        String closeTag = "</" + tagName + ">";

        int start = xml.indexOf(openTag);
        if (start < 0) return "";
        start += openTag.length();
        int end = xml.indexOf(closeTag, start);
        // Also catches end being -1 when no closing tag follows the opening one.
        if (end < start) return "";
        return xml.substring(start, end);
    }

    /**
     * Titles containing any of the three UPnP device-type words match. "router", "gateway" and
     * "broadband router" must match the whole title; case is ignored.
     */
    private boolean isGatewayDevice(String title) {
        String t = title.toLowerCase();
        return t.contains("internetgatewaydevice")
                || t.contains("wandevice")
                || t.contains("wfadevice")
                || t.equals("router")
                || t.equals("gateway")
                || t.equals("broadband router");
    }

    /**
     * Splits on newlines and then splits each line on ": ". Only LOCATION is kept, matched
     * regardless of case. A header with no space after the colon is skipped, and a value is cut at
     * any further ": ".
     */
    private SsdpResponse parseSsdpResponse(String ssdpResponse) {

        SsdpResponse parsed = new SsdpResponse();

        String[] headers = ssdpResponse.split("\n");

        for (String header : headers) {

            String[] h = header.split(": ");

            if ((h.length > 0) && (h.length > 1)) {
                String key = (h[0].toLowerCase());
                String value = h[1];
                switch (key) {
                    case "location":
                        parsed.setLocation(value);
                        break;
                }
            }
        }

        return parsed;
    }

    private ArrayList searchDevices() {

        ArrayList devices = new ArrayList();

        DatagramSocket datagramSocket = null;
        try {
            String SSDPMessage = "";
            int SSDPResponseDelay = timeoutMillis;
            String SSDPAddress = DeviceScanner.targetOr("239.255.255.250");
            int SSDPPort = 1900;

            datagramSocket = new DatagramSocket();

            int maxDelaySeconds = 3;
            // Deep scan always asks for MX 3. Otherwise MX is the delay less 100 ms in whole
            // seconds, so 2600 ms gives 2 and anything under 1100 ms gives 0.
            String mx = deepScan ? String.valueOf(maxDelaySeconds) : String.valueOf((SSDPResponseDelay - 100) / 1000);
            String baseRequest =
                    "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: " + mx + "\r\n";

            SSDPMessage = baseRequest + "ST: ssdp:all\r\n\r\n";
            DatagramPacket searchPacket = new DatagramPacket(SSDPMessage.getBytes(), SSDPMessage.getBytes().length, InetAddress.getByName(SSDPAddress), SSDPPort);

            // In deep scan the prebuilt searchPacket is not sent; ssdp:all is instead the first of
            // the five targets. A failed send or sleep moves on to the next target.
            if (deepScan) {
                // Search for several targets; duplicates are filtered by IP.
                String[] extraTargets = new String[]{
                        "ssdp:all",
                        "upnp:rootdevice",
                        "urn:schemas-upnp-org:device:MediaRenderer:1",
                        "urn:schemas-upnp-org:device:MediaServer:1",
                        "urn:dial-multiscreen-org:service:dial:1"
                };

                for (String st : extraTargets) {
                    String req = baseRequest + "ST: " + st + "\r\n\r\n";
                    DatagramPacket p = new DatagramPacket(req.getBytes(), req.getBytes().length, InetAddress.getByName(SSDPAddress), SSDPPort);
                    try {
                        // Each request is sent twice, 15 ms apart.
                        datagramSocket.send(p);
                        Thread.sleep(15);
                        datagramSocket.send(p);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                datagramSocket.send(searchPacket);
            }

            String previousReply = "";

            long startTime = System.currentTimeMillis();

            // The receive timeout is reset to the full delay on each pass. If no reply arrives in
            // that time, receive throws, the catch below ends the search, and the devices found so
            // far are still returned.
            while (System.currentTimeMillis() - startTime < SSDPResponseDelay) {

                byte[] buffer = new byte[1024];

                datagramSocket.setSoTimeout(SSDPResponseDelay);

                DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);

                datagramSocket.receive(receivePacket);

                String reply = new String(receivePacket.getData(), 0, receivePacket.getLength());
                // Only a reply identical to the one just before is dropped here; other repeats are
                // caught by the IP check.
                if (!reply.equals(previousReply)) {

                    previousReply = reply;
                    SsdpResponse parsed = parseSsdpResponse(reply);

                    if (!isDuplicateDevice(parsed, devices)) {
                        Device d = new Device(parsed.getIp());
                        // The HTTP fetch runs inside the receive loop, so its time counts against
                        // the listening window.
                        fetchDeviceTitle(d, parsed.getLocation());
                        devices.add(d);
                    }

                }

            }
        } catch (Throwable throwable) {
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }

        return devices;
    }

    /**
     * A linear scan that compares each stored device's IP with the reply's trimmed IP.
     */
    private boolean isDuplicateDevice(SsdpResponse ssdpResponse, ArrayList deviceList) {
        for (int idx = 0; idx < deviceList.size(); idx ++) {

            if (((Device)deviceList.get(idx)).getIp().equals(ssdpResponse.getIp())) {
                return true;
            }

        }

        return false;
    }

    @Override
    public Observable discover(byte[] addressBytes) {

        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {

                // The search blocks, so it runs on its own thread. Devices reach emitter.onNext
                // only after the whole search returns, and completion follows them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList devices = searchDevices();
                        for (int i = 0; i < devices.size(); i++) {
                            Device dev = (Device) devices.get(i);
                            emitter.onNext(dev);
                        }
                        // searchDevices catches every Throwable itself, so the search never
                        // reaches onError.
                        emitter.onComplete();

                    }
                }).start();

            }
        });

    }
}
