package abdelrahman.wifianalyzerpro;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that classify a name/SSID string into a coarse "shape" bucket,
 * sample names by hash and join short name lists.
 */
public abstract class NameClassifier {

  /** Loose name pattern: letter prefix, optional separator, and at least one digit. */
  private static final Pattern namePattern =
      Pattern.compile("[A-Za-z]{1,8}[- ]?[A-Za-z0-9]{0,10}\\d[A-Za-z0-9-]{0,10}");

  /**
   * Classify a single device name into one of:
   * "ip", "named", "generic", "words", "serial", "hostname", "empty", "other".
   */
  public static String classify(String raw) {
    if (raw == null || raw.trim().isEmpty()) return "empty";
    String s = raw.trim();
    String lower = s.toLowerCase(java.util.Locale.US);
    if (lower.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) return "ip";
    if (DeviceTypeDetector.isKnownDevice(s)) return "named";
    if (DeviceClassifier.isKnownDeviceType(s) || DeviceNameResolver.isGenericName(s)) return "generic";
    // Multi-word labels are checked before the serial and hostname shapes.
    if (s.contains(" ")) return "words";
    // Needs a digit, no spaces and at least 4 characters, as in "ab12". "a1" is too short and
    // falls through to "hostname".
    if (s.matches("(?i)[a-z0-9]*\\d[a-z0-9-]*") && s.matches(".*\\d.*") && s.length() >= 4) return "serial";
    if (s.matches("(?i)[a-z][a-z0-9-]{1,30}")) return "hostname";
    return "other";
  }

  /** Join the first 8 non-empty names with a single comma. Empty entries dropped. */
  public static String joinFirstEight(List<String> names) {
    if (names == null || names.isEmpty()) return "";
    StringBuilder sb = new StringBuilder();
    int kept = 0;
    for (String n : names) {
      if (n == null) continue;
      String trimmed = n.trim();
      if (trimmed.isEmpty()) continue;
      if (kept > 0) sb.append(',');
      sb.append(trimmed);
      kept++;
      // Stops after 8 kept names; null and blank entries are not counted.
      if (kept >= 8) break;
    }
    return sb.toString();
  }

  /**
   * Decide whether to include a string in the bounded sample, given a sampling
   * ratio N (e.g. 100 → 1 in 100 retained). Uses {@link String#hashCode() hashCode}
   * so the decision depends on content, not call ordering.
   */
  public static boolean isInBucket(String raw, int ratio) {
    // A ratio of 0 or less excludes everything, and 1 includes everything.
    if (ratio <= 0) return false;
    if (ratio == 1) return true;
    int h = (raw == null ? 0 : raw.hashCode());
    return Math.floorMod(h, ratio) == 0;
  }

  /**
   * Extract a single likely-name token from the input, preferring tokens that
   * match {@link #namePattern}. Returns "" if none match.
   */
  public static String extractName(String input) {
    if (input == null || input.trim().isEmpty()) return "";
    try {
      Matcher m = namePattern.matcher(input);
      while (m.find()) {
        String cap = m.group().trim();
        // Skips matches shorter than 3 or longer than 24 characters, and all-digit ones; the first
        // remaining match is returned.
        if (cap.length() < 3 || cap.length() > 24 || cap.matches("\\d+")) continue;
        return cap;
      }
    } catch (Exception ignored) {}
    return "";
  }
}
