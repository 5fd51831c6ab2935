/*
 * Builds requests to the EJE cause-list API and normalizes its responses. body encodes one catalog
 * page, row turns a catalog item into a portal record with a title link, and resolveRow fetches
 * one header when an item lacks a title. pageFailure rejects malformed pages, and pageEnd reports
 * whether paging is complete, has more pages, or hit a limit. Both rely on count, which maps
 * absent or malformed counters to -1. Page numbers are capped at 200 and pages at 50 items.
 */
package ar.com.pelbefen.app;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cause-scoped EJE catalog protocol and title-link construction. */
final class PortalImportEje {
    static final String ENDPOINT = "https://eje.juscaba.gob.ar/iol-api/api/expedientes/lista";
    static final String HEADER_ENDPOINT =
            "https://eje.juscaba.gob.ar/iol-api/api/expedientes/encabezado?expId=";
    static final int PAGE_SIZE = 50;

    private PortalImportEje() {}

    /**
     * page must lie in 0..199. The filter object is serialized to a string nested inside info, and
     * the whole info JSON is URL-encoded as one form field. For example, page 3 asks for items 150
     * to 199 in descending date order.
     */
    static String body(int page) throws Exception {
        if (page < 0 || page >= 200) throw new IllegalArgumentException("page-limit");
        JSONObject info = new JSONObject()
                .put("filter", new JSONObject().put("causas", "1").toString())
                .put("tipoBusqueda", "CAU")
                .put("page", page)
                .put("size", PAGE_SIZE)
                .put("orden", "FECHA_DESC");
        return "info=" + URLEncoder.encode(info.toString(), "UTF-8");
    }

    /**
     * Returns null for a missing item, an expId that fails the digits check, or a title left empty
     * after cleaning. identificador takes precedence over cuij.
     */
    static JSONObject row(JSONObject item) throws Exception {
        if (item == null) return null;
        String identifier = PortalImportPolicy.clean(
                item.optString("identificador", item.optString("cuij", "")), 100);
        String expId = expId(item);
        String title = PortalImportPolicy.clean(item.optString("caratula"), 700);
        if (!PortalImportPolicy.digits(expId) || title.isEmpty()) return null;
        // The cuij parameter is appended only when an identifier exists.
        String link = "https://eje.juscaba.gob.ar/iol-ui/u/expedientes?tipoBusqueda=CAU&open=true&expId="
                + URLEncoder.encode(expId, "UTF-8")
                + (identifier.isEmpty() ? "" : "&cuij=" + URLEncoder.encode(identifier, "UTF-8"));
        // number becomes numero/anio (1234 and 2020 give 1234/2020), numero alone when anio is
        // empty, and the identifier when numero is empty. court falls back from organismo to
        // juzgado to dependencia.
        String number = item.optString("numero", "");
        String year = item.optString("anio", "");
        return new JSONObject()
                .put("portal", "eje").put("caratula", title).put("link", link)
                .put("number", number.isEmpty() ? identifier : number + (year.isEmpty() ? "" : "/" + year))
                .put("court", item.optString("organismo", item.optString("juzgado", item.optString("dependencia", ""))))
                .put("metadata", new JSONObject().put("cuij", identifier).put("expId", expId));
    }

    /**
     * Takes expId, else id, and returns empty unless every non-null expId or id key agrees with it
     * under sameId. For example, expId 00123 with id 123 yields 00123, while id 124 yields empty.
     */
    private static String expId(JSONObject item) {
        if (item == null) return "";
        String value = item.optString("expId", item.optString("id", ""));
        if (!PortalImportPolicy.digits(value)) return "";
        for (String key : new String[] { "expId", "id" }) {
            if (item.has(key) && !item.isNull(key) && !sameId(value, item.optString(key))) return "";
        }
        return value;
    }

    /**
     * Both sides must pass the digits check, and leading zeros are stripped before comparing.
     */
    private static boolean sameId(String left, String right) {
        return PortalImportPolicy.digits(left) && PortalImportPolicy.digits(right)
                && left.replaceFirst("^0+", "").equals(right.replaceFirst("^0+", ""));
    }

    interface HeaderReader { JSONObject read(String endpoint) throws Exception; }
    interface Current { boolean current(); }

