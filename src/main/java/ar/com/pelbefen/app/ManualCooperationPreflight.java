/*
 * Decides, before a manual scan starts, how each requested portal source (pjn, mev, eje) gets
 * authenticated: it may already be fresh, be verified by a short direct probe, use a local login,
 * or be delegated to a collaborator found through discovery. runResult drives the sequence. It
 * first probes sources within a shared time budget, then asks the Port for a discovery reply that
 * Discovery keeps, checks and renews, and then falls back per source through resolveUnconfirmed,
 * prepareLogin and port.login. Port calls are bracketed by port.validate, and refusals are raised
 * as IllegalStateException with a reason code. The returned Result carries verification times and
 * the earliest collaborator expiry.
 */
package ar.com.pelbefen.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManualCooperationPreflight {

    /**
     * Passed to the Port as the discovery deadline, and also the maximum age of a discovery reply;
     * a slower first reply is kept only if ScanAssistDiscovery.deadlineResultDelivered accepts it.
     */
    static final long DISCOVERY_BUDGET_MS = 12_000;
    /**
     * Total probe time shared by all sources that need a direct probe in runResult.
     */
    static final long PROBE_BUDGET_MS = 12_000;
    /**
     * Freshness window for discovery replies without manual_fresh_sessions_v1; replies with that
     * flag get 30000 ms instead.
     */
    static final long DISCOVERY_FRESH_MS = 15_000;

    /**
     * The defaults turn refreshes and polls into plain discover calls, resolve an unconfirmed
     * source by local login, answer every login preparation with local, and defer nothing.
     * waitPreparation throws unless overridden, so a reply that still reports pending preparation
     * fails the preflight.
     */
    interface Port extends ManualScanPreflightPolicy.Port {
        JSONObject discover(JSONArray sources, long deadline) throws Exception;
        default JSONObject discover(JSONArray sources, long deadline, JSONObject previous) throws Exception {
            return discover(sources, deadline);
        }
        default JSONObject refreshBeforeLocalLogin(JSONArray sources, long deadline, JSONObject previous)
                throws Exception {
            return discover(sources, deadline, previous);
        }
        default JSONObject pollPreparation(JSONArray sources, long deadline, JSONObject previous)
                throws Exception {
            return discover(sources, deadline, previous);
        }
        default void waitPreparation(long delayMs) throws Exception {
            throw new IllegalStateException("scan_manual_collaboration_unavailable");
        }
        default String resolveUnconfirmed(String source) throws Exception { return "local-login"; }
        default String prepareLogin(String source) throws Exception { return "local"; }
        default boolean isDeferred(String source) { return false; }
        void phase(String phase, String source);
        long elapsed();
        ManualScanPreflightPolicy.Probe probe(JSONObject item, long deadline) throws Exception;
    }

    /**
     * Holds the latest discovery reply and the port.elapsed() time it was requested, so ages can
     * be checked against the reply's own lifetime; renewals and deferredSources cap how often
     * ensureFresh may request again.
     */
    private static final class Discovery {
        JSONObject response;
        long sent;
        int renewals;
        final Set<String> deferredSources = new HashSet<>();

        /**
         * Lifetime the server granted the reply, expires_at minus server_time. An unparseable
         * stamp reads as 0, so a missing expires_at gives a negative ttl and every age check
         * against it fails.
         */
        long ttl() {
            return timestamp(response.optString("expires_at")) - timestamp(response.optString("server_time"));
        }

        void request(Port port, JSONArray sources) throws Exception {
            request(port, sources, false);
        }

        /**
         * afterLocalLogin selects refreshBeforeLocalLogin instead of discover; both receive the
         * previous reply.
         */
        void request(Port port, JSONArray sources, boolean afterLocalLogin) throws Exception {
            port.validate();
            if (sources.length() > 0) {
                port.phase("collaborator-check", sources.optString(0));
            }
            // sent is taken before the call, so the measured age includes the round trip.
            sent = port.elapsed();
            try {
                response = afterLocalLogin
                        ? port.refreshBeforeLocalLogin(sources, DISCOVERY_BUDGET_MS, response)
                        : port.discover(sources, DISCOVERY_BUDGET_MS, response);
            } catch (Exception ex) {
                // port.validate gets to run before the Port failure is replaced by the generic
                // unavailable reason; the original exception is not kept.
                port.validate();
                throw new IllegalStateException("scan_manual_collaboration_unavailable");
            }
            port.validate();
            long age = port.elapsed() - sent;
            // Rejects a reply that is malformed, does not cover exactly the requested sources, has
            // a negative age, outlived its own ttl, or took at least DISCOVERY_BUDGET_MS. Because
            // && binds tighter than ||, deadlineResultDelivered can excuse only the budget test.
            if (!supported(response) || !covers(response, sources) || age < 0 || age >= ttl()
                    || age >= DISCOVERY_BUDGET_MS
                    && !ScanAssistDiscovery.deadlineResultDelivered(response, sent, port.elapsed())) {
                throw new IllegalStateException("scan_manual_collaboration_unavailable");
            }
            if (response.optBoolean("assistance_unconfirmed")) {
                port.phase("collaborator-unconfirmed", sources.optString(0));
            }
            // Polls while the reply reports pending preparation. The wait starts at 1500 ms and
            // grows 500 ms per attempt up to 10000 ms: attempt 0 waits 1500, attempt 3 waits 3000,
            // attempt 17 and later wait 10000. There is no attempt limit; the loop stops when
            // pendingPreparation turns false or a check throws.
            int attempts = 0;
            while (ScanAssistDiscovery.pendingPreparation(response, port.elapsed())) {
                port.phase("collaborator-check", sources.optString(0));
                port.waitPreparation(Math.min(10_000L, 1_500L + (attempts * 500L)));
                attempts++;
                port.validate();
                sent = port.elapsed();
                response = port.pollPreparation(sources, DISCOVERY_BUDGET_MS, response);
                port.validate();
                // Polled replies get the same checks, but no late delivery is excused at the
                // budget.
                age = port.elapsed() - sent;
                if (!supported(response) || !covers(response, sources) || age < 0 || age >= ttl()
                        || age >= DISCOVERY_BUDGET_MS) {
                    throw new IllegalStateException("scan_manual_collaboration_unavailable");
                }
            }
        }

        /**
         * Keeps the reply while its age is inside both the reply ttl and each requested source's
         * own ttl; a source without an eligible entry has ttl 0 and is skipped. Otherwise it
         * requests again, allowing one renewal plus one per source the Port has reported deferred.
         * Example: with mev deferred, the first two stale checks renew and the third throws.
         */
        void ensureFresh(Port port, JSONArray sources) throws Exception {
            long age = port.elapsed() - sent;
            boolean fresh = age >= 0 && age < ttl();
            for (int i = 0; fresh && i < sources.length(); i++) {
                long sourceMax = sourceTtl(response, sources.optString(i));
                if (sourceMax > 0 && age >= sourceMax) {
                    fresh = false;
                }
            }
            if (fresh) {
                return;
            }
            // deferredSources only grows, so a source that stops being deferred still counts
            // toward the renewal allowance.
            for (String source : new String[] {"pjn", "mev", "eje"}) {
                if (port.isDeferred(source)) deferredSources.add(source);
            }
            if (renewals >= deferredSources.size() + 1) {
                throw new IllegalStateException("scan_manual_collaboration_unavailable");
            }
            renewals++;
            request(port, sources);
        }
    }

    /**
     * Remembers the last availability signature per source, keyed in first-seen order.
     */
    static final class AvailabilityChanges {
        private final Map<String, String> last = new LinkedHashMap<>();

        /**
         * Returns true when a known source with a known availability_reason has a
         * reason:eligible_count:identity signature different from the last one, the first sighting
         * included. Example: busy:0:x then busy:0:x gives true then false, and available:2:x next
         * gives true. Unknown sources or reasons return false and are not recorded.
         */
        boolean changed(JSONObject source, String identity) {
            if (source == null) return false;
            String key = source.optString("source");
            String reason = source.optString("availability_reason");
            if (Arrays.asList("pjn", "mev", "eje").contains(key)
                    && Arrays.asList("available", "busy", "checking_session", "login_required",
                    "unavailable", "unconfirmed").contains(reason)) {
                String next = reason + ":" + source.optInt("eligible_count", 0)
                        + ":" + identity;
                return !next.equals(last.put(key, next));
            }
            return false;
        }
    }

    /**
     * verified maps each source to port.now() at verification; delegationDeadline is the earliest
     * collaborator expiry in port.elapsed() time, or 0 when no source was left to a collaborator.
     */
    static final class Result {
        final JSONObject verified;
        final long delegationDeadline;
        Result(JSONObject verified, long delegationDeadline) {
            this.verified = verified;
            this.delegationDeadline = delegationDeadline;
        }
    }

    private ManualCooperationPreflight() {}

    /**
     * Same as runResult but drops the delegation deadline.
     */
    static JSONObject run(JSONArray requested, Port port) throws Exception {
        return runResult(requested, port).verified;
    }

    static Result runResult(JSONArray requested, Port port) throws Exception {
        JSONObject verified = new JSONObject();
        Map<String, JSONObject> local = new LinkedHashMap<>();
        Map<String, JSONObject> remote = new LinkedHashMap<>();
        long deadline = port.elapsed() + PROBE_BUDGET_MS;
        // Fixed source order, so items for other sources are ignored. Only the first item the Port
        // accepts as direct counts here: a source the Port reports fresh is verified without
        // probing, and the rest go to remote for probing.
        for (String source : new String[] {"pjn", "mev", "eje"}) {
            port.validate();
            JSONObject direct = null;
            for (int i = 0; requested != null && i < requested.length(); i++) {
                JSONObject item = requested.optJSONObject(i);
                if (item != null && source.equals(item.optString("source")) && port.direct(item)) {
                    direct = item;
                    break;
                }
            }
            if (direct == null) continue;
            if (port.fresh(source)) {
                verified.put(source, port.now());
            } else {
                remote.put(source, direct);
            }
            port.validate();
        }
        // Number of probe sources not yet handled, used as the divisor for each source's share of
        // the budget.
        int pendingSources = remote.size();
        for (Map.Entry<String, JSONObject> requestedSource : remote.entrySet()) {
            String source = requestedSource.getKey();
            JSONObject best = requestedSource.getValue();
            // The remaining probe budget is shared evenly among the sources still pending.
            long start = port.elapsed();
            // Example: with 12000 ms left and three sources, the first gets 4000 ms; if it used
            // only 1000 ms, the second gets 11000 / 2 = 5500 ms. Once the deadline has passed the
            // allowance is 0 and no probe runs.
            long allowance = Math.max(0, (deadline - port.elapsed()) / pendingSources);
            long sourceDeadline = start + allowance;
            boolean verifiedSource = false;
            int probes = 0;
            // At most three direct items are probed per source, each given the time left in that
            // source's share; best ends as the last item probed, or the first direct item if none
            // ran.
            for (int i = 0; !verifiedSource && requested != null && i < requested.length() && probes < 3; i++) {
                JSONObject item = requested.optJSONObject(i);
                if (item == null || !source.equals(item.optString("source")) || !port.direct(item)) continue;
                long remaining = sourceDeadline - port.elapsed();
                if (remaining <= 0) break;
                port.validate();
                ManualScanPreflightPolicy.Probe probe = port.probe(item, remaining);
                probes++;
                port.validate();
                verifiedSource = probe == ManualScanPreflightPolicy.Probe.AUTHENTICATED;
                best = item;
                if (verifiedSource) {
                    break;
                }
            }
            port.validate();
            if (verifiedSource) {
                port.verified(best);
                port.validate();
                verified.put(source, port.now());
            } else {
                // Sources the probe did not verify move to local, in pjn, mev, eje order, for
                // discovery or login.
                local.put(source, best);
            }
            pendingSources--;
        }

        Discovery discovery = new Discovery();
        // A single discovery covers every unverified local source. It runs even when that list is
        // empty, and then covers demands a reply whose sources array is empty.
        discovery.request(port, unresolved(local, verified));
        // First pass, per source: use a ready collaborator, else settle an unconfirmed state, else
        // let prepareLogin decide, else log in locally. A failed login is tolerated only for a
        // source the Port now reports deferred; otherwise the scan start is superseded.
        for (Map.Entry<String, JSONObject> locallyVerified : local.entrySet()) {
            port.validate();
            discovery.ensureFresh(port, unresolved(local, verified));
            // Age is measured from the send time of the current reply, which ensureFresh may just
            // have renewed.
            if (eligible(discovery.response, locallyVerified.getKey(),
                    port.elapsed() - discovery.sent)) {
                port.phase("collaborator-ready", locallyVerified.getKey());
                continue;
            }
            resolveUnconfirmed(discovery, locallyVerified.getKey(), local, verified, port);
            if (eligible(discovery.response, locallyVerified.getKey(),
                    port.elapsed() - discovery.sent)) continue;
            if (prepareLogin(discovery, locallyVerified.getKey(), local, verified, port)) continue;
            if (!port.login(locallyVerified.getValue())) {
                port.validate();
                if (port.isDeferred(locallyVerified.getKey())) {
                    continue;
                }
                throw new IllegalStateException("scan_start_superseded");
            }
            port.validate();
            port.verified(locallyVerified.getValue());
            port.validate();
            verified.put(locallyVerified.getKey(), port.now());
        }

        // Second pass rechecks sources still unverified and not deferred, because a collaborator
        // that was ready earlier may have expired while later sources logged in.
        for (Map.Entry<String, JSONObject> source : local.entrySet()) {
            if (verified.has(source.getKey()) || port.isDeferred(source.getKey())) continue;
            discovery.ensureFresh(port, unresolved(local, verified));
            if (eligible(discovery.response, source.getKey(), port.elapsed() - discovery.sent)) continue;
            resolveUnconfirmed(discovery, source.getKey(), local, verified, port);
            if (eligible(discovery.response, source.getKey(), port.elapsed() - discovery.sent)) continue;
            port.validate();
            if (prepareLogin(discovery, source.getKey(), local, verified, port)) continue;
            if (!port.login(source.getValue())) {
                port.validate();
                if (port.isDeferred(source.getKey())) {
                    continue;
                }
                throw new IllegalStateException("scan_start_superseded");
            }
            port.validate();
            port.verified(source.getValue());
            port.validate();
            verified.put(source.getKey(), port.now());
        }
        // Final pass: each remaining non-deferred source must still be eligible for delegation.
        // The deadline is the smallest send time plus source ttl; for example, sent 20000 with
        // ttls 8000 and 5000 gives 25000.
        long delegationDeadline = 0;
        for (String source : local.keySet()) {
            if (verified.has(source) || port.isDeferred(source)) continue;
            discovery.ensureFresh(port, unresolved(local, verified));
            if (!eligible(discovery.response, source, port.elapsed() - discovery.sent)) {
                throw new IllegalStateException("scan_manual_collaboration_unavailable");
            }
            long sourceDeadline = discovery.sent + sourceTtl(discovery.response, source);
            delegationDeadline = delegationDeadline == 0
                    ? sourceDeadline
                    : Math.min(delegationDeadline, sourceDeadline);
        }
        return new Result(verified, delegationDeadline);
    }

    /**
     * Applies the Port's choice for a source that is neither ready nor unconfirmed, returning true
     * once the source is handled. authenticated verifies it, deferred is accepted only if
     * isDeferred agrees, remote reruns discovery and requires eligibility, and local returns false
     * so the caller logs in. Any other outcome, including deferred without isDeferred, throws.
     */
    private static boolean prepareLogin(Discovery discovery, String source,
                                        Map<String, JSONObject> local, JSONObject verified, Port port)
            throws Exception {
        String outcome = port.prepareLogin(source);
        port.validate();
        if ("authenticated".equals(outcome)) {
            port.verified(local.get(source));
            port.validate();
            verified.put(source, port.now());
            return true;
        }
        if ("deferred".equals(outcome) && port.isDeferred(source)) return true;
        if ("remote".equals(outcome)) {
            discovery.request(port, unresolved(local, verified));
            if (!eligible(discovery.response, source, port.elapsed() - discovery.sent)) {
                throw new IllegalStateException("scan_manual_collaboration_unavailable");
            }
            return true;
        }
        if ("local".equals(outcome)) return false;
        throw new IllegalStateException("scan_manual_collaboration_unavailable");
    }

    /**
     * Sources in local not yet verified, in local's insertion order; each discovery request must
     * cover exactly this list.
     */
    private static JSONArray unresolved(Map<String, JSONObject> local, JSONObject verified) {
        JSONArray unresolved = new JSONArray();
        for (String source : local.keySet()) {
            if (!verified.has(source)) unresolved.put(source);
        }
        return unresolved;
    }

    /**
     * Only availability-aware replies can make a source uncertain, and only when its entry is
     * waiting.
     */
    private static boolean uncertain(JSONObject response, String source) {
        if (!response.optBoolean("manual_availability_v1")) return false;
        JSONArray entries = response.optJSONArray("sources");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && source.equals(entry.optString("source")) && waiting(entry)) return true;
        }
        return false;
    }

    /**
     * Loops while the source stays uncertain. retry requests discovery again and rechecks,
     * local-login does one refresh through refreshBeforeLocalLogin and returns whatever that
     * shows, and any other outcome throws the unconfirmed reason. There is no retry limit here.
     */
    private static void resolveUnconfirmed(Discovery discovery, String focusSource,
                                           Map<String, JSONObject> local,
                                           JSONObject verified, Port port) throws Exception {
        while (uncertain(discovery.response, focusSource)) {
            port.validate();
            String outcome = port.resolveUnconfirmed(focusSource);
            port.validate();
            if ("local-login".equals(outcome)) {
                discovery.request(port, unresolved(local, verified), true);
                return;
            }
            if (!"retry".equals(outcome)) {
                throw new IllegalStateException("scan_manual_collaboration_unconfirmed");
            }
            discovery.request(port, unresolved(local, verified));
        }
    }

    /**
     * A not-eligible entry counts as waiting for busy, checking_session or unconfirmed;
     * login_required and unavailable do not.
     */
    static boolean waiting(JSONObject entry) {
        return !entry.optBoolean("eligible")
                && ("busy".equals(entry.optString("availability_reason"))
                || "checking_session".equals(entry.optString("availability_reason"))
                || "unconfirmed".equals(entry.optString("availability_reason")));
    }

    static boolean validDiscovery(JSONObject response, JSONArray requested) {
        return supported(response) && covers(response, requested);
    }

    /**
     * Delegation needs a valid reply, an observed age below both the window limit (30000 ms with
     * manual_fresh_sessions_v1, else 15000) and the reply ttl, and an eligible entry with a
     * positive count whose own ttl exceeds the age. Example: reply ttl 12000, source ttl 4000 and
     * age 5000 give false. A source missing from the reply is not eligible.
     */
    static boolean eligible(JSONObject response, String source, long observedAge) {
        if (!supported(response) || observedAge < 0
                || observedAge >= (response.optBoolean("manual_fresh_sessions_v1")
                ? 30_000L
                : DISCOVERY_FRESH_MS)) {
            return false;
        }
        long serverTime = timestamp(response.optString("server_time", ""));
        long expiresAt = timestamp(response.optString("expires_at", ""));
        long maximum = response.optBoolean("manual_fresh_sessions_v1")
                ? 30_000L : DISCOVERY_FRESH_MS;
        if (serverTime <= 0 || expiresAt <= serverTime || expiresAt - serverTime > maximum
                || observedAge >= expiresAt - serverTime) return false;
        JSONArray entries = response.optJSONArray("sources");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && source.equals(entry.optString("source"))) {
                long sourceTtl = sourceTtl(response, source);
                return entry.optBoolean("eligible", false)
                        && entry.optInt("eligible_count", 0) > 0
                        && sourceTtl > 0
                        && observedAge < sourceTtl;
            }
        }
        return false;
    }

    /**
     * Lifetime of the first eligible entry for the source, from its own expires_at or else the
     * reply's. Results outside 1 to 30000 ms become 0, which callers treat as no usable ttl.
     */
    private static long sourceTtl(JSONObject response, String source) {
        JSONArray entries = response.optJSONArray("sources");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && source.equals(entry.optString("source")) && entry.optBoolean("eligible")) {
                long sourceExpiry = timestamp(entry.optString("expires_at", response.optString("expires_at")));
                long ttl = sourceExpiry - timestamp(response.optString("server_time"));
                return ttl > 0 && ttl <= 30_000L ? ttl : 0;
            }
        }
        return 0;
    }

    /**
     * Strict UTC parse of millisecond stamps ending in Z. Empty, unparseable or partly parsed text
     * returns 0, which the checks here treat as invalid. A new formatter per call means no
     * SimpleDateFormat instance is shared.
     */
    private static long timestamp(String value) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            return date == null || position.getIndex() != value.length() ? 0 : date.getTime();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static boolean supported(JSONObject response) {
        // manual_local_first_v1 must be the JSON boolean true; a string "true" fails. The reply
        // window must then be positive and no larger than the allowed maximum, and sources must be
        // an array.
        if (response == null || !Boolean.TRUE.equals(response.opt("manual_local_first_v1"))) return false;
        long serverTime = timestamp(response.optString("server_time"));
        long expiresAt = timestamp(response.optString("expires_at"));
        long maximum = response.optBoolean("manual_fresh_sessions_v1")
                ? 30_000L
                : DISCOVERY_FRESH_MS;
        return serverTime > 0 && expiresAt > serverTime
                && expiresAt - serverTime <= maximum
                && response.optJSONArray("sources") != null;
    }

    /**
     * Requires a one-to-one match between requested names and entries. Duplicate requested names
     * fail the size check, and a duplicate entry fails remove.
     */
    private static boolean covers(JSONObject response, JSONArray requested) {
        JSONArray entries = response.optJSONArray("sources");
        if (entries == null || entries.length() != requested.length()) return false;
        Set<String> pending = new HashSet<>();
        for (int i = 0; i < requested.length(); i++) pending.add(requested.optString(i));
        if (pending.size() != requested.length()) return false;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !(entry.opt("source") instanceof String)
                    || !pending.remove(entry.optString("source"))
                    || !(entry.opt("eligible") instanceof Boolean)
                    || !(entry.opt("eligible_count") instanceof Number)) return false;
            // eligible_count must be a whole, non-negative int, and eligible must equal count > 0.
            // For example, 2.5 reads as 2 through longValue and fails the double comparison.
            Number exactCount = (Number) entry.opt("eligible_count");
            long count = exactCount.longValue();
            if (count < 0 || count > Integer.MAX_VALUE || exactCount.doubleValue() != count
                    || entry.optBoolean("eligible") != count > 0) return false;
            // An eligible entry's own expiry must give a ttl within the reply's window; an
            // unparseable stamp reads as 0 and fails.
            if (entry.optBoolean("eligible") && entry.has("expires_at")) {
                long sourceExpiry = timestamp(entry.optString("expires_at"));
                long sourceTtl = sourceExpiry - timestamp(response.optString("server_time"));
                if (sourceTtl <= 0
                        || sourceTtl > (response.optBoolean("manual_fresh_sessions_v1")
                        ? 30_000L : DISCOVERY_FRESH_MS)) {
                    return false;
                }
            }
            // With availability reasons, eligible must be true exactly when the reason is
            // available.
            if (response.optBoolean("manual_availability_v1")) {
                String reason = entry.optString("availability_reason");
                if (!Arrays.asList("available", "busy", "checking_session", "login_required",
                        "unavailable", "unconfirmed").contains(reason)
                        || entry.optBoolean("eligible") != "available".equals(reason)) {
                    return false;
                }
            }
        }
        return pending.isEmpty();
    }
}
