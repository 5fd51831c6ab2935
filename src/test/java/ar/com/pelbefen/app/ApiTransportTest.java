/*
 * Exercises PelbefenApiTransport through the bridge: requests are checked for URL, method, body
 * and headers before any connection is made. Bodies can be uploaded in chunks under an uploadRef,
 * which a request names as bodyRef and spends. Large answers come back chunked under a
 * responseRef, read by offset and then released with ackResponse. Errors are compared as "code:
 * message".
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import ar.com.pelbefen.stubs.StubServers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 21: PelbefenApiTransport.request/beginUpload/writeUploadChunk/releaseUpload/readResponseChunk/ackResponse. */
@RunWith(AppHostRunner.class)
public class ApiTransportTest {
    /**
     * Encodes with the platform charset; the texts passed here are ASCII, so the bytes match their
     * UTF-8 form, and NO_WRAP keeps line breaks out of the value.
     */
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

    /**
     * Asserts the call failed and joins code and message; optString makes an answer without a code
     * read as ": message".
     */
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
        // Requests must be https, on this host's default port and under /license-api/; plain http,
        // another path and port 8443 are all refused as outside the API.
        String api = "https://api-one.example/license-api/";
        assertEquals("invalid_request: La URL no pertenece a la API de PelbeFen.",
                error(host.call("PelbefenApiTransport", "request", request("http://api-one.example/license-api/me", "GET"))));
        assertEquals("invalid_request: La URL no pertenece a la API de PelbeFen.",
                error(host.call("PelbefenApiTransport", "request", request("https://api-one.example/other/me", "GET"))));
        assertEquals("invalid_request: La URL no pertenece a la API de PelbeFen.",
                error(host.call("PelbefenApiTransport", "request", request("https://api-one.example:8443/license-api/me", "GET"))));
        // A dot-segment path ("a/../me") is refused as a disallowed operation rather than
        // resolved.
        assertEquals("invalid_request: Operacion de la API no permitida.",
                error(host.call("PelbefenApiTransport", "request", request(api + "a/../me", "GET"))));
        assertEquals("invalid_request: Metodo HTTP no permitido.",
                error(host.call("PelbefenApiTransport", "request", request(api + "me", "TRACE"))));
        // A body on GET, a Cookie header and a header value with CR LF are each refused by name
        // before sending.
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
        // With no byteLength, the declared size falls outside the allowed 0 to 50 MiB range.
        assertEquals("invalid_request: byteLength debe estar entre 0 y 50 MiB.",
                error(host.call("PelbefenApiTransport", "beginUpload", new JSONObject())));
        // A cloud document over 256 KiB goes up in two chunks and comes back in chunks.
        byte[] document = new JSONObject().put("notes", "n".repeat(300_000)).toString().getBytes(StandardCharsets.UTF_8);
        String head = Base64.encodeToString(Arrays.copyOfRange(document, 0, 150_000), Base64.NO_WRAP);
        String tail = Base64.encodeToString(Arrays.copyOfRange(document, 150_000, document.length), Base64.NO_WRAP);
        String ref = host.call("PelbefenApiTransport", "beginUpload", new JSONObject().put("byteLength", document.length))
                .getJSONObject("data").getString("uploadRef");
        JSONObject chunk = new JSONObject().put("uploadRef", ref).put("data", head);
        // The upload is at offset 0, so a chunk at offset 1 is refused as not continuing it; only
        // the next write, at 0, succeeds.
        assertEquals("invalid_request: El chunk no continua la carga privada.",
                error(host.call("PelbefenApiTransport", "writeUploadChunk", new JSONObject(chunk.toString()).put("offset", 1))));
        assertTrue(host.call("PelbefenApiTransport", "writeUploadChunk", new JSONObject(chunk.toString()).put("offset", 0)).getBoolean("success"));
        // The POST adds base_version=0 and a fresh write_id to the raw-v1 URL and names the upload
        // as its body through bodyRef.
        String data = "https://api.scan-cloud.example/license-api/extension-data?format=raw-v1";
        JSONObject auth = new JSONObject().put("Authorization", "Bearer " + UUID.randomUUID());
        JSONObject post = request(data + "&base_version=0&write_id=" + UUID.randomUUID(), "POST")
                .put("headers", auth).put("bodyRef", ref);
        // With only the head written, the request fails with invalid_state and leaves the upload
        // open: the tail can still be written afterwards.
        assertEquals("invalid_state: La carga privada esta incompleta.",
                error(host.call("PelbefenApiTransport", "request", post)));
        // The tail plus one extra byte would end at 150_000 + 150_013 = 300_013, past the declared
        // 300_012, so it is refused; the offset stays at 150_000 for the next write.
        assertEquals("invalid_request: El chunk supera el tamano declarado.",
                error(host.call("PelbefenApiTransport", "writeUploadChunk",
                        new JSONObject().put("uploadRef", ref).put("offset", 150_000).put("data", tail + b64("}")))));
        assertTrue(host.call("PelbefenApiTransport", "writeUploadChunk",
                new JSONObject().put("uploadRef", ref).put("offset", 150_000).put("data", tail)).getBoolean("success"));
        // The cloud stand-in keeps the uploaded document and answers inline; the request spends the upload.
        JSONObject written = host.call("PelbefenApiTransport", "request", post, 30_000, null).getJSONObject("data");
        assertEquals(written.toString(), 200, written.getInt("status"));
        assertFalse(written.getBoolean("chunked"));
        assertEquals(1, new JSONObject(written.getString("body")).getLong("version"));
        // The server's request log confirms the POST reached the extension-data path.
        assertTrue(StubServers.requests().contains("POST api.scan-cloud.example/license-api/extension-data"));
        // The successful request spent the upload, so releasing it afterwards answers released
        // false.
        assertFalse(host.call("PelbefenApiTransport", "releaseUpload", new JSONObject().put("uploadRef", ref))
                .getJSONObject("data").getBoolean("released"));

