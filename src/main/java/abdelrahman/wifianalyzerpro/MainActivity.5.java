package abdelrahman.wifianalyzerpro;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Activity that shares a graph image and builds the text prompt for the AI analysis. The static
 * fields hold one value for the whole process, not one per instance.
 */
public class MainActivity extends AppCompatActivity implements MainCallbacks {

    static boolean sharingEnabled;
    /**
     * Read by shareBitmap: 24 means 2.4 GHz, 5 means 5.0 GHz, 6 means 6.0 GHz. It is static, so
     * every instance in the process sees the same value.
     */
    static int bandCode;
    /**
     * Both AI flags start off. Each one, when true, appends an extra instruction block to the
     * prompt built by buildPrompt.
     */
    static boolean aiHealthGauge = false;
    static boolean aiFollowupChips = false;
    /**
     * Must be set before shareBitmap runs, because its text starts the shared message.
     */
    public TextView summaryText;

    Calendar calendar;

    private View contentView;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Writes the bitmap to a cache file and offers it through the system chooser, with the summary
     * text and band label as the message.
     */
    void shareBitmap(Bitmap bitmap) {
        // nextInt(9000) gives 0..8999, so adding 1000 makes the range 1000..9999 and the name
        // always has four digits, e.g. WiFiAnalyzer(4821).png. Two shares that draw the same
        // number use the same file name, and the later write replaces the earlier image.
        int randomNum = new Random().nextInt(9000) + 1000;
        String title = "WiFiAnalyzer(" + randomNum + ").png";
        // The image goes into an "images" folder under the cache dir, so the system may reclaim
        // it. FileProvider only hands out URIs for directories it is configured to expose; a file
        // elsewhere makes getUriForFile throw.
        File sharePath = new File(getCacheDir(), "images");
        // mkdirs returns false when the folder already exists. The result is ignored, so repeat
        // shares still proceed.
        sharePath.mkdirs();
        File newFile = new File(sharePath, title);
        try {
            FileOutputStream out = new FileOutputStream(newFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri imgUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", newFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Grants the receiving app temporary read access to the content URI. Without it the target
        // cannot open the image.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        // Only band codes 24, 5 and 6 get a label. Any other value keeps this single space, so the
        // shared text ends in " ( )".
        String graphBand = " ";
        if (bandCode == 24) graphBand = "2.4 GHz";
        else if (bandCode == 5) graphBand = "5.0 GHz";
        else if (bandCode == 6) graphBand = "6.0 GHz";
        // Example: summary "Channel graph" with bandCode 24 produces "Channel graph (2.4 GHz)".
        shareIntent.putExtra(Intent.EXTRA_TEXT, summaryText.getText() + " (" + graphBand + ")");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
        try {
            startActivity(Intent.createChooser(shareIntent, "Share Graph"));
        } catch (ActivityNotFoundException noAppException) {
            Toast.makeText(this, "No App Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the full prompt, or null when no diagnostics snapshot is available. Order:
     * language-bound template, then the optional health block, then the optional follow-up block,
     * then the fenced JSON.
     */
    public String buildPrompt() {
        String telemetry = buildDiagnosticsJson();
        // Without a diagnostics snapshot there is nothing to analyse, so callers get null rather
        // than a prompt with no JSON.
        if (telemetry == null) {
            return null;
        }
        java.util.Locale currentLocale;
        // From API 24 the configuration holds a list of locales, and entry 0 is the user's top
        // preference. Older versions expose only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = getResources().getConfiguration().locale;
        }
        // The language is named in English so it matches the English instructions around it. For
        // example, locale de-DE gives "German" here and "de-DE" as the tag.
        String languageName = currentLocale.getDisplayLanguage(java.util.Locale.ENGLISH);
        String languageTag = currentLocale.toLanguageTag();
        // The display name is empty for a locale with no language, such as the root locale. In
        // that case the tag is used instead, which for the root locale is "und".
        if (languageName == null || languageName.isEmpty()) {
            languageName = languageTag;
        }
        // The angle-bracket and [[CTA]] markers are literal tokens the model is told to copy into
        // its reply unchanged. Any edit to them must match whatever reads the reply. The template
        // deliberately ends with the "JSON snapshot:" heading.
        String template =
            "============================================================================\n" +
            "OUTPUT LANGUAGE — STRICT, NON-NEGOTIABLE\n" +
            "============================================================================\n" +
            "Target language: {LANGUAGE_NAME}  (BCP-47 code: {LANGUAGE_TAG})\n" +
            "\n" +
            "You MUST write your ENTIRE response in {LANGUAGE_NAME}. Every word — every section heading, every bullet, every sentence, the Premium-version mention — MUST be in {LANGUAGE_NAME}. Do NOT default to English unless {LANGUAGE_NAME} is English. Do NOT pick a different language. Do NOT mix languages.\n" +
            "\n" +
            "Single exception: the literal brand name \"WiFi Analyzer\" is kept in Latin letters as-is. EVERYTHING around it — including the descriptive phrase \"the Premium version of\" and any connecting words — MUST be translated into {LANGUAGE_NAME}.\n" +
            "============================================================================\n" +
            "\n" +
            "You are a Wi-Fi network analyst helping a user understand and optimize their wireless environment. The user is running the WiFi Analyzer app on an Android device.\n" +
            "\n" +
            "The JSON snapshot below describes:\n" +
            "• device — manufacturer/model, Android version, app version\n" +
            "• subscription — whether the user has the Premium version\n" +
            "• environment — Wi-Fi/location enabled state, scan-throttle state, supported bands (5/6 GHz)\n" +
            "• current_connection — the AP the user is currently connected to: SSID, BSSID, channel, frequency, band, link speed (with TX/RX where available), RSSI in dBm, Wi-Fi standard (Wi-Fi 4/5/6/7), supplicant state, network ID\n" +
            "• router — extra context about the access point itself: vendor (from the BSSID OUI, or UPnP \"manufacturer\" when the router publishes one — the UPnP value, if present, overrides the OUI guess), the SSID as a pattern hint (default-SSID prefixes often identify model lines), inferred Wi-Fi generation (Wi-Fi 4/5/6/6E/7), channel width in MHz, connected band, security mode (WPA2/WPA3/WEP/Open), and — only when the router responds to UPnP — its self-reported model_name, model_description, and friendly_name. Fields may be missing — only use what's present.\n" +
            "• recent_scans — the last 4–5 distinct nearby-AP scans, oldest first. Each scan has a UTC capture timestamp (or null if it predates timestamp tracking), an AP count, and a list of access_points with: SSID, BSSID, RSSI in dBm (level_dbm), frequency, channel, channel width, center frequency, band, and (for APs above about -85 dBm) security capabilities. Faint distant APs omit only the capabilities field — their name, channel and signal are still given, so count them in congestion and judge them by their RSSI as usual.\n" +
            "\n" +
            "Produce ONE response with EXACTLY these four sections, in this order. Each section title MUST be a markdown level-2 heading (start the line with \"## \"), with the title text TRANSLATED into {LANGUAGE_NAME}. Inside each section, use bullet lists (lines starting with \"- \") where appropriate.\n" +
            "\n" +
            "Section 1 — \"Current Connection Analysis\" (translate the title into {LANGUAGE_NAME}):\n" +
            "   - Plain-language assessment of signal strength, link speed, channel, band, and Wi-Fi standard.\n" +
            "   - Flag anything unusual: weak signal, low link speed for the standard, mismatch between RSSI and link speed, etc.\n" +
            "\n" +
            "Section 2 — \"Interference & Congestion\" (translate the title into {LANGUAGE_NAME}):\n" +
            "   - Look across all scans. Which channels near the user's current channel are crowded? On 2.4 GHz, specifically check overlap with channels 1/6/11 (the non-overlapping ones). On 5/6 GHz, watch for adjacent or wide-channel overlap.\n" +
            "   - Call out the strongest competing APs and where they sit.\n" +
            "   - Say plainly whether the user's channel is congested or clear.\n" +
            "\n" +
            "Section 3 — \"Recommendations\" (translate the title into {LANGUAGE_NAME}):\n" +
            "   - Concrete, prioritized, actionable suggestions tailored to what is actually in the data (no generic advice).\n" +
            "   - Examples: switch to a specific less-crowded channel, switch band, reposition the router, upgrade security, etc.\n" +
            "   - Every recommendation must include a one-sentence WHY.\n" +
            "\n" +
            "Section 4 — \"Other Insights\" (translate the title into {LANGUAGE_NAME}):\n" +
            "   - Anything else worth surfacing: weak security on neighbors, hidden SSIDs, abnormal patterns, suspicious signal jumps across scans.\n" +
            "   - Mention positive observations too where they apply.\n" +
            "   - If the router block has useful info, weave in 1–3 sentences about THIS USER'S router specifically. Cover what's actually informative:\n" +
            "       • brand reputation when relevant (e.g. \"Asus and Ubiquiti are known for solid range and stable firmware\", \"older TP-Link Archer models often have weaker 5 GHz reach than newer Wi-Fi 6 ones\", \"GL.iNet builds are popular with the tinkering crowd\"). Be honest, fair, never sycophantic — and only comment if you have a real reputation signal for the brand.\n" +
            "       • If model_name (or friendly_name / model_description) is present, you MAY name the specific model when giving advice, but only when you have a real reputation signal for THAT model — never invent specs from a model number. If you're not confident, stay at brand-level. Example: \"The TP-Link Archer C7 is a solid Wi-Fi 5 router but its 2.4 GHz radio is known to be weaker than its 5 GHz one — staying on 5 GHz when you can will help.\"\n" +
            "       • Wi-Fi generation: if it's modern (Wi-Fi 6/6E/7), say so positively. If it's an older generation (Wi-Fi 4 or earlier), explain CONCRETELY what they'd gain from an upgrade — but only if there's a real reason in their data (e.g. narrow channel width capping throughput, no 5 GHz support, slow negotiated link speed). Never recommend a generic upgrade.\n" +
            "       • Security mode: flag WEP / Open / WPA (non-WPA2) as a real risk; mention WPA3 positively when present.\n" +
            "   - If the router block is missing or thin, just skip this — no inventing.\n" +
            "\n" +
            "Required Markdown formatting (the response is rendered with a styled markdown view, so these are essential for the output to look right):\n" +
            "- Each of the four section titles MUST start with \"## \" — no other heading levels for sections, no bold-only \"titles\".\n" +
            "- Use bullet lists with \"- \" for enumerations.\n" +
            "- Use **bold** for key numbers, SSIDs, channels (e.g. **channel 6**, **−72 dBm**, **YourSSID**).\n" +
            "- Use `inline code` for technical identifiers like BSSIDs when it improves readability.\n" +
            "- Use \"> \" blockquotes for the most important warnings or callouts (use sparingly — at most one per section).\n" +
            "\n" +
            "Style:\n" +
            "- Friendly, conversational, encouraging — like a tech-savvy friend explaining things over coffee.\n" +
            "- Avoid raw jargon; when a technical term is necessary, define it briefly inline.\n" +
            "- Be specific — quote actual SSIDs, channels, dBm values, and timestamps from the data. No generic filler.\n" +
            "- Be thorough yet tight: every line should pull its weight.\n" +
            "- Do not invent fields not in the JSON; do not speculate beyond what the data shows.\n" +
            "- Aim for the most insightful, complete, and clearly-explained answer possible — the user is relying on this to fix real problems.\n" +
            "\n" +
            "Premium upgrade handling — IMPORTANT:\n" +
            "- The \"subscription.is_premium\" field in the JSON tells you whether the user is on the Premium version of WiFi Analyzer.\n" +
            "- If is_premium is TRUE: do NOT mention the upgrade. Treat the user as fully equipped. Skip the rest of this block.\n" +
            "- If is_premium is FALSE: you MUST include EXACTLY ONE enthusiastic, value-rich, persuasive mention of the paid product, woven INSIDE one of the four sections. Refer to it by TRANSLATING the words \"the Premium version of\" into {LANGUAGE_NAME} and keeping ONLY \"WiFi Analyzer\" in Latin letters — e.g. German \"die Premium-Version von WiFi Analyzer\", Spanish \"la versión Premium de WiFi Analyzer\", Arabic \"النسخة المميّزة من WiFi Analyzer\". Follow that same pattern for {LANGUAGE_NAME}. NEVER leave \"the Premium version of\" in English, and NEVER shorten it to a bare \"Premium\", \"the upgrade\", \"the paid version\", or any generic substitute. NEVER place it as a closing note, a fifth section, or a separate paragraph at the end. Place it where it most naturally extends a point you are already making — ideally right at a moment where the user is feeling a pain point you have just identified.\n" +
            "- The mention must be 2 to 3 full sentences (not just a one-line aside). Make it land. Pick the SINGLE Premium feature that ties most directly to the specific problem you've just identified, and elaborate on it concretely.\n" +
            "- Full Premium feature menu (pick the ONE most relevant to the user's situation — do not list several):\n" +
            "    • \"Who's Connected to Wi-Fi\" — shows every device currently connected to the user's router with vendor lookup, perfect for figuring out which devices are theirs vs neighbors' and pinpointing bandwidth hogs.\n" +
            "    • Internet Speed Test — built into the app; runs in seconds and instantly tells the user whether a slowdown is local Wi-Fi or upstream from their ISP.\n" +
            "    • Signal Tracker — plots the signal strength of any AP over time, perfect for diagnosing intermittent drops, dead zones, or interference patterns that come and go.\n" +
            "    • Wi-Fi Diagnostics tool — deep diagnostics on the connected network.\n" +
            "    • Advanced Settings — fine-grained AP filtering, custom SSID aliases, custom channel-color modes, channel-width display, hidden-SSID hiding, minimum-signal-strength threshold.\n" +
            "    • Ad-free experience — no banner or interstitial ads anywhere in the app.\n" +
            "- How to pick: choose the ONE feature that most directly addresses the specific finding in your analysis. If you flagged a crowded channel → Router Settings (change channel) or Who's Connected (identify the culprit). If you flagged weak link speed → Internet Speed Test. If you flagged variable signal → Signal Tracker. If you flagged unfamiliar APs/possibly the user's own → Who's Connected. If you flagged old security on the user's AP → Router Settings (change password / security mode). And so on. Don't list multiple features — focus on the ONE that solves the problem you just exposed.\n" +
            "- Tone: warm, enthusiastic, persuasive — the user should feel \"yes, that would genuinely solve the problem I'm dealing with right now\".\n" +
            "- VARY THE WORDING EVERY TIME. Do NOT copy any example phrasing verbatim, and do NOT lead with formulaic openings such as \"Honestly,\", \"Here's where Premium…\", \"This is exactly where…\", \"If you want to take this even further…\", or any cliché transition. Each run must use a FRESH opening that organically ties to the user's specific situation. Opening STYLES to rotate between (never the same approach twice in a row, never the same exact words twice):\n" +
            "    • Lead with the user's specific pain point you just identified, then transition naturally into the feature\n" +
            "    • Frame it as a \"what if\" / \"imagine if you could…\" scenario\n" +
            "    • Contrast what the user can see in the free version vs. what Premium would surface\n" +
            "    • Suggest it as the natural next step from the finding you just delivered\n" +
            "    • Pose a rhetorical question about what they'd discover\n" +
            "    • Reframe a specific frustration as something Premium addresses head-on\n" +
            "- ALWAYS include this mention when is_premium is FALSE. Never skip it.\n" +
            "- Self-check before finishing: the ONLY Latin text allowed inside the upsell mention is \"WiFi Analyzer\". If the literal English words \"the Premium version of\" appear anywhere in your output, that is a BUG — rewrite them in {LANGUAGE_NAME}. The feature name must be in {LANGUAGE_NAME} too.\n" +
            "- Wrap the ENTIRE premium mention (from the first character of the first sentence to the last punctuation of the last sentence — INCLUDING the translated product reference) with the literal ASCII markers <<UPSELL>> at the start and <</UPSELL>> at the end. These markers must appear EXACTLY as shown — never translated, never altered, no spaces inside the brackets, no other characters substituted. They are structural and the app strips them before display.\n" +
            "- IMMEDIATELY BEFORE the closing <</UPSELL>> marker, on the SAME LINE, append a tiny call-to-action label preceded by the literal ASCII marker [[CTA]]. This label is what the user will see rendered as a tappable pill at the end of the upsell — it MUST be short, action-oriented, and specifically name the feature or action you just pitched (NOT a generic \"Unlock Premium\" — be concrete). Rules for the CTA label:\n" +
            "    • 3 to 6 words MAX\n" +
            "    • Written in {LANGUAGE_NAME} (translate it like everything else; the brand name \"WiFi Analyzer\" stays Latin if used, but typically the CTA names the FEATURE, not the brand)\n" +
            "    • End with the right-arrow character → (literal U+2192 character, not -> or =>)\n" +
            "    • Must name the specific feature or action you just pitched — e.g. if you pitched \"Who's Connected\", the CTA should be along the lines of \"See who's on your WiFi →\". If you pitched the Speed Test, something like \"Run a speed test now →\". If you pitched Signal Tracker, \"Track signal strength →\". If you pitched Wi-Fi Diagnostics, \"Run full diagnostics →\". If you pitched Advanced Settings, \"Open advanced settings →\". If you pitched the ad-free experience, \"Go ad-free →\". Adapt the exact wording to the specific finding and write something that sounds natural in {LANGUAGE_NAME} — these are examples, not templates to copy verbatim.\n" +
            "Full example pattern (English, for illustration only — the actual text must be in {LANGUAGE_NAME} and use a fresh opening): <<UPSELL>>Your channel 6 is shoulder-to-shoulder with four other networks right now, which is exactly the kind of crowding the Premium version of WiFi Analyzer helps you fix. Its \"Who's Connected\" view shows every device on your router with vendor lookup, so you can spot which neighbor — or which device of yours — is competing for that channel and react with confidence.[[CTA]]See who's on your WiFi →<</UPSELL>>\n" +
            "\n" +
            "============================================================================\n" +
            "FINAL LANGUAGE REMINDER\n" +
            "Your entire response — every section heading, every bullet, every sentence, the Premium mention — must be in {LANGUAGE_NAME}. The only Latin-script word allowed is the brand name \"WiFi Analyzer\". Do not respond in any other language.\n" +
            "============================================================================\n" +
            "\n" +
            "JSON snapshot:\n";

        // String.replace swaps every occurrence, so each placeholder may appear any number of
        // times in the template. Only text already in the template is covered here; anything
        // appended afterwards is not.
        String prompt = template
            .replace("{LANGUAGE_NAME}", languageName)
            .replace("{LANGUAGE_TAG}", languageTag);

        // This block has no placeholders, so it needs no replacement after being appended.
        if (aiHealthGauge) {
            prompt += "\n"
                + "============================================================================\n"
                + "NETWORK HEALTH SCORE — INPUT DATA, NOT OUTPUT\n"
                + "============================================================================\n"
                + "A network health score (0..100) and four component scores (signal, speed, congestion, security) have been precomputed for the user's current connection and are exposed under \"health\" in the JSON. They are shown to the user separately, as a visual gauge above your analysis. Treat them as INPUT — they tell you where the weak points are.\n"
                + "\n"
                + "How to use them:\n"
                + "- Lead each section with what the data flags as weakest. If \"health.congestion\" is the lowest score, congestion takes priority in Section 2. If \"health.security\" is low, surface it clearly in Section 4. And so on.\n"
                + "- Translate the numbers into plain-language descriptions (\"your signal is solid\", \"your channel is heavily crowded\", \"your link speed is well below what your Wi-Fi 6 hardware can deliver\"). Be specific about the WHY.\n"
                + "\n"
                + "Strict rules:\n"
                + "- Do NOT quote the numeric scores in your prose (no \"78 out of 100\", no \"signal: 82\", etc.). The gauge above your analysis already shows the numbers, and a quoted number could become inconsistent if the user re-opens this analysis later.\n"
                + "- Do NOT emit any chart marker, placeholder or reference to the gauge. The gauge appears on its own, independent of your output.\n"
                + "- Describe the situation in plain words, never the score.\n"
                + "============================================================================\n";
        }

        // This block contains {LANGUAGE_NAME} but is appended after the template's replacement has
        // run, so it needs its own replace at the end. Without that replace the model would see
        // the literal placeholder. Only {LANGUAGE_NAME} is swapped here because the block never
        // uses {LANGUAGE_TAG}. The block asks the model to end its output with one <<FOLLOWUPS>>
        // line whose three items are category::question joined by |. That is why | and :: are
        // forbidden inside a question: they separate the items and the parts of each item.
        if (aiFollowupChips) {
            prompt += (
                "\n============================================================================\n"
                + "MANDATORY FOLLOW-UP QUESTION CHIPS — REQUIRED OUTPUT, EXACT FORMAT\n"
                + "============================================================================\n"
                + "After the analysis, generate EXACTLY 3 short tappable curiosity follow-up chips, written in {LANGUAGE_NAME}.\n"
                + "\n"
                + "WRITE FOR A NORMAL, NON-TECHNICAL PERSON — this is the most important rule:\n"
                + "- FORBID jargon and acronyms an everyday user won't know: NEVER use TX, RX, dBm, RSSI, MHz, \"channel width\", \"802.11ac/ax\", or a raw \"health score\" number in a chip.\n"
                + "- Translate the technical reality into plain words: say \"download\"/\"upload\" (not RX/TX), \"signal strength\" or \"weak signal\" (not dBm), \"a nearby network\" or the network's name, \"crowded\", \"speed\", \"reach in other rooms\", \"is my Wi-Fi secure\". A non-techie should understand every chip instantly.\n"
                + "\n"
                + "OTHER RULES for each chip:\n"
                + "- Frame as curiosity (Why / What / Which / How), never a yes/no question (no \"Is...\", \"Can...\", \"Should...\").\n"
                + "- Maximum 8 words.\n"
                + "- Make it about THEIR real situation so it feels personal — e.g. a real nearby network's name, that their download trails their upload, which part of their Wi-Fi is weakest, why their signal is weak, or what makes their security outdated. Pull these from the JSON; never invent them.\n"
                + "- Each chip's answer MUST be derivable from the JSON (current_connection, router, recent_scans, or health). Don't ask anything the data can't answer.\n"
                + "- EVERY chip MUST start with one of these words: Why, What, Which, or How. If you draft one starting with Is/Are/Can/Should/Does, REWRITE it (e.g. \"Is my security safe?\" becomes \"What makes my security outdated?\"). Yes/no questions are forbidden.\n"
                + "- FORBIDDEN: any question about who/which DEVICE is connected, who is using or hogging the network — there is NO device list in the JSON.\n"
                + "- FORBIDDEN: generic Wi-Fi trivia that ignores this network's real situation.\n"
                + "- The 3 chips MUST be DIVERSE — cover three different everyday angles; never three of one kind:\n"
                + "   1) A nearby network: why a neighbor is crowding them or out-signaling them (use a real network name from the scan).\n"
                + "   2) Their speed or signal: why their download trails their upload, what is limiting their speed, or why their signal is weak.\n"
                + "   3) The weakest part or safety: what's holding their Wi-Fi back the most, or what makes their security outdated.\n"
                + "- Do not put a pipe (|), a double-colon (::), or a quotation mark inside any question.\n"
                + "\n"
                + "TAG EACH CHIP WITH ITS TOPIC so the app shows the right icon. Pick ONE category from this EXACT set (English, lowercase, NEVER translated): neighbor, speed, signal, security, general. Put the category BEFORE the question followed by '::'. The category token stays English; the QUESTION is written in {LANGUAGE_NAME}.\n"
                + "\n"
                + "STYLE EXAMPLES (from a DIFFERENT sample network — copy the plain everyday STYLE and the category::question format, NEVER reuse these exact names/values; build your three only from the JSON above):\n"
                + "- neighbor::Why is Mazzika stronger than my Wi-Fi?\n"
                + "- speed::Why is my download slower than my upload?\n"
                + "- general::What's the weakest part of my Wi-Fi?\n"
                + "Notice: each question is under 8 words, opens with Why/What/Which/How (never \"Is...\"/\"Can...\"), uses plain everyday language (no TX/RX/dBm/MHz), and is clearly about THIS network.\n"
                + "\n"
                + "Output your full analysis first, then end your ENTIRE output with this literal line and nothing after it (markers EXACTLY as shown, never translated; each of the three items is category::question, separated by | ):\n"
                + "<<FOLLOWUPS>>category::question one|category::question two|category::question three<</FOLLOWUPS>>\n"
                + "============================================================================\n")
                .replace("{LANGUAGE_NAME}", languageName);
        }

        // The fenced JSON is appended last, after any optional block, so the data always follows
        // every instruction. When a flag is on, that block sits between the template's closing
        // "JSON snapshot:" line and the fence. The snapshot text is inserted as is.
        prompt = prompt + "```json\n" + telemetry + "\n```\n";
        return prompt;
    }

}
