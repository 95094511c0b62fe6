package discovery;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import com.sollevia.ipscannerlib.DeviceScanner;
import com.sollevia.ipscannerlib.model.Device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnvifDiscoveryService extends DiscoveryService {

    /**
     * Returns null instead of throwing on malformed text, and getHost is also null when the URI
     * has no parsable host; either way the caller skips the reply.
     */
    private String getHostFromUri(String uri) {
        try {
            return new URI(uri).getHost();
        } catch (Exception e2) {
            return null;
        }
    }

    private String parseOnvifTitle(String response) {
        // Scopes may span lines and carry any namespace prefix.
        Pattern scopesPattern = Pattern.compile("<[^>]*Scopes>(.*?)</[^>]*Scopes>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = scopesPattern.matcher(response);
        if (!matcher.find()) {
            return null;
        }
        String group = matcher.group(1);
        if (!group.contains("onvif://")) {
            return null;
        }
        String name = extractOnvifParam(group, "name");
        String model = extractOnvifParam(group, "hardware");
        if (model == null) {
            model = extractOnvifParam(group, "model");
        }
        if (name != null && model != null) {
            String lowerName = name.toLowerCase();
            String lowerModel = model.toLowerCase();
            // The name is kept as is when it already contains the model.
            if (!lowerName.equals(lowerModel) && !lowerName.contains(lowerModel)) {
                if (lowerModel.contains(lowerName)) {
                    name = model;
                } else {
                    name = name + " " + model;
                }
            }
        } else if (name == null) {
            name = model;
        }
        if (name == null || name.trim().isEmpty()) {
            return "IP Camera";
        }
        return name.trim();
    }

    /**
     * Blocks for up to timeoutMillis, counted from after both probes are sent, and stops early
     * when a receive times out. Any other exception ends the probe silently, the socket is closed
     * in every case, and the emitter is never completed here.
     */
    final void probeOnvifDevices(final ObservableEmitter emitter) {
        DatagramSocket socket = null;
        try {
            byte[] probe = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"><s:Header><a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action><a:MessageID>urn:uuid:"
                    + UUID.randomUUID()
                    + "</a:MessageID></s:Header><s:Body><d:Probe/></s:Body></s:Envelope>").getBytes("UTF-8");
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMillis);
            InetAddress multicastAddress = InetAddress.getByName(DeviceScanner.targetOr("239.255.255.250"));
            socket.send(new DatagramPacket(probe, probe.length, multicastAddress, 3702));
            // Second probe restricted to ONVIF network video transmitters.
            byte[] typedProbe = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"><s:Header><a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action><a:MessageID>urn:uuid:"
                    + UUID.randomUUID()
                    + "</a:MessageID></s:Header><s:Body><d:Probe><d:Types xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body></s:Envelope>")
                    .getBytes("UTF-8");
            socket.send(new DatagramPacket(typedProbe, typedProbe.length, multicastAddress, 3702));
            long startTime = System.currentTimeMillis();
            Set<String> seenHosts = new HashSet<>();
            Pattern xAddrsPattern = Pattern.compile("<[^>]*XAddrs>(.*?)</[^>]*XAddrs>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            while (System.currentTimeMillis() - startTime < timeoutMillis) {
                // DatagramSocket discards bytes beyond the 8192-byte buffer, so elements near the
                // end of a larger reply are lost.
                byte[] buffer = new byte[8192];
                DatagramPacket packet = new DatagramPacket(buffer, 8192);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e2) {
                    break;
                }
                String response = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                Matcher matcher = xAddrsPattern.matcher(response);
                if (!matcher.find()) {
                    continue;
                }
                String serviceUrl = matcher.group(1).trim().split("\\s+")[0];
                String host = getHostFromUri(serviceUrl);
                // The host is recorded before its title is known. If neither the scopes nor the
                // fetch give a title, later replies from that host are ignored, including the
                // answer to the second probe.
                if (host != null && seenHosts.add(host)) {
                    String title = parseOnvifTitle(response);
                    if (title == null) {
                        // This HTTP call runs inside the receive loop, so its connect and read
                        // time counts against the listening window.
                        title = fetchDeviceName(serviceUrl);
                    }
                    if (title != null && !title.trim().isEmpty()) {
                        Device device = new Device(host);
                        device.setTitle(title.trim());
                        if (!emitter.isDisposed()) {
                            emitter.onNext(device);
                        }
                    }
                }
            }
        } catch (Exception e2) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e3) {
                }
            }
        }
    }

    private String extractOnvifParam(String scopes, String paramName) {
        Pattern paramPattern = Pattern.compile("onvif://[^/]+/" + paramName + "/([^\\s<]+)");
        Matcher matcher = paramPattern.matcher(scopes);
        if (matcher.find()) {
            try {
                return URLDecoder.decode(matcher.group(1), "UTF-8").trim();
            } catch (Exception e2) {
                return matcher.group(1).trim();
            }
        }
        return null;
    }

    /**
     * Returns the trimmed text of the first element whose tag ends with tagName, under any
     * namespace prefix and ignoring case, or null when there is none.
     */
    private String extractXmlValue(String xml,
            String tagName)
    {
        // tagName goes into the regex unescaped, so it must hold no regex metacharacters. Callers
        // pass plain tag names.
        Pattern tagPattern = Pattern.compile("<[^>]*" + tagName + ">(.*?)</[^>]*" + tagName + ">", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = tagPattern.matcher(xml);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * Posts a WS-Transfer Get envelope addressed to serviceUrl and returns FriendlyName, else
     * ModelName, else null. Any failure returns null, including an HTTP error status that makes
     * getInputStream throw, and the connection is disconnected in every case.
     */
    private String fetchDeviceName(String serviceUrl)
    {
        HttpURLConnection connection = null;
        try {
            String getRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"><s:Header><a:To>" + serviceUrl + "</a:To><a:Action>http://schemas.xmlsoap.org/ws/2004/09/transfer/Get</a:Action><a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID><a:ReplyTo><a:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address></a:ReplyTo></s:Header><s:Body/></s:Envelope>";
            HttpURLConnection conn = (HttpURLConnection) new URL(serviceUrl).openConnection();
            connection = conn;
            conn.setConnectTimeout(1500);
            connection.setReadTimeout(1800);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(getRequest.getBytes("UTF-8"));
            out.close();
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                String line;
                int i = 0;
                // At most 300 lines are read, and reading stops once the text reaches 20000
                // characters. The length check comes before each append, so the last line may pass
                // that limit. Lines are joined without separators.
                while ((line = reader.readLine()) != null && i < 300 && sb.length() < 20000) {
                    sb.append(line);
                    i++;
                }
                String response = sb.toString();
                String name = extractXmlValue(response, "FriendlyName");
                if (name == null) {
                    return extractXmlValue(response, "ModelName");
                }
                return name;
            } finally {
                reader.close();
            }
        } catch (Exception e2) {
            return null;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e3) {
                }
            }
        }
    }

    /**
     * addressBytes is unused; each subscription creates its own OnvifProbeTask and so runs its own
     * probe.
     */
    @Override
    public Observable discover(byte[] addressBytes) {
        return Observable.create(new OnvifProbeTask(this));
    }
}