        // The GET answer is chunked: the inline body is empty, and the answer carries the size,
        // the SHA-256 and the version header of the stored document instead.
        JSONObject read = host.call("PelbefenApiTransport", "request",
                request(data, "GET").put("headers", auth), 30_000, null).getJSONObject("data");
        assertTrue(read.toString(), read.getBoolean("chunked"));
        assertEquals("", read.getString("body"));
        assertEquals("1", read.getJSONObject("headers").getString("x-pelbefen-cloud-version"));
        assertEquals(document.length, read.getLong("byteLength"));
        StringBuilder sha256 = new StringBuilder();
        // Lower-case hex of the document's SHA-256, computed locally to compare with the
        // transport's.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(document)) sha256.append(String.format("%02x", value));
        assertEquals(sha256.toString(), read.getString("sha256"));
        String responseRef = read.getString("responseRef");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each read starts at the bytes received so far and asks for at most 128 KiB (131_072):
        // 300_012 bytes come as 131_072 + 131_072 + 37_868, so three reads, the last marked
        // complete.
        int chunks = 0;
        for (JSONObject part = null; part == null || !part.getBoolean("complete"); chunks++) {
            part = host.call("PelbefenApiTransport", "readResponseChunk", new JSONObject().put("responseRef", responseRef)
                    .put("offset", body.size()).put("maxBytes", 128 * 1024)).getJSONObject("data");
            // Each chunk echoes the offset it was read from, and its nextOffset equals the total
            // received once it is appended.
            assertEquals(body.size(), part.getLong("offset"));
            body.write(Base64.decode(part.getString("data"), Base64.NO_WRAP));
            assertEquals(body.size(), part.getLong("nextOffset"));
        }
        assertEquals(3, chunks);
        assertArrayEquals(document, body.toByteArray());
        // Acknowledging releases the response; after that, reading the same responseRef is refused
        // as unknown.
        assertTrue(host.call("PelbefenApiTransport", "ackResponse", new JSONObject().put("responseRef", responseRef))
                .getJSONObject("data").getBoolean("released"));
        assertEquals("invalid_request: Respuesta privada desconocida.",
                error(host.call("PelbefenApiTransport", "readResponseChunk", new JSONObject().put("responseRef", responseRef))));
    }
}
