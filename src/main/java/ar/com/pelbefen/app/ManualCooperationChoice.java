package ar.com.pelbefen.app;

import org.json.JSONObject;

/**
 * Holds one pending choice bound to an id, source, request id, owner and epoch. A caller matching
 * all five may set its decision once, to "retry" or "local-login". The field is volatile, so
 * readers see it without locking.
 */
final class ManualCooperationChoice {
  final String id;
  final String source;
  final String requestId;
  final String owner;
  final long epoch;
  private volatile String decision;

  ManualCooperationChoice(
      String id, String source, String requestId, String owner, long epoch) {
    this.id = id;
    this.source = source;
    this.requestId = requestId;
    this.owner = owner;
    this.epoch = epoch;
  }

  String decision() { return decision; }

  /**
   * Accepts only a finite positive integral Number up to 2^53 - 1, the largest integer a double
   * holds exactly. Example: 3.5 has longValue 3, which differs from the raw value, so it gives -1.
   * A missing field also gives -1.
   */
  static long requestEpoch(JSONObject start) {
    Object value = start == null ? null : start.opt("accountEpoch");
    if (!(value instanceof Number)) return -1L;
    Number number = (Number) value;
    double raw = number.doubleValue();
    long epoch = number.longValue();
    if (!Double.isFinite(raw) || epoch <= 0 ||
        epoch > 9_007_199_254_740_991L || raw != epoch) return -1L;
    return epoch;
  }

  /**
   * This method is synchronized, so the first valid call wins and later ones return false.
   */
  synchronized boolean accept(String requested, String expectedSource,
                              String request, String authOwner,
                              long authEpoch, String value) {
    if (decision != null || !id.equals(requested) ||
        !source.equals(expectedSource) ||
        !requestId.equals(request) || !owner.equals(authOwner) ||
        epoch != authEpoch ||
        (!"retry".equals(value) && !"local-login".equals(value)))
      return false;
    decision = value;
    return true;
  }
}
