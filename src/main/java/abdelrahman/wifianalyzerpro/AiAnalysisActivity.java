package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import io.noties.markwon.Markwon;

/**
 * The AI analysis screen: asks the generative-model endpoint for an optimisation article about the
 * current network (the prompt MainActivity builds from the scan) and shows it as Markdown.
 */
public class AiAnalysisActivity extends AppCompatActivity {
    static String geminiModel = "gemini-2.0-flash";
    static String geminiApiKey = "";
    /** Base URL of the model endpoint; a setting, so runs and tests can point it at a local server. */
    static String endpoint = "https://generativelanguage.googleapis.com/v1beta/models/";

    private TextView text;
    private final java.util.concurrent.atomic.AtomicInteger spanCounter = new java.util.concurrent.atomic.AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        load();
    }

    /**
     * Asks the model when AiThrottle allows a call (daily cap and cooldown); otherwise shows the
     * last article it stored. A failed request leaves a message; tapping it tries again.
     */
    private void load() {
        text.setOnClickListener(null);
        boolean premium = MainActivity.billingHelper != null && MainActivity.billingHelper.isPremium();
        AiThrottle.ThrottleStatus state = AiThrottle.getState(this, premium);
        if (!state.isAvailable()) {
            String note = getString(state.state == AiThrottle.ThrottleState.DAILY_CAP ? R.string.ai_daily_cap_reached : R.string.ai_cooldown_active);
            render(state.cachedMarkdown == null ? note : "_" + note + "_\n\n" + state.cachedMarkdown);
            return;
        }
        text.setText(R.string.ai_article_loading);
        // The analysis prompt MainActivity builds from its recent scan snapshots.
        final String payload = MainActivity.instance != null ? MainActivity.instance.buildPrompt() : null;
        final String pkg = getPackageName(), sig = getAppSignature(this);
        final String lang = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH), bssid = NewNetworkDetector.getBssid(this);
        new Thread(() -> {
            String article = null, error = null;
            try {
                if (payload == null) throw new Exception(getString(R.string.ai_article_error));
                article = fetchArticle(payload, pkg, sig);
                AiThrottle.recordCall(this, article, lang, bssid);
            } catch (Exception e) {
                error = e.getMessage();
            }
            final String shown = article, failed = error;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (shown != null) {
                    render(shown);
                } else {
                    text.setText(failed + "\n\n" + getString(R.string.ai_article_retry));
                    text.setOnClickListener(v -> load());
                }
            });
        }).start();
    }

    private void render(String markdown) {
        // The prompt's upsell and follow-up markers are for the app, not the reader; headings get
        // the guide's numbered style.
        spanCounter.set(0);
        Markwon.builder(this).usePlugin(new MarkdownStyleConfig(spanCounter, getResources().getDisplayMetrics().density)).build()
                .setMarkdown(text, markdown.replaceAll("\\[\\[CTA\\]\\][^\\n]*|<</?UPSELL>>|<<FOLLOWUPS>>[^\\n]*", ""));
    }

    /**
     * Sends the prompt to the model's generateContent method and returns the text of the first
     * candidate. Blocking; throws with a message fit to show the user.
     */
    static String fetchArticle(String payload, String packageName, String appSignature) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint + geminiModel + ":generateContent?key=" + geminiApiKey).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Android-Package", packageName);
            c.setRequestProperty("X-Android-Cert", appSignature);
            JSONObject body = new JSONObject().put("contents", new JSONArray().put(new JSONObject()
                    .put("role", "user").put("parts", new JSONArray().put(new JSONObject().put("text", payload)))));
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                in.close();
            }
            if (code != 200) throw new Exception("The AI service is not available right now (" + code + "). Please try again later.");
            JSONObject res = new JSONObject(buf.toString("UTF-8"));
            String text = res.getJSONArray("candidates").getJSONObject(0).getJSONObject("content")
                    .getJSONArray("parts").getJSONObject(0).getString("text");
            if (text.trim().isEmpty()) throw new Exception("The AI service sent an empty answer. Please try again.");
            return text;
        } catch (java.io.IOException e) {
            throw new Exception("No connection to the AI service. Check your internet connection and try again.");
        } finally {
            c.disconnect();
        }
    }

    /** SHA-1 of the app's signing certificate, upper-case hex, as the endpoint's key restriction expects. */
    static String getAppSignature(Context context) {
        try {
            Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (sigs == null || sigs.length == 0) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(sigs[0].toByteArray())) sb.append(String.format(Locale.US, "%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
