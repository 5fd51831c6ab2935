/*
 * Builds sanitized timing records for one manual preparation run. capture accepts an event only
 * when its notice id, owner binding, document id and request epoch match the values fixed at
 * construction, and the caller's fingerprint matches the stored one. Stage and edge strings pass
 * through fixed allow-lists, and each stage/edge pair is emitted at most once, up to MAX_EVENTS
 * records. The output carries only stage, edge, duration, the foreground flag and the notice id as
 * run id.
 */
package ar.com.pelbefen.app;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Time/order evidence only: emits stage names and durations, never portal content. */
final class ManualPreparationCheckpoint {
    /**
     * Cap on distinct emitted keys; once the set holds this many, capture returns null for every
     * further event.
     */
    static final int MAX_EVENTS = 64;
    private final String noticeId, owner, documentId, fingerprint;
    private final long epoch;
    /**
     * Holds the "stage/edge" keys already emitted; it blocks duplicates and its size gives the
     * next sequence number.
     */
    private final Set<String> emitted = new HashSet<>();

    ManualPreparationCheckpoint(String noticeId, String owner, long epoch, String documentId, String fingerprint) {
        this.noticeId = noticeId;
        this.owner = owner;
        this.epoch = epoch;
        this.documentId = documentId;
        this.fingerprint = fingerprint;
    }

    /**
     * Returns the value unchanged only when it is one of the listed stage names; non-strings, null
     * and unknown names map to "", which capture treats as a rejection.
     */
    static String stage(Object value) {
        if (!(value instanceof String)) return "";
        switch ((String) value) {
            case "intent": case "scope": case "settings-fetch": case "settings-project": case "settings": case "payload":
            case "startup-complete": case "notification-permission": case "cancel-reader": case "cloud-pull": case "ack":
            case "cloud-meta": case "novelty-quota": case "historical-quota": case "discard-result": case "native-start":
            case "native-ack": case "clear-errors": case "cloud-refresh":
            case "cloud-reconcile": return (String) value;
            default: return "";
        }
    }

    /**
     * Same filtering for the edge: only start, end or error survive, and anything else becomes "".
     */
    static String edge(Object value) {
        return value instanceof String && ("start".equals(value) || "end".equals(value) || "error".equals(value))
                ? (String) value : "";
    }

    /**
     * Synchronized because the emitted set is shared state; every rejection path returns null
     * rather than throwing.
     */
    synchronized JSONObject capture(JSONObject event, String expectedFingerprint, long startedAt, long endedAt,
                                    boolean foreground, boolean nativeAck) {
        // A negative duration, an empty or null stored fingerprint, or any identity or epoch
        // mismatch rejects the event before its stage is read.
        if (event == null || emitted.size() >= MAX_EVENTS || startedAt < 0L || endedAt < startedAt || fingerprint == null
                || fingerprint.isEmpty() || !fingerprint.equals(expectedFingerprint)
                || !noticeId.equals(event.opt("noticeId")) || !owner.equals(event.opt("ownerBinding"))
                || !documentId.equals(event.opt("documentId")) || epoch != ManualCooperationChoice.requestEpoch(event)) {
            return null;
        }
        String stage = stage(event.opt("stage")), edge = edge(event.opt("edge"));
        // The nativeAck flag must agree with the stage: native-ack needs the flag true and every
        // other stage needs it false; ack and native-ack are accepted only on the end edge.
        if (stage.isEmpty() || edge.isEmpty() || "native-ack".equals(stage) != nativeAck
                || (("native-ack".equals(stage) || "ack".equals(stage)) && !"end".equals(edge))) return null;
        // For example "scope/start", "scope/end" and "scope/error" are distinct keys, so an
        // ordinary stage can yield up to three records.
        String key = stage + "/" + edge;
        if (emitted.contains(key)) return null;
        try {
            // Sequence example: after two keys are emitted the next record gets 3; startedAt 1000
            // and endedAt 1450 give durationMs 450.
            JSONObject safe = new JSONObject().put("component", "scan").put("code", "manual_preparation_checkpoint")
                    .put("trigger", "manual").put("stage", stage).put("edge", edge)
                    .put("sequence", emitted.size() + 1).put("durationMs", endedAt - startedAt)
                    .put("foreground", foreground).put("runId", noticeId);
            // The key is recorded only after the object is fully built, so a failed put leaves the
            // set unchanged and the same pair can be captured again.
            emitted.add(key);
            return safe;
        } catch (Exception ignored) {
            return null;
        }
    }
}
