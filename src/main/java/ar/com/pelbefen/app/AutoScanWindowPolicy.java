/*
 * Validates an auto-scan time window held as JSON and tests whether an instant falls inside it.
 * normalize is the single gate: it fills defaults, rejects any malformed field with an
 * IllegalArgumentException, and rebuilds a canonical object with sorted, unique days. allows and
 * same both pass their inputs through normalize first and return false on any rejection. Days run
 * from 1 = Monday to 7 = Sunday, and minutes count from local midnight in the stored zone.
 */
package ar.com.pelbefen.app;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutoScanWindowPolicy {
    static final String DEFAULT_ZONE = "America/Argentina/Buenos_Aires";
    /**
     * A snapshot of the zone IDs the runtime knows, taken once at class load. An ID that passes
     * the pattern below but is not in this set is still rejected.
     */
    private static final Set<String> ZONES = new HashSet<>(Arrays.asList(TimeZone.getAvailableIDs()));

    private AutoScanWindowPolicy() {}

    /**
     * Absent keys take defaults: disabled, the default zone, all seven days, and start and end of
     * 0. A key that is present with the wrong type throws instead. The result holds only these
     * five keys.
     */
    static JSONObject normalize(JSONObject source) throws Exception {
        JSONObject input = source == null ? new JSONObject() : source;
        Object enabled = input.has("enabled") ? input.opt("enabled") : Boolean.FALSE;
        if (!(enabled instanceof Boolean)) throw invalid();
        Object zoneValue = input.has("time_zone") ? input.opt("time_zone") : DEFAULT_ZONE;
        if (!(zoneValue instanceof String)) throw invalid();
        String zone = (String) zoneValue;
        if (zone.length() > 100 || !zone.matches("[A-Za-z_]+(?:/[A-Za-z0-9_+.\\-]+)*")
                || !ZONES.contains(zone)) {
            throw invalid();
        }
        JSONArray daysSource = input.has("days")
                ? input.optJSONArray("days")
                : new JSONArray("[1,2,3,4,5,6,7]");
        if (daysSource == null || daysSource.length() < 1 || daysSource.length() > 7) throw invalid();
        // Indexed 1..7 directly, with slot 0 unused. A repeated day throws, and rebuilding from
        // these flags sorts the days, so [5,1] becomes [1,5].
        boolean[] chosen = new boolean[8];
        for (int i = 0; i < daysSource.length(); i++) {
            int day = integer(daysSource.opt(i), 1, 7);
            if (chosen[day]) throw invalid();
            chosen[day] = true;
        }
        JSONArray days = new JSONArray();
        for (int day = 1; day <= 7; day++) {
            if (chosen[day]) days.put(day);
        }
        int start = integer(input.has("start_minute") ? input.opt("start_minute") : 0, 0, 1439);
        int end = integer(input.has("end_minute") ? input.opt("end_minute") : 0, 0, 1439);
        return new JSONObject()
                .put("enabled", enabled)
                .put("time_zone", zone)
                .put("days", days)
                .put("start_minute", start)
                .put("end_minute", end);
    }

    /**
     * Returns true for a disabled window and false for one that normalize rejects.
     */
    static boolean allows(JSONObject value, long epochMillis) {
        try {
            JSONObject window = normalize(value);
            if (!window.getBoolean("enabled")) return true;
            Calendar local = Calendar.getInstance(TimeZone.getTimeZone(window.getString("time_zone")), Locale.ROOT);
            local.setTimeInMillis(epochMillis);
            // Maps Calendar's Sunday=1..Saturday=7 onto Monday=1..Sunday=7: Monday (2) gives (7 %
            // 7) + 1 = 1, and Sunday (1) gives (6 % 7) + 1 = 7.
            int day = ((local.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
            int minute = local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE);
            int start = window.getInt("start_minute");
            int end = window.getInt("end_minute");
            JSONArray days = window.getJSONArray("days");
            // Only start < end is a same-day window. start == end, including the default 0 and 0,
            // falls through to the midnight branch, where it spans a full 24 hours from start on
            // each selected day.
            if (start < end) return selected(days, day) && minute >= start && minute < end;
            // The window crosses midnight: the part before the end belongs to the previous day.
            if (minute >= start && selected(days, day)) return true;
            // Example: 22:00 to 06:00 (1320, 360) with only Monday selected admits Tuesday 02:00
            // (minute 120) only through this previous-day check, because Tuesday itself is not
            // selected.
            int previous = day == 1 ? 7 : day - 1;
            return minute < end && selected(days, previous);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * If either window fails validation, the two are never equal. Days are compared after
     * normalize has sorted them, so [3,1] and [1,3] match.
     */
    static boolean same(JSONObject left, JSONObject right) {
        try {
            JSONObject a = normalize(left);
            JSONObject b = normalize(right);
            return a.getBoolean("enabled") == b.getBoolean("enabled")
                    && a.getString("time_zone").equals(b.getString("time_zone"))
                    && a.getInt("start_minute") == b.getInt("start_minute")
                    && a.getInt("end_minute") == b.getInt("end_minute")
                    && a.getJSONArray("days").toString().equals(b.getJSONArray("days").toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean selected(JSONArray days, int day) {
        for (int i = 0; i < days.length(); i++) {
            if (days.optInt(i, 0) == day) return true;
        }
        return false;
    }

    /**
     * Accepts any Number whose value is a finite whole number in range. For example, 5.0 gives 5,
     * while 5.5, NaN, or 1440 as a minute throws.
     */
    private static int integer(Object value, int minimum, int maximum) {
        if (!(value instanceof Number)) throw invalid();
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number)
                || number < minimum || number > maximum) {
            throw invalid();
        }
        return (int) number;
    }

    /**
     * Returns rather than throws, so call sites read "throw invalid()" and every rejection carries
     * the same message.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("auto_window_invalid");
    }
}
