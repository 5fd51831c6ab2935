// Stand-in for the scan cloud (api.scan-cloud.example): a small working store, in memory, of one
// JSON document per account (its Bearer token) with a version. It serves the document in the
// raw-v1 form, applies patch and whole-document writes made on the current version (a stale base
// gets 409 sync_conflict), gives each write one receipt per scan source it carries (keeping the
// novelty publication and outcome digest the source's commit proof carried), answers the same
// write sent again with its first answer, and tells whether a write was applied.
package ar.com.pelbefen.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class ScanCloudServer implements StubServers.Site {
    private static final String DATA = "/license-api/extension-data";
    private static final String CASES = "causasForkStandaloneCases";

    /** One account: its document, the document's version and the answer to each applied write. */
    private static final class Account {
        JSONObject document = new JSONObject();
        long version;
        final Map<String, JSONObject> writes = new HashMap<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    /** The commit proof the write that issued each receipt carried for the receipt's source. */
    private final Map<String, JSONObject> proofs = new HashMap<>();

    /** The id of the novelty publication the write that issued this receipt carried for its source, or "". */
    synchronized String publication(String receipt) {
        JSONObject publication = proofs.getOrDefault(receipt, new JSONObject()).optJSONObject("novelty_publication");
        return publication == null ? "" : publication.optString("publication_id");
    }

    /** The outcome digest the write that issued this receipt carried for its source, or "". */
    synchronized String outcome(String receipt) {
        return proofs.getOrDefault(receipt, new JSONObject()).optString("outcome_digest");
    }

    @Override
    public synchronized StubServers.Response handle(StubServers.Request request) throws Exception {
        String token = request.bearer();
        if (token.isEmpty()) return error(401, "unauthorized");
        Account account = accounts.computeIfAbsent(token, key -> new Account());
        boolean post = "POST".equals(request.method);
        if ("GET".equals(request.method) && DATA.equals(request.path)) return read(account);
        if (post && DATA.equals(request.path)) return replace(account, request);
        if (post && (DATA + "/patch").equals(request.path)) return patch(account, request);
        if (post && "/license-api/scan-coordination/publication-status".equals(request.path)) {
            return status(account, request.json());
        }
        return null;
    }

    /** The document as raw-v1: the body is the document, its size and version in headers. */
    private static StubServers.Response read(Account account) {
        byte[] body = account.document.toString().getBytes(StandardCharsets.UTF_8);
        return StubServers.Response.bytes(200, "application/json", body)
                .header("X-Pelbefen-Cloud-Format", "raw-v1")
                .header("X-Pelbefen-Cloud-Bytes", String.valueOf(body.length))
                .header("X-Pelbefen-Cloud-Version", String.valueOf(account.version))
                .header("X-Pelbefen-Scan-Patch-Status", "1");
    }

    /** A whole-document write: the body replaces the document; commit proofs come in a header. */
    private StubServers.Response replace(Account account, StubServers.Request request) throws Exception {
        String key = "raw:" + request.query.get("write_id");
        JSONObject applied = account.writes.get(key);
        if (applied != null) return StubServers.Response.json(200, applied);
        if (Long.parseLong(request.query.get("base_version")) != account.version) return conflict(account);
        String digest = request.header("X-Pelbefen-Content-SHA256");
        if (digest != null && !digest.equals(sha256(request.body))) return error(400, "content_sha256_mismatch");
        JSONObject document = request.json();
        String proofs = request.header("X-Pelbefen-Scan-Commit");
        JSONArray coordinations = proofs == null ? new JSONArray() : new JSONArray(
                new String(Base64.getUrlDecoder().decode(proofs), StandardCharsets.UTF_8));
        return apply(account, key, document, true, coordinations);
    }

    /** A versioned patch: cases replace whole records, casePatches merge into them (JSON merge patch). */
    private StubServers.Response patch(Account account, StubServers.Request request) throws Exception {
        JSONObject body = request.json();
        long base = body.optLong("baseVersion", -1L);
        String key = "patch:" + base + ":" + sha256(request.body);
        JSONObject applied = account.writes.get(key);
        if (applied != null) return StubServers.Response.json(200, applied);
        if (base != account.version) return conflict(account);
        JSONObject patch = body.optJSONObject("patch");
        if (patch == null) return error(400, "patch_invalid");
        JSONObject document = new JSONObject(account.document.toString());
        JSONObject cases = document.optJSONObject(CASES);
        if (cases == null) document.put(CASES, cases = new JSONObject());
        for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
            String name = keys.next();
            JSONObject values = patch.optJSONObject(name);
            if (values == null || !"cases".equals(name) && !"casePatches".equals(name)) return error(400, "patch_invalid");
            for (Iterator<String> ids = values.keys(); ids.hasNext(); ) {
                String id = ids.next();
                cases.put(id, "cases".equals(name) ? values.get(id) : merge(cases.opt(id), values.get(id)));
            }
        }
        JSONArray coordinations = body.optJSONArray("scan_coordinations");
        return apply(account, key, document, patch.length() > 0, coordinations == null ? new JSONArray() : coordinations);
    }

    /**
     * Keeps the written document under a new version (an empty patch changes nothing: no_op), gives
     * one receipt per scan source the write carries and remembers the answer for the write.
     */
    private StubServers.Response apply(Account account, String key, JSONObject document, boolean changed,
            JSONArray coordinations) throws Exception {
        JSONObject receipts = new JSONObject();
        for (int index = 0; index < coordinations.length(); index++) {
            JSONObject proof = coordinations.getJSONObject(index);
            String receipt = UUID.randomUUID().toString();
            receipts.put(proof.getString("scan_source"), receipt);
            proofs.put(receipt, proof);
        }
        if (changed) {
            account.document = document;
            account.version++;
        }
        JSONObject answer = new JSONObject().put("ok", true).put("version", account.version)
                .put("scan_cloud_version", account.version).put("no_op", !changed)
                .put("scan_commit_receipts", receipts);
        account.writes.put(key, answer);
        return StubServers.Response.json(200, answer);
    }

    /** Whether a write (by write id, or a patch by its base and body digest) was applied, and what it got. */
    private static StubServers.Response status(Account account, JSONObject lookup) throws Exception {
        String writeId = lookup.optString("write_id");
        JSONObject applied = account.writes.get("patch".equals(lookup.optString("upload_kind"))
                ? "patch:" + lookup.optLong("base_version", -1L) + ":" + lookup.optString("body_sha256")
                : "raw:" + writeId);
        JSONObject answer = new JSONObject().put("ok", true).put("write_id", writeId)
                .put("state", applied == null ? "not_applied" : "applied");
        if (applied != null) {
            answer.put("scan_commit_receipts", applied.get("scan_commit_receipts"))
                    .put("scan_cloud_version", applied.get("scan_cloud_version"));
        }
        return StubServers.Response.json(200, answer);
    }

    /** RFC 7386: objects merge member by member, null removes a member, anything else replaces. */
    private static Object merge(Object target, Object patch) throws Exception {
        if (!(patch instanceof JSONObject)) return patch;
        JSONObject merged = target instanceof JSONObject ? new JSONObject(target.toString()) : new JSONObject();
        JSONObject members = (JSONObject) patch;
        for (Iterator<String> keys = members.keys(); keys.hasNext(); ) {
            String name = keys.next();
            if (members.isNull(name)) merged.remove(name);
            else merged.put(name, merge(merged.opt(name), members.get(name)));
        }
        return merged;
    }

    private static StubServers.Response conflict(Account account) throws Exception {
        return StubServers.Response.json(409, new JSONObject().put("ok", false).put("error", "sync_conflict")
                .put("version", account.version));
    }

    private static StubServers.Response error(int status, String code) throws Exception {
        return StubServers.Response.json(status, new JSONObject().put("ok", false).put("error", code));
    }

    private static String sha256(byte[] value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte current : MessageDigest.getInstance("SHA-256").digest(value)) {
            hex.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return hex.toString();
    }
}
