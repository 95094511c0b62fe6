// Stand-in for the generative-model endpoint that AiAnalysisActivity.fetchArticle calls, which can't
// be had here. A loopback HTTP server that answers "POST <base><model>:generateContent" in the
// endpoint's own format: one candidate whose text is a short Markdown guide built from the prompt.
package abdelrahman.wifianalyzerpro;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ModelEndpointStandIn implements Closeable {
    private final ServerSocket server;
    /** Answer with this HTTP status instead of an article (for failure paths); 200 = answer. */
    public volatile int status = 200;
    public volatile int requests;
    /** The prompt of the last request. */
    public volatile String lastPrompt;

    public ModelEndpointStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    handle(s);
                } catch (IOException ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The value for AiAnalysisActivity.endpoint. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/v1beta/models/";
    }

    private void handle(Socket s) throws IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] raw = new byte[length];
        in.readFully(raw);
        String body = new String(raw, "UTF-8");
        requests++;
        String json;
        try {
            String prompt = new JSONObject(body).getJSONArray("contents").getJSONObject(0)
                    .getJSONArray("parts").getJSONObject(0).getString("text");
            lastPrompt = prompt;
            // Follows the prompt's markers: the ad slot after the first tip, when asked for, and one upsell.
            String firstLine = "";
            for (String line : prompt.split("\n")) {
                if (line.matches(".*\\p{L}.*")) {
                    firstLine = line.trim();
                    break;
                }
            }
            String article = "## 1. Check your channel\nYour network report: " + firstLine
                    + (prompt.contains("[[AD]]") ? "\n\n[[AD]]" : "")
                    + "\n\n## 2. Update the router\nInstall the latest firmware. <<UPSELL>>Test it with the speed test of the Premium version of WiFi Analyzer. [[CTA]]Run a speed test →<</UPSELL>>\n";
            json = new JSONObject().put("candidates", new JSONArray().put(new JSONObject()
                    .put("content", new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", article))))
                    .put("finishReason", "STOP"))).toString();
        } catch (Exception e) {
            json = "{\"error\":{\"code\":400,\"message\":\"bad request\"}}";
        }
        int code = status;
        byte[] out = json.getBytes("UTF-8");
        OutputStream o = s.getOutputStream();
        o.write(("HTTP/1.1 " + code + " X\r\nContent-Type: application/json\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        o.write(out);
        o.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
