// Stand-in for the court sites' HTTP side (pjn.gov.ar, scba.gov.ar, juscaba.gob.ar and their
// subdomains) as the app's own Java code reaches it; pages shown in WebViews are not fetched here.
// - Documents: a GET of a movement URL answers the file <stubs.court.documents>/<host><path>, with
//   "?" and the query (its name=value pairs, decoded, joined by "&") appended when the URL has one;
//   e.g. https://scw.pjn.gov.ar/scw/viewer.seam?id=1 is the file scw.pjn.gov.ar/scw/viewer.seam?id=1.
//   A file that starts with %PDF goes as application/pdf, any other as text/html; none is a 404.
// - The EJE API on eje.juscaba.gob.ar (a Bearer token or 401), from the data file <stubs.eje.data>:
//   {"cases": [{"expId", "identificador", "caratula", ..., "actuaciones": [{"actId", "fecha...",
//   "codigo", "titulo", ..., "pdf": "<file, relative to the data file>"}]}]}, each case and
//   movement in the API's own fields, in file order. POST /iol-api/api/expedientes/lista (form
//   info={filter, page, size}: the cases whose identificador is in filter.listaCuij, or every case),
//   GET .../encabezado?expId= (the case), GET .../actuaciones?filtro={expId}&page=&size= (its
//   movements) and GET .../actuaciones/pdf?datos={actId, expId} (the movement's pdf file). Lists
//   come in pages: content, number, size, totalElements, totalPages.
// - EJE sign-in (realm IOL-CABA): .../openid-connect/userinfo answers the Bearer token's own sub and
//   preferred_username; .../openid-connect/token with grant_type=refresh_token mints a new access
//   and refresh token for the refresh token's sub and session. Tokens are unsigned JWTs.
package ar.com.pelbefen.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CourtSites implements StubServers.Site {
    private static final String API = "/iol-api/api/expedientes/";
    private static final String ISSUER = "https://eje.juscaba.gob.ar/auth/realms/IOL-CABA";
    private static final String OPENID = "/auth/realms/IOL-CABA/protocol/openid-connect/";

    @Override
    public StubServers.Response handle(StubServers.Request request) throws Exception {
        if ("eje.juscaba.gob.ar".equals(request.host) && request.path.startsWith("/iol-api/")) return eje(request);
        if ("eje.juscaba.gob.ar".equals(request.host) && (OPENID + "userinfo").equals(request.path)) {
            JSONObject claims = claims(request.bearer());
            if (!ISSUER.equals(claims.optString("iss")) || claims.optString("sub").isEmpty()
                    || claims.optLong("exp") <= System.currentTimeMillis() / 1000L) {
                return StubServers.Response.json(401, new JSONObject().put("error", "invalid_token"));
            }
            return StubServers.Response.json(200, new JSONObject().put("sub", claims.getString("sub"))
                    .put("preferred_username", claims.optString("preferred_username")));
        }
        if ("eje.juscaba.gob.ar".equals(request.host) && (OPENID + "token").equals(request.path)
                && "POST".equals(request.method)) {
            return token(request.form());
        }
        if (!"GET".equals(request.method)) return null;
        File folder = StubServers.setting("stubs.court.documents");
        if (folder == null) return null;
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> pair : request.query.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(pair.getKey()).append('=').append(pair.getValue());
        }
        return file(new File(folder, request.host + request.path + query));
    }

    private static StubServers.Response eje(StubServers.Request request) throws Exception {
        if (request.bearer().isEmpty()) return StubServers.Response.json(401, new JSONObject().put("error", "unauthorized"));
        File data = StubServers.setting("stubs.eje.data");
        JSONArray cases = data == null ? new JSONArray()
                : new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getJSONArray("cases");
        String path = request.path;
        if ((API + "lista").equals(path) && "POST".equals(request.method)) {
            JSONObject info = new JSONObject(request.form().getOrDefault("info", "{}"));
            JSONObject filter = new JSONObject(info.optString("filter", "{}"));
            Set<String> wanted = null;
            if (filter.has("listaCuij")) {
                wanted = new HashSet<>();
                JSONArray list = new JSONArray(filter.getString("listaCuij"));
                for (int i = 0; i < list.length(); i++) wanted.add(list.getString(i).toUpperCase(Locale.ROOT));
            }
            JSONArray found = new JSONArray();
            for (int i = 0; i < cases.length(); i++) {
                JSONObject item = cases.getJSONObject(i);
                String cuij = item.optString("identificador", item.optString("cuij")).toUpperCase(Locale.ROOT);
                if (wanted == null || wanted.contains(cuij)) found.put(without(item, "actuaciones"));
            }
            return page(found, info.optInt("page"), info.optInt("size", 10));
        }
        if (!"GET".equals(request.method)) return null;
        if ((API + "encabezado").equals(path)) {
            JSONObject item = find(cases, request.query.getOrDefault("expId", ""));
            return item == null ? null : StubServers.Response.json(200, without(item, "actuaciones"));
        }
        if ((API + "actuaciones").equals(path)) {
            JSONObject item = find(cases, new JSONObject(request.query.getOrDefault("filtro", "{}")).optString("expId"));
            if (item == null) return null;
            JSONArray movements = item.optJSONArray("actuaciones") == null ? new JSONArray() : item.getJSONArray("actuaciones");
            JSONArray content = new JSONArray();
            for (int i = 0; i < movements.length(); i++) content.put(without(movements.getJSONObject(i), "pdf"));
            return page(content, Integer.parseInt(request.query.getOrDefault("page", "0")),
                    Integer.parseInt(request.query.getOrDefault("size", "10")));
        }
        if ((API + "actuaciones/pdf").equals(path)) {
            JSONObject datos = new JSONObject(request.query.getOrDefault("datos", "{}"));
            JSONObject item = find(cases, datos.optString("expId"));
            JSONArray movements = item == null ? null : item.optJSONArray("actuaciones");
            for (int i = 0; movements != null && i < movements.length(); i++) {
                JSONObject movement = movements.getJSONObject(i);
                String id = movement.optString("actId", movement.optString("notaId"));
                if (!id.isEmpty() && id.equals(datos.optString("actId")) && movement.has("pdf")) {
                    return file(new File(data.getParentFile(), movement.getString("pdf")));
                }
            }
        }
        return null;
    }

    /** One page of a list, as the EJE API pages its lists. */
    private static StubServers.Response page(JSONArray all, int page, int size) throws Exception {
        JSONArray content = new JSONArray();
        for (int i = page * size; i < Math.min(all.length(), (page + 1) * size); i++) content.put(all.get(i));
        return StubServers.Response.json(200, new JSONObject().put("content", content).put("number", page)
                .put("size", size).put("totalElements", all.length())
                .put("totalPages", (all.length() + size - 1) / size));
    }

    private static StubServers.Response token(Map<String, String> form) throws Exception {
        if (!"refresh_token".equals(form.get("grant_type"))) {
            return StubServers.Response.json(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
        JSONObject refresh = claims(form.getOrDefault("refresh_token", ""));
        long now = System.currentTimeMillis() / 1000L;
        if (refresh.optString("sub").isEmpty() || refresh.optLong("exp") <= now) {
            return StubServers.Response.json(400, new JSONObject().put("error", "invalid_grant"));
        }
        String session = refresh.optString("session_state");
        JSONObject claims = new JSONObject().put("iss", ISSUER).put("azp", "iol-ui")
                .put("sub", refresh.getString("sub")).put("preferred_username", refresh.optString("preferred_username"))
                .put("session_state", session);
        return StubServers.Response.json(200, new JSONObject()
                .put("access_token", jwt(new JSONObject(claims.toString()).put("typ", "Bearer").put("exp", now + 300)))
                .put("expires_in", 300).put("token_type", "Bearer")
                .put("refresh_token", jwt(claims.put("typ", "Refresh").put("exp", now + 1800)))
                .put("refresh_expires_in", 1800).put("session_state", session));
    }

    private static StubServers.Response file(File file) throws Exception {
        if (!file.isFile()) return null;
        byte[] body = Files.readAllBytes(file.toPath());
        boolean pdf = new String(body, 0, Math.min(4, body.length), StandardCharsets.ISO_8859_1).equals("%PDF");
        return StubServers.Response.bytes(200, pdf ? "application/pdf" : "text/html; charset=utf-8", body);
    }

    private static JSONObject find(JSONArray cases, String expId) throws Exception {
        for (int i = 0; i < cases.length(); i++) {
            if (cases.getJSONObject(i).optString("expId").equals(expId)) return cases.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject without(JSONObject item, String name) throws Exception {
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals(name)) copy.put(key, item.get(key));
        }
        return copy;
    }

    /** The payload of an unsigned JWT, or an empty object. */
    private static JSONObject claims(String token) {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    private static String jwt(JSONObject claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".c3RhbmQtaW4";
    }
}
