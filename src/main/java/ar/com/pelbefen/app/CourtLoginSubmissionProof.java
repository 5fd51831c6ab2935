/*
 * Holds a one-shot proof that a login form submission seen in a page belongs to an earlier arming.
 * arm records the expected nonce, URL, origin, document start time and ticket for one of two
 * recognized identity-provider pages. observe then marks the proof accepted when a matching JSON
 * message arrives from that origin within 90 seconds, and confirmed checks acceptance against the
 * caller's nonce and ticket in the same window. All methods synchronize on the instance.
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.net.URLDecoder;

import org.json.JSONObject;

final class CourtLoginSubmissionProof {
    private String nonce = "", url = "", origin = "", ticket = "";
    private double documentStartedAt;
    private long armedAt;
    private boolean accepted;

    /**
     * Clearing first means a rejected arm leaves nothing from a previous arm. The nonce must be 36
     * lowercase hex or hyphen characters, and the URL must use https, with no explicit port, user
     * info or fragment.
     */
    synchronized boolean arm(String nonce, String url, double documentStartedAt, String ticket, long armedAt) {
        clear();
        if (nonce == null || !nonce.matches("[a-f0-9-]{36}") || ticket == null || ticket.isEmpty()
                || !Double.isFinite(documentStartedAt) || documentStartedAt <= 0 || armedAt <= 0) return false;
        try {
            URI uri = new URI(url);
            if (!"https".equals(uri.getScheme()) || uri.getPort() != -1
                    || uri.getUserInfo() != null || uri.getFragment() != null) return false;
            String host = uri.getHost(), path = uri.getPath();
            boolean eje = "eje.juscaba.gob.ar".equals(host)
                    && path.matches("/auth/realms/IOL-CABA/(?:protocol/openid-connect/auth|login-actions/authenticate)");
            boolean mev = "login.buenosaires.gob.ar".equals(host)
                    && path.matches("/auth/realms/mail/(?:protocol/openid-connect/auth|login-actions/authenticate)");
            if (!eje && !mev) return false;
            // The query must carry client_id exactly once, matching the client for that host.
            if (!clientMatches(uri, eje ? "iol-ui" : "mail-idp")) return false;
            this.nonce = nonce;
            this.url = url;
            // The origin comes from the host alone and is later compared as an exact string.
            origin = "https://" + host;
            this.documentStartedAt = documentStartedAt;
            this.ticket = ticket;
            this.armedAt = armedAt;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The proof must be armed and not yet accepted, and the message must be a request from the
     * armed origin. It must arrive within 90 seconds of arming (armed at 1000 accepts up to 91000)
     * and be at most 16384 characters.
     */
    synchronized void observe(String value, String sourceOrigin, boolean request, long observedAt) {
        if (nonce.isEmpty() || accepted || !request || !origin.equals(sourceOrigin)
                || observedAt < armedAt || observedAt - armedAt > 90_000
                || value == null || value.length() > 16_384) return;
        try {
            JSONObject json = new JSONObject(value);
            Object start = json.opt("documentStartedAt");
            // documentStartedAt must be a JSON number equal to the armed double exactly; the
            // string "123" is rejected.
            if (!"pelbefen-owned-submit".equals(json.optString("type"))
                    || !nonce.equals(json.optString("nonce"))
                    || !url.equals(json.optString("url"))
                    || !(start instanceof Number) || !Double.isFinite(((Number) start).doubleValue())
                    || documentStartedAt != ((Number) start).doubleValue()) return;
            // Acceptance persists until clear or the next arm.
            accepted = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the same 90-second window measured from armedAt; a null expected nonce or ticket never
     * matches.
     */
    synchronized boolean confirmed(String expectedNonce, String expectedTicket, long confirmedAt) {
        return accepted && nonce.equals(expectedNonce) && ticket.equals(expectedTicket)
                && confirmedAt >= armedAt && confirmedAt - armedAt <= 90_000;
    }

    synchronized void clear() {
        nonce = url = origin = ticket = "";
        documentStartedAt = 0;
        armedAt = 0;
        accepted = false;
    }

    /**
     * Names and values are URL-decoded; a pair without "=" counts with an empty value.
     * "client_id=iol-ui&client_id=x" counts 2 and fails. Malformed percent escapes throw into
     * arm's catch.
     */
    private static boolean clientMatches(URI uri, String expectedClient) throws Exception {
        int clients = 0;
        String clientId = "";
        for (String item : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
            String[] pair = item.split("=", 2);
            if (!"client_id".equals(URLDecoder.decode(pair[0], "UTF-8"))) continue;
            clients++;
            clientId = pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "";
        }
        return clients == 1 && expectedClient.equals(clientId);
    }
}
