/*
 * Turns free-text device titles into a fixed set of display names. detectDeviceType normalizes the
 * title, tries the rules held in the shared customPatterns list, then walks a fixed chain of
 * checks grouped as consoles, TV brands, streaming players and speakers, and one camera prefix.
 * loadCustomPatterns rebuilds that list and publishes it with a single assignment, so a detection
 * running at the same time sees either the old list or the new one, never a half-built one.
 * isKnownDevice is only a non-null test on the detection result.
 */
package abdelrahman.wifianalyzerpro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps a device title to a device name. Input is trimmed and lowercased first, custom patterns
 * are tried before the built-in rules, and the first match wins. Rule order therefore decides the
 * name. Null, blank or unmatched input gives null.
 */
public abstract class DeviceTypeDetector {

    /**
     * Pairs a compiled custom regex with the name returned when that regex is found in the
     * normalized title.
     */
    private static final class PatternRule {
        final Pattern pattern;
        final String deviceName;

        PatternRule(Pattern pattern, String deviceName) {
            this.pattern = pattern;
            this.deviceName = deviceName;
        }
    }

    /**
     * Starts empty, so only the built-in rules apply until a load. Each load assigns a new list
     * instead of editing this one, and volatile makes that assignment visible to threads calling
     * detectDeviceType.
     */
    private static volatile List<PatternRule> customPatterns = Collections.emptyList();

    public static String detectDeviceType(String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return null;
        // A fixed locale keeps lowercasing the same on every device; under a Turkish locale, for
        // example, "I" would not become "i".
        String s = trimmed.toLowerCase(Locale.US);

        for (PatternRule rule : customPatterns) {
            try {
                // find() succeeds on a match anywhere in the title, so a custom pattern matches a
                // substring unless it carries its own anchors.
                if (rule.pattern.matcher(s).find()) return rule.deviceName;
            } catch (Exception ignored) {
                // one bad pattern must never break detection
            }
        }

        // matches() must cover the whole string: "ps5" and "ps5-den" match, but "myps5" does not,
        // because text before "ps5" is not allowed.
        if (s.matches("ps5([-_ ].*)?") || s.contains("playstation 5") || s.contains("playstation-5")) return "PlayStation 5";
        if (s.matches("ps4([-_ ].*)?") || s.contains("playstation 4") || s.contains("playstation-4")) return "PlayStation 4";
        if (s.matches("ps3([-_ ].*)?") || s.contains("playstation 3")) return "PlayStation 3";
        if (s.contains("xbox")) return "Xbox";
        // "switch" alone or followed by a separator counts, so "switch lite" matches and
        // "switchboard" does not.
        if (s.contains("nintendo") || s.matches("switch([-_ ].*)?")) return "Nintendo Switch";

        if (s.contains("webos") || s.matches("lg-?webos.*") || s.startsWith("lgwebostv")) return "LG TV";
        if (s.contains("bravia")) return "Sony TV";
        if (s.contains("tizen")) return "Samsung TV";
        if (s.contains("vizio")) return "Vizio TV";
        if (s.contains("aquos")) return "Sharp TV";
        if (s.contains("hisense")) return "Hisense TV";

        if (s.contains("chromecast") || s.contains("googlecast") || s.matches(".*google[- ]?tv.*")) return "Chromecast";
        if (s.contains("appletv") || s.contains("apple-tv") || s.contains("apple tv")) return "Apple TV";
        // "amazon-" followed by a hex digit counts: "amazon-9c1d" matches and "amazon-kitchen"
        // does not, because 'k' is not in 0-9a-f.
        if (s.contains("firetv") || s.contains("fire tv") || s.contains("firestick") || s.matches("amazon-[0-9a-f].*")) return "Fire TV";
        // Word boundaries accept "nvidia shield" and "shield-tv" but reject "shielded", because no
        // boundary falls between "shield" and "e".
        if (s.matches(".*\\bshield\\b.*")) return "NVIDIA Shield";
        if (s.contains("roku")) return "Roku";
        if (s.contains("sonos")) return "Sonos";

        // Accepts "cs-", then one or two letters, then a digit, as in "cs-c6n"; "cs-home" fails
        // because a digit must follow the letters.
        if (s.matches("cs-[a-z]{1,2}[0-9].*")) return "Ezviz Camera";

        return null;
    }

    public static boolean isKnownDevice(String name) {
        return detectDeviceType(name) != null;
    }

    /**
     * Null or blank input clears every custom rule, and so does JSON that is not an array.
     * Otherwise bad entries are dropped one at a time and the rest are kept.
     */
    public static void loadCustomPatterns(String json) {
        if (json == null || json.trim().isEmpty()) {
            customPatterns = Collections.emptyList();
            return;
        }
        try {
            JSONArray arr = new JSONArray(json);
            List<PatternRule> rules = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                // Array elements that are not objects are skipped, as are objects missing either
                // field.
                if (obj == null) continue;
                String patternStr = obj.optString("pattern", "").trim();
                String name = obj.optString("name", "").trim();
                if (patternStr.isEmpty() || name.isEmpty()) continue;
                try {
                    rules.add(new PatternRule(
                            Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE),
                            name));
                } catch (Exception invalidPattern) {
                    // skip a malformed regex, keep the rest
                }
            }
            // Rules stay in array order, and detection tries them in that order.
            customPatterns = rules;
        } catch (Exception ignored) {
            customPatterns = Collections.emptyList();
        }
    }
}