    static final class Failure extends Exception {
        final String reason;
        Failure(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    /** Rows without a usable caratula resolve one header for the same expId. */
    static JSONObject resolveRow(JSONObject item, HeaderReader reader, Current current) throws Exception {
        // Ownership is checked before any work and again after the header read, so a header
        // fetched after the owner changed is discarded as owner-changed.
        if (!current.current()) throw new Failure("owner-changed");
        JSONObject direct = row(item);
        if (direct != null) return direct;
        String expId = expId(item);
        // Without a consistent expId there is nothing to look up, so the item is skipped with null
        // rather than failing.
        if (expId.isEmpty()) return null;
        JSONObject header = reader.read(HEADER_ENDPOINT + URLEncoder.encode(expId, "UTF-8"));
        if (!current.current()) throw new Failure("owner-changed");
        if (header == null || header.optString("caratula", "").trim().isEmpty()) {
            throw new Failure("eje-header-unrecognized");
        }
        // Header ids must agree with the item's expId, and CUIJs present on both sides must match
        // case-insensitively.
        for (String key : new String[] { "expId", "id" }) {
            if (header.has(key) && !header.isNull(key) && !sameId(expId, header.optString(key))) {
                throw new Failure("eje-header-identity-mismatch");
            }
        }
        String cuij = item.optString("identificador", item.optString("cuij", "")).trim();
        String headerCuij = header.optString("identificador", header.optString("cuij", "")).trim();
        if (!cuij.isEmpty() && !headerCuij.isEmpty() && !cuij.equalsIgnoreCase(headerCuij)) {
            throw new Failure("eje-header-identity-mismatch");
        }
        // The merged object is rebuilt in catalog-item shape and passed through row, so the header
        // result gets the same cleaning and validation. For each key the header value wins and
        // empty values are omitted.
        JSONObject merged = new JSONObject()
                .put("expId", expId)
                .put("caratula", header.getString("caratula"));
        for (String key : new String[] { "numero", "anio", "organismo", "juzgado", "dependencia" }) {
            String value = header.optString(key, item.optString(key, ""));
            if (!value.isEmpty()) merged.put(key, value);
        }
        // Prefer the header's CUIJ, falling back to the catalog row's.
        merged.put("cuij", headerCuij.isEmpty() ? cuij : headerCuij);
        return row(merged);
    }

    // Explicit pagination facts are mandatory; missing or malformed facts are never replaced by zero.
    static long count(JSONObject response, String name) {
        // Returns -1 when CourtAccountsPolicy rejects the value with an IllegalArgumentException.
        try {
            return CourtAccountsPolicy.exactNonNegativeInteger(response.opt(name));
        } catch (IllegalArgumentException error) {
            return -1;
        }
    }

    /**
     * Checks run in order and the first failure wins, while an empty result means the page is
     * usable. An absent number is accepted, but a present one must equal expectedNumber. A
     * negative remaining counts as 0, so remaining 10 with 12 items gives item-limit.
     */
    static String pageFailure(JSONObject response, int expectedNumber, int remaining) {
        JSONArray content = response.optJSONArray("content");
        if (content == null) return "response-unrecognized";
        if (response.has("number") && count(response, "number") != expectedNumber) return "page-mismatch";
        if (count(response, "totalElements") < 0) return "pagination-unverified";
        if (content.length() > PAGE_SIZE) return "catalog-page-limit";
        if (content.length() > Math.max(0, remaining)) return "item-limit";
        return "";
    }

    /**
     * imported is compared with totalElements. With a total of 120, imported 100 gives more, 120
     * gives complete and 130 gives catalog-count-mismatch. Below the total, an empty page or
     * reaching page 199 stops paging.
     */
    static String pageEnd(JSONObject response, int requestedPage, int imported, int contentLength) {
        if (response.has("number") && count(response, "number") != requestedPage) return "page-mismatch";
        long total = count(response, "totalElements");
        if (total < 0) return "pagination-unverified";
        if (imported > total) return "catalog-count-mismatch";
        if (imported == total) return "complete";
        if (contentLength == 0) return "empty-intermediate-page";
        if (requestedPage + 1 >= 200) return "page-limit";
        return "more";
    }
}
