/*
 * Builds the file names used when movements are exported: a sanitized, length-capped PDF name per
 * movement and a timestamped name for a whole bundle. dateParts parses loose ISO or day-first date
 * text, and its result feeds the display label, the sort key and the presentation tag.
 * numberSorted orders copies of the movements and settles their entryIndex and entryTotal.
 * movement then reads those two fields to build its numbered prefix. uniqueMovement adds a copy
 * counter, checked against a set of names already handed out that the caller keeps.
 */
package ar.com.pelbefen.app;

import java.text.Collator;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentExportNames {
    /**
     * Upper bound, in UTF-16 chars, for a movement PDF name. movement shrinks only the description
     * to fit it, so a prefix plus suffix longer than this still yields a longer name.
     */
    static final int PDF_LIMIT = 88;

    /**
     * Year-first dates. The required non-digit or edge on each side stops a match inside a longer
     * number, so a five-digit run is never read as a year.
     */
    private static final Pattern ISO_DATE = Pattern.compile(
            "(?:^|\\D)(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:\\D|$)");
    /**
     * Day-first dates separated by slash, dot or hyphen; dateParts reads group 1 as the day, group
     * 2 as the month and group 3 as the year.
     */
    private static final Pattern LOCAL_DATE = Pattern.compile(
            "(?:^|\\D)(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{2,4})(?:\\D|$)");
    /**
     * Hour and minute after the start of the text, a T, whitespace or a comma, with optional
     * seconds. timeLabel prepends a space so that a value starting with the hour also matches.
     */
    private static final Pattern TIME = Pattern.compile(
            "(?:^|[T\\s,])(\\d{1,2})[:.](\\d{2})(?::(\\d{2}))?");
    /**
     * Case-insensitive presentation marker in free text, optionally bracketed. Group 1 is the date
     * in either form, and groups 2 and 3 are an optional hour and minute. The time may follow T, a
     * comma or "a las" and may end in hs or h.
     */
    private static final Pattern PRESENTED = Pattern.compile(
            "(?iu)\\[?\\s*(?:presentad[oa]|presentaci[oó]n)\\s*:?\\s*"
                    + "(\\d{4}-\\d{1,2}-\\d{1,2}|\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4})"
                    + "(?:\\s*(?:T|,|a\\s+las)?\\s*(\\d{1,2})[:.](\\d{2})(?::\\d{2})?(?:\\s*(?:hs|h)\\b)?)?\\s*\\]?");
    /**
     * Field names that firstField tries in order, first on the movement and then on its metadata
     * object.
     */
    private static final String[] DATE_FIELDS = {
            "presentationDate", "presentedDate", "submissionDate", "submittedDate", "fechaPresentacion"
    };
    private static final String[] TIME_FIELDS = {
            "presentationTime", "presentedTime", "submissionTime", "submittedTime", "horaPresentacion"
    };
    /**
     * Combined date-and-time fields; presentation prefers any parsable one over the separate date
     * and time fields.
     */
    private static final String[] STAMP_FIELDS = {
            "presentedAt", "presentationAt", "submittedAt", "fechaHoraPresentacion"
    };

    private DocumentExportNames() {}

    /**
     * Replaces characters disallowed in common file systems, and control characters, with spaces,
     * then collapses whitespace runs and trims. For example, "a/b:" followed by a tab and "c"
     * becomes "a b c". null gives an empty string.
     */
    static String sanitize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFC)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ")
                .replaceAll("[\\s\\p{Z}]+", " ")
                .trim();
    }

    /**
     * Copies whole code points while the UTF-16 length stays within limit and stops at the first
     * one that would overflow, so a surrogate pair is never split. For example, limit 3 on "ab"
     * plus an emoji gives "ab". Unpaired surrogates are dropped, and a negative limit acts as
     * zero.
     */
    static String slice(String value, int limit) {
        String normalized = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFC);
        StringBuilder output = new StringBuilder();
        int index = 0;
        while (index < normalized.length()) {
            int point = normalized.codePointAt(index);
            int width = Character.charCount(point);
            index += width;
            if (point >= 0xd800 && point <= 0xdfff) continue;
            if (output.length() + width > Math.max(0, limit)) break;
            output.appendCodePoint(point);
        }
        return output.toString();
    }

    /**
     * Returns year, month and day, or null. An ISO date anywhere in the text wins over a day-first
     * one. A two-digit year becomes 20yy, and years outside 1900 to 2200 are rejected. The strict
     * calendar rejects impossible days such as 31 in month 2, and its exception lands in the
     * catch.
     */
    private static int[] dateParts(String value) {
        Matcher iso = ISO_DATE.matcher(value == null ? "" : value);
        Matcher local = LOCAL_DATE.matcher(value == null ? "" : value);
        try {
            int year;
            int month;
            int day;
            if (iso.find()) {
                year = Integer.parseInt(iso.group(1));
                month = Integer.parseInt(iso.group(2));
                day = Integer.parseInt(iso.group(3));
            } else if (local.find()) {
                year = Integer.parseInt(local.group(3));
                if (local.group(3).length() == 2) year += 2000;
                month = Integer.parseInt(local.group(2));
                day = Integer.parseInt(local.group(1));
            } else {
                return null;
            }
            if (year < 1900 || year > 2200) return null;
            GregorianCalendar calendar = new GregorianCalendar(
                    TimeZone.getTimeZone("UTC"), Locale.ROOT);
            calendar.clear();
            calendar.setLenient(false);
            calendar.set(year, month - 1, day);
            // Called only to make the non-lenient calendar validate the fields; the returned value
            // is not needed.
            calendar.getTimeInMillis();
            return new int[] {year, month, day};
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Zero-padded day-month-year label built from dateParts; unparsable text gives the placeholder
     * instead.
     */
    static String dateLabel(String value) {
        int[] parts = dateParts(value);
        if (parts == null) return "sin-fecha";
        return String.format(Locale.ROOT, "%02d-%02d-%04d", parts[2], parts[1], parts[0]);
    }

    /**
     * Encodes a date as year*10000 + month*100 + day, so numeric order matches calendar order. A
     * missing or invalid date gives 0 and sorts before every dated movement.
     */
    static long dateOrder(JSONObject movement) {
        int[] parts = dateParts(text(movement, "date"));
        return parts == null ? 0L
                : ((long) parts[0] * 10_000L) + ((long) parts[1] * 100L) + parts[2];
    }

    /**
     * Returns the first non-empty trimmed value among names. Every name is checked on the movement
     * before any on its metadata object, so a top-level field wins even when it comes later in the
     * list.
     */
    private static String firstField(JSONObject movement, String[] names) {
        JSONObject[] objects = {movement, movement == null ? null : movement.optJSONObject("metadata")};
        for (JSONObject object : objects) {
            for (String name : names) {
                if (!text(object, name).isEmpty()) return text(object, name);
            }
        }
        return "";
    }

    /**
     * Formats the first time match as HH.MMhs, so "9:05" gives "09.05hs". No match, an hour over
     * 23, or a minute or second over 59 gives an empty string.
     */
    private static String timeLabel(String value) {
        Matcher matcher = TIME.matcher(" " + value);
        if (!matcher.find()) return "";
        int hour = Integer.parseInt(matcher.group(1));
        int minute = Integer.parseInt(matcher.group(2));
        if (hour > 23 || minute > 59
                || (matcher.group(3) != null && Integer.parseInt(matcher.group(3)) > 59)) {
            return "";
        }
        return String.format(Locale.ROOT, "%02d.%02dhs", hour, minute);
    }

    /**
     * Builds the "[Presentado ...]" tag, or an empty string when no date parses. Sources are tried
     * in order: a parsable stamp field, then the date field with its time field, then a marker in
     * the movement's own text fields. Metadata is not scanned at that last step.
     */
    static String presentation(JSONObject movement) {
        String stamp = firstField(movement, STAMP_FIELDS);
        String date = firstField(movement, DATE_FIELDS);
        String time = firstField(movement, TIME_FIELDS);
        if (dateParts(stamp) != null) {
            // Without a time field, the time comes from the stamp with its first day-first date
            // cut out, because otherwise "05.03" inside that date would read as a time. An ISO
            // stamp ending in T10:30:00 gives "10.30hs".
            if (time.isEmpty()) time = LOCAL_DATE.matcher(stamp).replaceFirst(" ");
            date = stamp;
        }
        if (dateParts(date) == null) {
            for (String field : new String[] {"description", "title", "text", "summary", "detail", "type"}) {
                Matcher matcher = PRESENTED.matcher(text(movement, field));
                if (matcher.find() && dateParts(matcher.group(1)) != null) {
                    date = matcher.group(1);
                    // Rebuilds the marker's hour and minute as h:mm so that timeLabel validates
                    // and formats them the same way as field values.
                    time = matcher.group(2) == null ? "" : matcher.group(2) + ":" + matcher.group(3);
                    break;
                }
            }
        }
        if (dateParts(date) == null) return "";
        String clock = timeLabel(time);
        return "[Presentado " + dateLabel(date)
                + (clock.isEmpty() ? "" : " " + clock) + "]";
    }

    /**
     * Removes the first presentation marker when its date parses, since movement appends that tag
     * separately. An empty result becomes the "Movimiento" placeholder.
     */
    private static String description(JSONObject movement) {
        String value = firstField(movement, new String[] {
                "description", "title", "type", "detail"
        });
        Matcher matcher = PRESENTED.matcher(value);
        if (matcher.find() && dateParts(matcher.group(1)) != null) value = matcher.replaceFirst(" ");
        value = sanitize(value);
        return value.isEmpty() ? "Movimiento" : value;
    }

    /**
     * Sort key taken from the first folio-like field: the largest digit run, so "fs. 12-15" gives
     * 15. Runs too long for a long are skipped. No digits gives Long.MAX_VALUE, which places such
     * movements after numbered ones of the same date.
     */
    private static long folio(JSONObject movement) {
        String value = firstField(movement, new String[] {
                "folio", "fojas", "fs", "folioFrom", "fojaDesde", "numero"
        });
        Matcher matcher = Pattern.compile("\\d+").matcher(value);
        long best = -1L;
        while (matcher.find()) {
            try {
                best = Math.max(best, Long.parseLong(matcher.group()));
            } catch (NumberFormatException ignored) {
                // keep searching for another representable sequence
            }
        }
        return best < 0 ? Long.MAX_VALUE : best;
    }

    /**
     * Returns sorted copies and drops non-object entries. Order is by date, then folio, then the
     * raw description under Spanish (Argentina) collation.
     */
    static JSONArray numberSorted(JSONArray source) throws Exception {
        List<JSONObject> movements = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject object = source.optJSONObject(index);
            // The string round trip builds a separate object, so the later puts leave the caller's
            // array untouched.
            if (object != null) movements.add(new JSONObject(object.toString()));
        }
        Collator collator = Collator.getInstance(new Locale("es", "AR"));
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        Collections.sort(movements, Comparator
                .comparingLong(DocumentExportNames::dateOrder)
                .thenComparingLong(DocumentExportNames::folio)
                .thenComparing(object -> object.optString("description", ""), collator));
        // Existing numbering is kept only when it is consistent. Every item must share the first
        // sorted item's entryTotal, that total must be at least the item count, and each
        // entryIndex must be distinct and within 0 to total-1. Three items of a ten-item list with
        // indexes 2, 5 and 7 keep them. Otherwise items are renumbered 0 to n-1 with total n.
        int total = movements.isEmpty() ? 0
                : integer(movements.get(0), "entryTotal", 0);
        boolean sourceNumbersAreValid = total >= movements.size();
        Set<Integer> indexes = new HashSet<>();
        for (JSONObject object : movements) {
            int entryIndex = integer(object, "entryIndex", -1);
            sourceNumbersAreValid &= integer(object, "entryTotal", 0) == total
                    && entryIndex >= 0
                    && entryIndex < total
                    && indexes.add(entryIndex);
        }
        JSONArray output = new JSONArray();
        for (int index = 0; index < movements.size(); index++) {
            JSONObject object = movements.get(index);
            // When numbering is valid, integer() has already accepted each entryIndex as a whole
            // int, so optInt returns that same value.
            object.put("entryIndex", sourceNumbersAreValid ? object.optInt("entryIndex") : index);
            object.put("entryTotal", sourceNumbersAreValid ? total : movements.size());
            output.put(object);
        }
        return output;
    }

    /**
     * Builds a per-movement PDF name from an optional zero-padded number, the brand, the movement
     * date and the description. Non-attachments also get the presentation tag, and " (n)" is added
     * when duplicate is above 1.
     */
    static String movement(JSONObject movement, boolean numbered, boolean attachment, int duplicate) {
        int position = integer(movement, "entryIndex", 0);
        // A negative index or Integer.MAX_VALUE falls back to 0, so the one-based increment below
        // cannot overflow.
        if (position < 0 || position == Integer.MAX_VALUE) position = 0;
        position += 1;
        int total = Math.max(position, integer(movement, "entryTotal", position));
        // At least three digits, and more when the total needs them: a total of 1500 pads position
        // 7 as "0007".
        int width = Math.max(3, String.valueOf(total).length());
        String prefix = (numbered
                ? String.format(Locale.ROOT, "%0" + width + "d - ", position) : "")
                + "PelbeFen - " + dateLabel(text(movement, "date")) + " - ";
        if (attachment) prefix += "DOCUMENTACION ADJUNTA (";
        String presentation = attachment ? "" : presentation(movement);
        String suffix = (attachment ? ")" : "")
                + (presentation.isEmpty() ? "" : " " + presentation)
                + (duplicate > 1 ? " (" + duplicate + ")" : "")
                + ".pdf";
        // The description gets whatever room the prefix and suffix leave. A numbered prefix "001 -
        // PelbeFen - dd-mm-yyyy - " is 30 chars, so with just ".pdf" as the suffix the body may
        // use 54.
        String body = slice(description(movement), Math.max(0, PDF_LIMIT - prefix.length() - suffix.length()));
        // Trailing dots, hyphens and spaces are cut after slicing, so the body never ends in one
        // of them right before the suffix.
        return prefix + body.trim().replaceAll("[.\\-\\s]+$", "") + suffix;
    }

    /**
     * Tries duplicate counters 1, 2, 3 and so on until the lower-cased name is new to used, which
     * add then records. Names differing only in case count as taken, and a repeated name gets "
     * (2)" before ".pdf".
     */
    static String uniqueMovement(JSONObject movement, boolean numbered, boolean attachment,
            Set<String> used) {
        for (int copy = 1; ; copy++) {
            String candidate = movement(movement, numbered, attachment, copy);
            if (used.add(candidate.toLowerCase(Locale.ROOT))) return candidate;
        }
    }

    /**
     * Names a whole export with a UTC timestamp. ZIP names cap the title at 42 chars, drop a
     * cut-off last word unless that would empty the title, and strip trailing dots and spaces. An
     * empty title becomes "expediente". PDF stamps keep milliseconds and use hyphens instead of
     * colons.
     */
    static String bundle(String title, boolean zip, Date now) {
        String safe = slice(sanitize(title), 90);
        if (safe.isEmpty()) safe = "expediente";
        if (zip && safe.length() > 42) {
            safe = slice(safe, 42);
            String trimmed = safe.replaceAll("\\s+\\S*$", "");
            if (!trimmed.isEmpty()) safe = trimmed;
        }
        if (zip) safe = safe.replaceAll("[.\\s]+$", "");
        if (safe.isEmpty()) safe = "expediente";
        SimpleDateFormat format = new SimpleDateFormat(
                zip ? "yyyyMMddHHmmss" : "yyyy-MM-dd'T'HH-mm-ss-SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "PelbeFen - " + safe + " - " + format.format(now) + (zip ? ".zip" : ".pdf");
    }

    /**
     * Trimmed string value; a null object or an absent field gives an empty string.
     */
    private static String text(JSONObject source, String name) {
        return source == null ? "" : source.optString(name, "").trim();
    }

    /**
     * Accepts only Number values that are finite, whole and within int range. For example, 3.0
     * gives 3, while 2.5, NaN or the string "3" give the fallback.
     */
    private static int integer(JSONObject source, String name, int fallback) {
        Object raw = source == null ? null : source.opt(name);
        if (!(raw instanceof Number)) return fallback;
        double number = ((Number) raw).doubleValue();
        if (!Double.isFinite(number) || number < Integer.MIN_VALUE
                || number > Integer.MAX_VALUE || number != Math.rint(number)) return fallback;
        return (int) number;
    }
}
