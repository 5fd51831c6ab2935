/*
 * Pure text helpers for the movement panel: folio matching in a movement detail, a centering
 * offset, and a sortable date-time key. Folio matching first reduces both strings to an
 * accent-free, lowercased form with collapsed spaces, then tries a labeled folio pattern before a
 * bare one.
 */
package ar.com.pelbefen.app;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small pure text helpers for the movement panel. */
final class MovementPanelText {
    private MovementPanelText() {}

    static boolean detailContainsFolio(String detail, String requestedFolio) {
        String canonicalDetail = canonical(detail);
        String canonicalFolio = canonical(requestedFolio);
        if (canonicalDetail.isEmpty() || canonicalFolio.isEmpty()) return false;
        String escapedFolio = Pattern.quote(canonicalFolio);
        // Matches "fs", "fs." or "fojas" before the folio. "escrito fs. 12" matches folio "12",
        // but "fs. 123" does not, because the lookahead needs an end, a space or a closing
        // punctuation mark.
        Pattern labeled = Pattern.compile(
                "(?:^|[\\s\\[(])(?:fs\\s*\\.?|fojas)\\s*" + escapedFolio + "(?=$|[\\s\\]),;.])");
        if (labeled.matcher(canonicalDetail).find()) return true;
        // The fallback accepts the folio as a standalone token, for example "(12)" or "[12]".
        Pattern bareToken = Pattern.compile("(?:^|[\\s\\[(])" + escapedFolio + "(?=$|[\\s\\]),;.])");
        return bareToken.matcher(canonicalDetail).find();
    }

    static int centeredOffset(int containerPixels, int itemPixels) {
        // Negative sizes count as zero, and an oversized item gives 0. For example, 300 and 100
        // give 100.
        return Math.max(0, (Math.max(0, containerPixels) - Math.max(0, itemPixels)) / 2);
    }

    /** Emits a lexicographically ordered chronology key from common court date/time spellings. */
    static String chronologicalKey(String rawDate, String rawTime) {
        String date = rawDate == null ? "" : rawDate.trim();
        // The ISO form needs only a prefix, so trailing time text is allowed. The day/month/year
        // form must fill the whole string.
        Matcher iso = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(date);
        Matcher european = Pattern.compile("^(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{2}|\\d{4})$")
                .matcher(date);
        int year;
        int month;
        int day;
        if (iso.find()) {
            year = Integer.parseInt(iso.group(1));
            month = Integer.parseInt(iso.group(2));
            day = Integer.parseInt(iso.group(3));
        } else if (european.find()) {
            year = Integer.parseInt(european.group(3));
            // Two-digit years get 2000 added, so "5/3/24" becomes 2024-03-05.
            if (year < 100) year += 2000;
            month = Integer.parseInt(european.group(2));
            day = Integer.parseInt(european.group(1));
        } else {
            return "";
        }
        String time = "";
        // Uses the first h:mm found, zero-padded, so "9:05 hs" becomes "09:05". With no time, the
        // key ends in a space, as in "2024-03-05 ".
        Matcher clock = Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(rawTime == null ? "" : rawTime);
        if (clock.find()) {
            time = String.format(Locale.ROOT, "%02d:%02d",
                    Integer.parseInt(clock.group(1)), Integer.parseInt(clock.group(2)));
        }
        return String.format(Locale.ROOT, "%04d-%02d-%02d %s", year, month, day, time);
    }

    private static String canonical(String value) {
        if (value == null) return "";
        String decomposed = Normalizer.normalize(value.trim(), Normalizer.Form.NFD);
        // Accents are stripped and spaces around slashes removed, so "Fójas 12 / 3" becomes "fojas
        // 12/3".
        return decomposed.replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s*/\\s*", "/")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
