// Stand-in for the servers and sites the app talks to, which can't be reached here (see README,
// "Stand-ins"): one HTTPS proxy on this machine's loopback address. The app's connections reach
// it through the JVM's https.proxyHost/https.proxyPort; it ends each CONNECT tunnel itself with a
// certificate made at start for the stand-ins' host names, which only javax.net.ssl.trustStore
// (set here) trusts, and hands each request to the stand-in of its host. A host with no
// stand-in is refused, as an unreachable one would be.
package ar.com.pelbefen.stubs;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StubServers {
    /** One stand-in: answers the requests for its hosts. */
    public interface Site {
        Response handle(Request request) throws Exception;
    }

    /** One request as the stand-in received it; header names are lower-cased. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String target, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            int mark = target.indexOf('?');
            this.path = mark < 0 ? target : target.substring(0, mark);
            this.query = mark < 0 ? Collections.emptyMap() : StubServers.form(target.substring(mark + 1));
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** The Authorization header's Bearer token, trimmed; empty when there is none. */
        public String bearer() {
            String value = header("Authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : "";
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws Exception {
            return body.length == 0 ? new JSONObject() : new JSONObject(text());
        }

        /** The body read as an HTML form (application/x-www-form-urlencoded). */
        public Map<String, String> form() {
            return StubServers.form(text());
        }

        @Override
        public String toString() {
            return method + " " + host + path;
        }
    }

    /** One answer: a status, headers and a body. */
    public static final class Response {
        public final int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        public static Response json(int status, JSONObject body) {
            return new Response(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response bytes(int status, String contentType, byte[] body) {
            return new Response(status, contentType, body);
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final String PASSWORD = "stand-in";
    private static final Map<String, Site> SITES = new LinkedHashMap<>();
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static SSLContext tls;
    private static int port;

    private StubServers() {}

    /**
     * Starts the proxy once for this process, registers every stand-in and points the JVM's HTTPS
     * connections at it. Later calls only point them at it again.
     */
    public static synchronized void start() throws Exception {
        if (port == 0) {
            site(new LicenseServer(), "license-primary.example", "license-backup.example");
            site(new UsageLimitsServer(), "api-one.example", "api-two.example");
            site(new ScanCoordinationServer(), "scan-primary.example", "scan-fallback.example");
            site(new ScanCloudServer(), "api.scan-cloud.example");
            site(new UpdateServer(), "updates.example");
            site(new CourtSites(), "pjn.gov.ar", "scba.gov.ar", "juscaba.gob.ar");
            File keys = certificate();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(keys, "server.p12"))) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
            managers.init(store, PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            port = server.getLocalPort();
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        Thread connection = new Thread(() -> serve(socket), "stub-connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException error) {
                        return;
                    }
                }
            }, "stub-servers");
            accept.setDaemon(true);
            accept.start();
            System.setProperty("javax.net.ssl.trustStore", new File(keys, "trust.p12").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** Every request the stand-ins received, as "METHOD host/path", oldest first. */
    public static List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    /** The stand-in registered for a host (or a parent domain of it), or null. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Site> T site(String host) {
        for (String name = host.toLowerCase(Locale.ROOT); !name.isEmpty(); ) {
            Site site = SITES.get(name);
            if (site != null) return (T) site;
            int dot = name.indexOf('.');
            name = dot < 0 ? "" : name.substring(dot + 1);
        }
        return null;
    }

    /** A file or folder named by a system property (a setting of the stand-ins), or null. */
    static File setting(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? null : new File(value);
    }

    private static void site(Site site, String... hosts) {
        for (String host : hosts) SITES.put(host, site);
    }

    /** A key pair for every stand-in host, made with the JDK's keytool, and a trust store holding only its certificate. */
    private static File certificate() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "pelbefen-stubs-" + ProcessHandle.current().pid());
        File server = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        if (trust.isFile()) return dir;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No pude crear " + dir);
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
        StringBuilder names = new StringBuilder();
        for (String host : SITES.keySet()) {
            names.append(names.length() == 0 ? "" : ",").append("dns:").append(host);
            if (!host.endsWith(".example")) names.append(",dns:*.").append(host);
        }
        keytool(keytool, "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=PelbeFen stand-in servers", "-ext", "SAN=" + names,
                "-keystore", server.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        File cert = new File(dir, "server.cer");
        keytool(keytool, "-exportcert", "-alias", "stubs", "-keystore", server.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "stubs", "-file", cert.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        return dir;
    }

    private static void keytool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool: " + new String(output, StandardCharsets.UTF_8));
    }

    private static void serve(Socket socket) {
        try (Socket plain = socket) {
            InputStream in = new BufferedInputStream(plain.getInputStream());
            String[] connect = line(in).split(" ");
            while (!line(in).isEmpty()) { /* the proxy request's headers */ }
            String authority = connect.length > 1 ? connect[1] : "";
            String host = authority.contains(":") ? authority.substring(0, authority.lastIndexOf(':')) : authority;
            OutputStream out = plain.getOutputStream();
            if (!"CONNECT".equals(connect[0]) || !authority.endsWith(":443") || site(host) == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            REQUESTS.add("CONNECT " + authority);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, true)) {
                secure.setUseClientMode(false);
                InputStream request = new BufferedInputStream(secure.getInputStream());
                OutputStream response = secure.getOutputStream();
                while (exchange(host.toLowerCase(Locale.ROOT), request, response)) { /* keep-alive */ }
            }
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    /** Reads one request and writes its answer; false once the connection ends. */
    private static boolean exchange(String host, InputStream in, OutputStream out) throws Exception {
        String first = line(in);
        if (first.isEmpty()) return false;
        String[] parts = first.split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        byte[] body;
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                chunks.write(in.readNBytes(size));
                line(in);
            }
            while (!line(in).isEmpty()) { /* trailers */ }
            body = chunks.toByteArray();
        } else {
            body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        }
        Request request = new Request(parts[0], host, parts.length > 1 ? parts[1] : "/", headers, body);
        REQUESTS.add(request.toString());
        Response response;
        try {
            response = site(host).handle(request);
        } catch (Exception error) {
            response = Response.json(500, new JSONObject().put("ok", false).put("error", String.valueOf(error)));
        }
        if (response == null) response = Response.json(404, new JSONObject().put("ok", false).put("error", "not_found"));
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(" Stand-in\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        boolean bodyless = "HEAD".equals(request.method) || response.status == 204 || response.status == 304;
        head.append("Content-Length: ").append(bodyless ? 0 : response.body.length).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!bodyless) out.write(response.body);
        out.flush();
        return !"close".equalsIgnoreCase(headers.get("connection"));
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
