package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 21: PelbefenApiTransport.request/beginUpload/writeUploadChunk/releaseUpload/readResponseChunk. */
@RunWith(AppHostRunner.class)
public class ApiTransportTest {
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void disallowedHostIsRefusedWhileAChunkedUploadIsCounted() throws Exception {
        AppHost host = AppHost.start();
        JSONObject refused = host.call("PelbefenApiTransport", "request",
                new JSONObject().put("url", "https://evil.test/license-api/me").put("method", "GET"));
        assertFalse(refused.getBoolean("success"));
        assertEquals("La URL no pertenece a la API de PelbeFen.", refused.getJSONObject("error").getString("message"));

        JSONObject begun = host.call("PelbefenApiTransport", "beginUpload", new JSONObject().put("byteLength", 10));
        String ref = begun.getJSONObject("data").getString("uploadRef");
        JSONObject first = host.call("PelbefenApiTransport", "writeUploadChunk",
                new JSONObject().put("uploadRef", ref).put("offset", 0).put("data", b64("hello")));
        assertEquals(first.toString(), 5, first.getJSONObject("data").getLong("nextOffset"));
        assertFalse(first.getJSONObject("data").getBoolean("complete"));
        JSONObject second = host.call("PelbefenApiTransport", "writeUploadChunk",
                new JSONObject().put("uploadRef", ref).put("offset", 5).put("data", b64("world")));
        assertEquals(10, second.getJSONObject("data").getLong("nextOffset"));
        assertTrue(second.getJSONObject("data").getBoolean("complete"));
        JSONObject released = host.call("PelbefenApiTransport", "releaseUpload", new JSONObject().put("uploadRef", ref));
        assertTrue(released.toString(), released.getJSONObject("data").getBoolean("released"));
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        JSONObject error = answer.getJSONObject("error");
        return error.optString("code") + ": " + error.getString("message");
    }

    private static JSONObject request(String url, String method) throws Exception {
        return new JSONObject().put("url", url).put("method", method);
    }

    @Test
    public void requestsOutsideTheApiOrWithForbiddenPartsAreRefusedBeforeAnyConnection() throws Exception {
        AppHost host = AppHost.start();
        String api = "https://api-one.example/license-api/";
        assertEquals("invalid_request: La URL no pertenece a la API de PelbeFen.",
                error(host.call("PelbefenApiTransport", "request", request("http://api-one.example/license-api/me", "GET"))));
        assertEquals("invalid_request: La URL no pertenece a la API de PelbeFen.",
                error(host.call("PelbefenApiTransport", "request", request("https://api-one.example/other/me", "GET"))));
        assertEquals("invalid_request: La URL no pertenece a la API de PelbeFen.",
                error(host.call("PelbefenApiTransport", "request", request("https://api-one.example:8443/license-api/me", "GET"))));
        assertEquals("invalid_request: Operacion de la API no permitida.",
                error(host.call("PelbefenApiTransport", "request", request(api + "a/../me", "GET"))));
        assertEquals("invalid_request: Metodo HTTP no permitido.",
                error(host.call("PelbefenApiTransport", "request", request(api + "me", "TRACE"))));
        assertEquals("invalid_request: GET y HEAD no admiten cuerpo.",
                error(host.call("PelbefenApiTransport", "request", request(api + "me", "GET").put("body", "{}"))));
        assertEquals("invalid_request: Header HTTP no permitido: Cookie",
                error(host.call("PelbefenApiTransport", "request",
                        request(api + "me", "GET").put("headers", new JSONObject().put("Cookie", "a=b")))));
        assertEquals("invalid_request: Valor de header HTTP invalido.",
                error(host.call("PelbefenApiTransport", "request",
                        request(api + "me", "GET").put("headers", new JSONObject().put("Accept", "a\r\nX: y")))));
    }

    @Test
    public void uploadsTakeChunksInOrderWithinTheirSizeAndAreSpentByOneRequest() throws Exception {
        AppHost host = AppHost.start();
        assertEquals("invalid_request: byteLength debe estar entre 0 y 50 MiB.",
                error(host.call("PelbefenApiTransport", "beginUpload", new JSONObject())));
        String ref = host.call("PelbefenApiTransport", "beginUpload", new JSONObject().put("byteLength", 4))
                .getJSONObject("data").getString("uploadRef");
        JSONObject chunk = new JSONObject().put("uploadRef", ref).put("data", b64("ab"));
        assertEquals("invalid_request: El chunk no continua la carga privada.",
                error(host.call("PelbefenApiTransport", "writeUploadChunk", new JSONObject(chunk.toString()).put("offset", 1))));
        assertTrue(host.call("PelbefenApiTransport", "writeUploadChunk", new JSONObject(chunk.toString()).put("offset", 0)).getBoolean("success"));
        JSONObject post = request("https://license-primary.example/license-api/limits/check", "POST").put("bodyRef", ref);
        assertEquals("invalid_state: La carga privada esta incompleta.",
                error(host.call("PelbefenApiTransport", "request", post)));
        assertEquals("invalid_request: El chunk supera el tamano declarado.",
                error(host.call("PelbefenApiTransport", "writeUploadChunk",
                        new JSONObject().put("uploadRef", ref).put("offset", 2).put("data", b64("cde")))));
        assertTrue(host.call("PelbefenApiTransport", "writeUploadChunk",
                new JSONObject().put("uploadRef", ref).put("offset", 2).put("data", b64("cd"))).getBoolean("success"));
        // The licence stand-in answers the uploaded body with its refusal, small enough to come back
        // inline; the request spends the upload.
        JSONObject answer = host.call("PelbefenApiTransport", "request", post, 30_000, null).getJSONObject("data");
        assertEquals(402, answer.getInt("status"));
        assertFalse(answer.getBoolean("ok"));
        assertFalse(answer.getBoolean("chunked"));
        assertEquals("application/json", answer.getJSONObject("headers").getString("content-type"));
        assertEquals("license_required", new JSONObject(answer.getString("body")).getJSONObject("error").getString("code"));
        assertEquals(answer.getString("body").length(), answer.getLong("byteLength"));
        assertTrue(StubServers.requests().contains("POST license-primary.example/license-api/limits/check"));
        assertFalse(host.call("PelbefenApiTransport", "releaseUpload", new JSONObject().put("uploadRef", ref))
                .getJSONObject("data").getBoolean("released"));
        assertEquals("invalid_request: Respuesta privada desconocida.",
                error(host.call("PelbefenApiTransport", "readResponseChunk", new JSONObject().put("responseRef", "rs-x"))));
    }
}
