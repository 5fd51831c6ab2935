/*
 * Parses, normalizes and checks PJN case references held as JSON objects with version, prefix,
 * number, year and incident. parse turns visible text into that form, while canonical and exact
 * require stored objects to be already normalized. from reconciles the reference stored on a
 * record, the one in its metadata and any visible case-number fields. verified, copy, scopes and
 * requiresLookup build on from to carry a reference into reports, and permanent and attest check
 * that a verified page matches the queued case before its URLs are kept.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PortalImportPjnReference {
  /**
   * Groups: a 2–12 letter prefix, the number, a four-digit year, and optional slash-separated
   * incident numbers; an optional hyphen may follow the prefix.
   */
  private static final Pattern NUMBER = Pattern.compile(
      "^([A-Za-z]{2,12})\\s*-?\\s*([0-9]+)\\s*/\\s*([0-9]{4})" +
          "(?:\\s*/\\s*([0-9]+(?:\\s*/\\s*[0-9]+)*))?$");

  private PortalImportPjnReference() {}

  /**
   * Strips leading zeros but keeps a lone zero: "00123" gives "123", and "000" gives "0".
   */
  static String decimal(String value) {
    return value.replaceFirst("^0+(?!$)", "");
  }

  /**
   * Trims and strips each slash-separated part, so "01 / 2" becomes "1/2"; a missing group gives
   * "".
   */
  private static String incident(String value) {
    if (value == null) return "";
    StringBuilder result = new StringBuilder();
    for (String part : value.split("/", -1)) {
      if (result.length() > 0) result.append('/');
      result.append(decimal(part.trim()));
    }
    return result.toString();
  }

  /**
   * Returns null for text that does not match. Otherwise the prefix is upper-cased, and number and
   * incident lose leading zeros: "civ - 00123/2020/01/2" yields CIV, 123, 2020 and "1/2".
   */
  static JSONObject parse(String number) {
    Matcher matcher = NUMBER.matcher(number == null ? "" : number.trim());
    if (!matcher.matches()) return null;
    try {
      return new JSONObject()
          .put("version", 1)
          .put("prefix", matcher.group(1).toUpperCase(java.util.Locale.ROOT))
          .put("number", decimal(matcher.group(2)))
          .put("year", matcher.group(3))
          .put("incident", incident(matcher.group(4)));
    } catch (Exception ignored) { return null; }
  }

  static JSONObject from(JSONObject record) {
    if (record == null) return null;
    JSONObject metadata = record.optJSONObject("metadata");
    JSONObject direct = record.optJSONObject("pjnReference");
    JSONObject stored = metadata == null
        ? null : metadata.optJSONObject("pjnReference");
    // A pjnReference key holding anything but an object, on the record or in its metadata, rejects
    // the record instead of falling back.
    if ((record.has("pjnReference") && direct == null) ||
        (metadata != null && metadata.has("pjnReference") && stored == null))
      return null;
    // The record's own reference takes precedence, but a metadata copy, when present, must match
    // it exactly.
    JSONObject reference = canonical(direct == null ? stored : direct);
    if (reference == null || (stored != null && !exact(reference,
        canonical(stored)))) return null;
    // Any non-empty caseNumber or number text on the record or its metadata must parse to the same
    // reference.
    for (JSONObject source : new JSONObject[] { record, metadata }) {
      if (source == null) continue;
      for (String field : new String[] { "caseNumber", "number" }) {
        String visible = source.optString(field).trim();
        if (!visible.isEmpty() && !exact(reference, parse(visible)))
          return null;
      }
    }
    return reference;
  }

  /**
   * Accepts only version 1 objects already in normalized form. The fields are rebuilt into text
   * and reparsed, and the result must come back identical, so a number "00123" or a lowercase
   * prefix is rejected. incident must be present as a string, even if empty, because exact
   * requires a String for every field.
   */
  private static JSONObject canonical(JSONObject candidate) {
    if (candidate == null || candidate.optInt("version") != 1) return null;
    String prefix = candidate.optString("prefix");
    String number = candidate.optString("number");
    String year = candidate.optString("year");
    String incident = candidate.optString("incident");
    JSONObject parsed = parse(prefix + " " + number + "/" + year +
        (incident.isEmpty() ? "" : "/" + incident));
    return exact(candidate, parsed) ? parsed : null;
  }

  static boolean exact(JSONObject left, JSONObject right) {
    if (left == null || right == null || left.optInt("version") != 1 ||
        right.optInt("version") != 1) return false;
    for (String field : new String[] {
        "prefix", "number", "year", "incident" })
      if (!(left.opt(field) instanceof String) ||
          !(right.opt(field) instanceof String) ||
          !left.optString(field).equals(right.optString(field))) return false;
    return true;
  }

  static JSONArray parts(JSONObject reference) {
    return new JSONArray()
        .put(reference.optString("prefix"))
        .put(reference.optString("number"))
        .put(reference.optString("year"))
        .put(reference.optString("incident"));
  }

  /**
   * Inverse of parse for normalized references: CIV, 123, 2020 and "1/2" give "CIV 123/2020/1/2",
   * and the incident part is omitted when empty.
   */
  static String number(JSONObject reference) {
    return reference.optString("prefix") + " " +
        reference.optString("number") + "/" +
        reference.optString("year") +
        (reference.optString("incident").isEmpty()
            ? "" : "/" + reference.optString("incident"));
  }

  /**
   * Requires a reference that passes from, plus a pjnReferenceVerified flag on the record or its
   * metadata.
   */
  static boolean verified(JSONObject record) {
    JSONObject metadata = record == null ? null : record.optJSONObject("metadata");
    return from(record) != null &&
        (record.optBoolean("pjnReferenceVerified") ||
            (metadata != null && metadata.optBoolean("pjnReferenceVerified")));
  }

  /**
   * True when a verified record's url is not a permanent consultaNovedad link; stableUrl, then
   * link, are used when the earlier key is absent. An unparseable URL also counts as needing
   * lookup.
   */
  static boolean requiresLookup(JSONObject record) {
    if (!verified(record)) return false;
    try {
      return !permanent(new URI(record.optString("url",
          record.optString("stableUrl", record.optString("link")))));
    } catch (Exception ignored) { return true; }
  }

  static void copy(JSONObject source, JSONObject report)
      throws JSONException {
    // The source comes from report first, then from source's source, then from its portal field;
    // only "pjn" proceeds.
    if (!verified(source) || !"pjn".equals(report.optString("source",
        source.optString("source", source.optString("portal"))))) return;
    report.put("pjnReference", from(source))
        .put("pjnReferenceVerified", true)
        .put("pjnImportScopes", scopes(source));
    if (requiresLookup(source)) {
      // Without a permanent link, the URL is blanked and the case number text is given instead.
      report.put("url", "").put("caseNumber", number(from(source)));
    }
  }

  /**
   * Scopes come from the record, or from its metadata only when the record has no array. Only
   * favoritos and relacionados are kept, once each, in first-seen order.
   */
  static JSONArray scopes(JSONObject record) {
    JSONObject metadata = record == null
        ? null : record.optJSONObject("metadata");
    JSONArray source = record == null
        ? null : record.optJSONArray("pjnImportScopes");
    if (source == null && metadata != null) {
      source = metadata.optJSONArray("pjnImportScopes");
    }
    JSONArray result = new JSONArray();
    Set<String> values = new LinkedHashSet<>();
    for (int index = 0; source != null && index < source.length(); index++) {
      String value = source.optString(index);
      if ("favoritos".equals(value) || "relacionados".equals(value)) {
        values.add(value);
      }
    }
    for (String value : values) result.put(value);
    return result;
  }

  static JSONArray lookupScopes(JSONObject record) {
    JSONArray result = scopes(record);
    // An empty scope list becomes both scopes.
    if (result.length() == 0)
      result.put("favoritos").put("relacionados");
    return result;
  }

  /**
   * Port 443 is accepted here, and the three identifiers only need to be non-empty.
   */
  static boolean permanent(java.net.URI uri) {
    return "https".equalsIgnoreCase(uri.getScheme()) &&
        "scw.pjn.gov.ar".equalsIgnoreCase(uri.getHost()) &&
        uri.getUserInfo() == null &&
        (uri.getPort() == -1 || uri.getPort() == 443) &&
        uri.getFragment() == null &&
        "/scw/consultaNovedad.seam".equalsIgnoreCase(uri.getPath()) &&
        !PortalImportPolicy.param(uri, "identificacion").isEmpty() &&
        !PortalImportPolicy.param(uri, "idCamara").isEmpty() &&
        !PortalImportPolicy.param(uri, "eid").isEmpty();
  }

  /**
   * Throws identity-mismatch when the queued record is not verified, the result is not an ok pjn
   * result, or its caseNumber parses to a different reference. Throws identity-unverified when
   * pageUrl is not an HTTPS PJN expediente or consultaNovedad page.
   */
  static JSONObject attest(JSONObject queued, JSONObject verified)
      throws Exception {
    JSONObject reference = from(queued);
    if (!verified(queued) || verified == null || !verified.optBoolean("ok") ||
        !"pjn".equals(verified.optString("source")) ||
        !exact(reference, parse(verified.optString("caseNumber"))))
      throw new IllegalArgumentException("identity-mismatch");
    URI page = new URI(verified.optString("pageUrl"));
    if (!"https".equalsIgnoreCase(page.getScheme()) ||
        !"scw.pjn.gov.ar".equalsIgnoreCase(page.getHost()) ||
        page.getUserInfo() != null ||
        (page.getPort() != -1 && page.getPort() != 443) ||
        !page.getPath().matches("(?i)/scw/(?:expediente|consultaNovedad)\\.seam"))
      throw new IllegalArgumentException("identity-unverified");
    URI original = new URI(queued.optString("url",
        queued.optString("link")));
    URI stable = new URI(verified.optString("stableUrl",
        verified.optString("url")));
    // When both the queued link and the returned stable link are permanent, their three
    // identifiers must agree; if either link is not permanent, this check is skipped.
    if (permanent(original) && permanent(stable)) {
      for (String field : new String[] { "identificacion", "idCamara", "eid" })
        if (!PortalImportPolicy.param(original, field).equals(
            PortalImportPolicy.param(stable, field)))
          throw new IllegalArgumentException("identity-mismatch");
    }
    // Works on a copy parsed from verified's JSON text, so the caller's object stays unchanged.
    // The copy gets the queued reference, flag and scopes in metadata, keeps url and stableUrl
    // only when stable is permanent, and drops pageUrl.
    JSONObject result = new JSONObject(verified.toString());
    JSONObject metadata = result.optJSONObject("metadata");
    if (metadata == null) metadata = new JSONObject();
    metadata.put("pjnReference", reference)
        .put("pjnReferenceVerified", true)
        .put("pjnImportScopes", scopes(queued));
    result.put("metadata", metadata)
        .put("url", permanent(stable) ? stable.toString() : "")
        .put("stableUrl", permanent(stable) ? stable.toString() : "");
    result.remove("pageUrl");
    return result;
  }
}
