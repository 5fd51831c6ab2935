/*
 * Decides, for each of the three sources in turn, whether a direct-download session is
 * authenticated before a manual scan starts, working only through the Port callbacks. A source
 * with no direct notice, or whose probes all come back inconclusive, is skipped and gets no entry
 * in the result. A source that needs login and fails to log in aborts the whole run. Each source
 * that passes is mapped to port.now().
 */
package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks, per source, that a direct download session is authenticated, logging in when needed. */
final class ManualScanPreflightPolicy {
  /**
   * Window used by fresh(): a verification stays fresh for under two minutes.
   */
  static final long FRESH_MS = 120_000L;

  enum Probe { AUTHENTICATED, LOGIN_REQUIRED, INCONCLUSIVE }

  interface Port {
    void validate();
    boolean fresh(String source);
    Probe probe(JSONObject notice) throws Exception;
    boolean direct(JSONObject notice);
    boolean login(JSONObject notice) throws Exception;
    void verified(JSONObject notice) throws Exception;
    long now();
  }

  private ManualScanPreflightPolicy() {}

  /**
   * Preflight runs only for coordinated, interactive, non-silent scans whose purpose is exactly
   * "library-update".
   */
  static boolean applies(boolean coordinate, boolean silent, boolean interactive, String purpose) {
    return coordinate && !silent && interactive && "library-update".equals(purpose);
  }

  static JSONObject run(JSONArray notices, Port port) throws Exception {
    JSONObject result = new JSONObject();
    for (String source : new String[] { "pjn", "mev", "eje" }) {
      // port.validate() is called between the steps, so the port can stop the run at each
      // checkpoint.
      port.validate();
      JSONObject representative = null;
      for (int index = 0; notices != null && index < notices.length(); index++) {
        JSONObject candidate = notices.optJSONObject(index);
        if (candidate != null && source.equals(candidate.optString("source", "")) && port.direct(candidate)) {
          representative = candidate;
          break;
        }
      }
      if (representative == null) continue;
      boolean fresh = port.fresh(source);
      boolean authenticated = fresh;
      port.validate();
      if (!fresh) {
        Probe probe = Probe.INCONCLUSIVE;
        int probed = 0;
        // Up to three direct notices of this source are probed. The first conclusive answer
        // replaces the representative, so login and verification use the notice that produced it.
        for (int index = 0; notices != null && index < notices.length() && probed < 3; index++) {
          JSONObject candidate = notices.optJSONObject(index);
          if (candidate == null || !source.equals(candidate.optString("source", "")) || !port.direct(candidate)) continue;
          port.validate();
          probe = port.probe(candidate);
          probed++;
          port.validate();
          if (probe != Probe.INCONCLUSIVE) { representative = candidate; break; }
        }
        // All probes inconclusive: the source is left out of the result instead of failing.
        if (probe == Probe.INCONCLUSIVE) continue;
        authenticated = probe == Probe.AUTHENTICATED;
        // login is attempted only after an explicit LOGIN_REQUIRED, and its result decides whether
        // the run continues or throws.
        if (!authenticated) authenticated = port.login(representative);
      }
      port.validate();
      if (!authenticated) throw new IllegalStateException("scan_start_superseded");
      // A source found fresh skips both probing and re-verification, yet still gets a timestamp.
      if (!fresh) port.verified(representative);
      port.validate();
      result.put(source, port.now());
    }
    return result;
  }

  /**
   * Example: verifiedAt 1000 with now 100000 gives a gap of 99000, which is fresh. now 121000
   * gives 120000, which is not. A clock earlier than verifiedAt, or a zero verifiedAt, is never
   * fresh.
   */
  static boolean fresh(long verifiedAt, long now) {
    return verifiedAt > 0 && now >= verifiedAt && now - verifiedAt < FRESH_MS;
  }
}
