/*
 * Keeps up to three movement-list sessions for case panels in one process-wide map keyed by random
 * UUID, and every public method is synchronized on the class. Lookups and inserts first drop
 * sessions older than thirty minutes. Because the map is access-ordered, put then evicts the least
 * recently used sessions beyond three. Sessions can be bound to a case id, owner key and account
 * epoch, can hold an ephemeral copy of the visible case found again by those three values, and
 * store the document navigation history that returnToPreviousDocument rewinds.
 */
package ar.com.pelbefen.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** In-memory movement lists for case panels. */
final class MovementPanelSessionStore {
    private static final int MAX_SESSIONS = 3;
    private static final long MAX_AGE_MS = 30L * 60L * 1000L;
    /**
     * The true flag orders entries by access, so get() moves a session to the end and iteration
     * starts at the least recently used.
     */
    private static final LinkedHashMap<String, Session> SESSIONS =
            new LinkedHashMap<>(16, 0.75f, true);

    static final class Session {
        final String caseTitle;
        final String source;
        final String caseUrl;
        JSONArray movements;
        String activeIdentity;
        final long createdAt;
        String caseId = "";
        String ownerKey = "";
        long accountEpoch = -1L;
        JSONObject ephemeralCase;
        List<DocumentNavigationHistory.Entry> documentHistory = Collections.emptyList();

        Session(String caseTitle, String source, String caseUrl, JSONArray movements,
                String activeIdentity, long createdAt) {
            this.caseTitle = safe(caseTitle);
            // Source is trimmed and lowercased with the root locale, so "PJN " is stored as "pjn".
            this.source = safe(source).toLowerCase(Locale.ROOT);
            this.caseUrl = safe(caseUrl);
            // Stored without copying; put() passes a copy.
            this.movements = movements == null ? new JSONArray() : movements;
            this.activeIdentity = safe(activeIdentity);
            this.createdAt = createdAt;
        }
    }

    private MovementPanelSessionStore() {}

    static synchronized String put(String caseTitle, String source, String caseUrl,
                                   JSONArray movements, String activeIdentity) {
        pruneLocked();
        String id = UUID.randomUUID().toString();
        SESSIONS.put(id, new Session(caseTitle, source, caseUrl,
                cloneArray(movements), activeIdentity, System.currentTimeMillis()));
        // Adding a fourth session removes the least recently accessed one. The new entry sits
        // last, so it survives.
        while (SESSIONS.size() > MAX_SESSIONS) {
            Iterator<Map.Entry<String, Session>> iterator = SESSIONS.entrySet().iterator();
            iterator.next();
            iterator.remove();
        }
        return id;
    }

    static synchronized String putBound(String caseId, String ownerKey, long accountEpoch,
            String caseTitle, String source, String caseUrl, JSONArray movements, String activeIdentity) {
        String id = put(caseTitle, source, caseUrl, movements, activeIdentity);
        // Read straight from the map with no pruning, so the session just inserted is present.
        Session session = SESSIONS.get(id);
        session.caseId = safe(caseId);
        session.ownerKey = safe(ownerKey);
        session.accountEpoch = accountEpoch;
        return id;
    }

    static synchronized void updateMovements(String sessionId, JSONArray movements) {
        Session session = get(sessionId);
        if (session != null) session.movements = cloneArray(movements);
    }

    static synchronized String putEphemeral(String ownerKey, long epoch, JSONObject visibleCase) {
        // Ephemeral sessions start with no active movement identity.
        String id = putBound(visibleCase.optString("id"), ownerKey, epoch,
                visibleCase.optString("title"), visibleCase.optString("source"), visibleCase.optString("url"),
                visibleCase.optJSONArray("movements"), "");
        Session session = SESSIONS.get(id);
        try {
            session.ephemeralCase = new JSONObject(visibleCase.toString());
            return id;
        } catch (Exception e) {
            SESSIONS.remove(id);
            return "";
        }
    }

    static synchronized String findEphemeral(String caseId, String ownerKey, long epoch) {
        pruneLocked();
        // Iterating does not count as access, so the LRU order is unchanged. The first match in
        // least-recent order is returned, or "" if none matches.
        for (Map.Entry<String, Session> entry : SESSIONS.entrySet()) {
            Session session = entry.getValue();
            if (session.ephemeralCase != null && session.caseId.equals(caseId)
                    && session.ownerKey.equals(ownerKey) && session.accountEpoch == epoch) return entry.getKey();
        }
        return "";
    }

    static synchronized JSONObject ephemeralSnapshot(String sessionId) {
        Session session = get(sessionId);
        if (session == null || session.ephemeralCase == null) return null;
        // Returns a copy so that caller edits cannot change the stored case; a parse failure
        // yields null.
        try { return new JSONObject(session.ephemeralCase.toString()); } catch (Exception e) { return null; }
    }

    static synchronized Session get(String sessionId) {
        // A blank id returns null before pruning.
        if (sessionId == null || sessionId.trim().isEmpty()) return null;
        pruneLocked();
        // Map get() refreshes this session's recency, protecting it from eviction by put().
        return SESSIONS.get(sessionId);
    }

    static synchronized void updateActive(String sessionId, String activeIdentity) {
        Session session = get(sessionId);
        if (session != null) session.activeIdentity = safe(activeIdentity);
    }

    static synchronized void saveDocumentHistory(String sessionId, DocumentNavigationHistory history) {
        Session session = get(sessionId);
        if (session != null && history != null) session.documentHistory = history.snapshot();
    }

    static synchronized List<DocumentNavigationHistory.Entry> documentHistory(String sessionId) {
        Session session = get(sessionId);
        // Returns a copy so that callers cannot change the stored history.
        return session == null ? Collections.emptyList() : new ArrayList<>(session.documentHistory);
    }

    static synchronized void clearDocumentHistory(String sessionId) {
        Session session = get(sessionId);
        if (session != null) session.documentHistory = Collections.emptyList();
    }

    static synchronized DocumentNavigationHistory.Entry returnToPreviousDocument(String sessionId) {
        Session session = get(sessionId);
        // Going back needs the current entry plus at least one earlier entry.
        if (session == null || session.documentHistory.size() < 2) return null;
        DocumentNavigationHistory history = new DocumentNavigationHistory();
        // The history is rebuilt from the stored list, stepped back, and stored again. The active
        // identity follows the entry that goBack returned.
        history.restore(session.documentHistory);
        DocumentNavigationHistory.Entry previous = history.goBack();
        session.documentHistory = history.snapshot();
        if (previous != null) session.activeIdentity = safe(previous.movementIdentity);
        return previous;
    }

    static synchronized void clear() { SESSIONS.clear(); }

    private static void pruneLocked() {
        // Age is measured from createdAt, not last access, so even a session in constant use is
        // dropped once its creation is more than 30 minutes old.
        long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
        Iterator<Map.Entry<String, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().createdAt < cutoff) iterator.remove();
        }
    }

    private static JSONArray cloneArray(JSONArray source) {
        if (source == null) return new JSONArray();
        try {
            // Copies through the text form; unparsable input yields an empty array.
            return new JSONArray(source.toString());
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
