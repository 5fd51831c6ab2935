/*
 * Finds portal session states for pjn, mev and eje that are newer than the last delivered ones,
 * and publishes them before reading state through a caller's Port. publishBeforeRead calls
 * assertCurrent around every step, so a throwing assertCurrent stops the sequence between pending,
 * publish and read. acknowledge merges the newly pending entries into a copy of the delivered
 * record. That result, passed back as delivered, keeps those entries from being pending again.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class ScanSessionPublication {
    private ScanSessionPublication() {}

    interface Port<T> {
        /**
         * Default is a no-op, so ports without a currency check never abort.
         */
        default void assertCurrent() throws Exception {}
        JSONObject pending() throws Exception;
        void publish(JSONObject checked) throws Exception;
        T readState() throws Exception;
    }

    static <T> T publishBeforeRead(Port<T> port) throws Exception {
        port.assertCurrent();
        JSONObject checked = port.pending();
        port.assertCurrent();
        // An empty pending set skips publish but still reads state.
        if (checked.length() > 0) port.publish(checked);
        port.assertCurrent();
        T state = port.readState();
        port.assertCurrent();
        return state;
    }

    static JSONObject pending(JSONObject sessions, JSONObject delivered) throws Exception {
        JSONObject pending = new JSONObject();
        for (String source : new String[]{"pjn", "mev", "eje"}) {
            JSONObject session = sessions == null ? null : sessions.optJSONObject(source);
            if (session == null) continue;
            String state = session.optString("state", "");
            String checkedAt = session.optString("checked_at", "");
            // Only authenticated or closed sessions with a non-empty checked_at are considered.
            if ((!"authenticated".equals(state) && !"closed".equals(state))
                    || checkedAt.isEmpty()) continue;
            JSONObject previous = delivered == null ? null : delivered.optJSONObject(source);
            // checked_at is compared as a string, so a later stamp must sort later; an equal stamp
            // is not pending again.
            if (previous == null
                    || checkedAt.compareTo(previous.optString("checked_at", "")) > 0) {
                pending.put(source, new JSONObject()
                        .put("state", state)
                        .put("checked_at", checkedAt));
            }
        }
        return pending;
    }

    static JSONObject acknowledge(JSONObject delivered, JSONObject sessions) throws Exception {
        // Copied through toString so the caller's delivered object is not mutated.
        JSONObject ack = delivered == null ? new JSONObject() : new JSONObject(delivered.toString());
        JSONObject pending = pending(sessions, delivered);
        for (String source : new String[]{"pjn", "mev", "eje"}) {
            if (pending.has(source)) ack.put(source, pending.getJSONObject(source));
        }
        return ack;
    }
}
