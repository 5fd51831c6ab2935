/*
 * Sorts court-portal traffic for three sources, "pjn", "mev" and "eje", into a ResponseDisposition
 * and decides when to probe, retry or re-announce a session. classifyResponse and
 * classifyRenderedPage both rely on normalize, which folds text to upper case without accents,
 * then test it against the signal regexes. urlPriority scores URLs per source, and that score
 * drives which remembered URLs are kept and in what order. The timing helpers are pure functions
 * of epoch milliseconds and share no state; a timestamp of zero or less means "never happened".
 */
package ar.com.pelbefen.app;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

final class CourtSessionPolicy {
    /**
     * Thirty minutes; after a known session loss, the source is not rechecked sooner than this.
     */
    static final long CLOSED_SESSION_RECHECK_MS = 30L * 60_000L;

    private CourtSessionPolicy() { }

    /**
     * Suppresses a repeat announcement only inside the first minute after an AUTHENTICATED result.
     * A missing timestamp, or a clock that went backwards, always announces.
     */
    static boolean shouldAnnounceAuthentication(long now, long authenticatedAt, String disposition) {
        return !ResponseDisposition.AUTHENTICATED.name().equals(disposition)
                || authenticatedAt <= 0L
                || now < authenticatedAt
                || now - authenticatedAt >= 60_000L;
    }

    /**
     * Asks for a pickup one minute before the interval runs out. For example, with intervalMs of
     * 15 minutes, an authentication 14 minutes old gives 14 >= 14, so the result is true. Any
     * disposition other than AUTHENTICATED also gives true.
     */
    static boolean probeNeedsPickup(long now, long authenticatedAt,
                                    String disposition, long intervalMs) {
        return !ResponseDisposition.AUTHENTICATED.name().equals(disposition)
                || authenticatedAt <= 0L
                || now < authenticatedAt
                || now - authenticatedAt >= intervalMs - 60_000L;
    }

    /**
     * Loss is checked first, so a recent SESSION_LOST reports "closed" even if an authentication
     * also falls inside the window. For example, with a 10-minute window, lostAt 100000 ms before
     * nowMs and a SESSION_LOST disposition, the result is "closed".
     */
    static String coordinationState(String disposition, long lostAt,
                                    long authenticatedAt, long nowMs, long windowMs) {
        if (lostAt > 0L && lostAt <= nowMs && nowMs - lostAt <= windowMs
                && ResponseDisposition.SESSION_LOST.name().equals(disposition)) {
            return "closed";
        }
        // An authentication counts if it is inside the window, unless the disposition is
        // SESSION_LOST and the loss came after it.
        if (authenticatedAt > 0L && authenticatedAt <= nowMs
                && nowMs - authenticatedAt <= windowMs
                && (!ResponseDisposition.SESSION_LOST.name().equals(disposition)
                || lostAt < authenticatedAt)) {
            return "authenticated";
        }
        return "inconclusive";
    }

    static boolean shouldAttemptSource(long now, long lastAttemptAt,
                                       long minIntervalMs) {
        // A source that was never attempted may go now.
        if (lastAttemptAt <= 0L) return true;
        long interval = Math.max(0L, minIntervalMs);
        // A last attempt in the future, from clock skew, blocks the attempt rather than letting it
        // run early.
        if (now < lastAttemptAt) return false;
        return now - lastAttemptAt >= interval;
    }

    static boolean shouldAttemptSource(long now, long lastAttemptAt,
                                       long minIntervalMs, long lastSessionLostAt,
                                       String knownState) {
        // After a known loss that came at or after the last attempt, the wait is measured from the
        // loss and lasts at least CLOSED_SESSION_RECHECK_MS. For example, with a 5-minute minimum,
        // 10 minutes after the loss the result is false, and 30 minutes after it is true.
        if (ResponseDisposition.SESSION_LOST.name().equals(knownState)
                && lastSessionLostAt > 0L && lastSessionLostAt >= lastAttemptAt) {
            return shouldAttemptSource(now, lastSessionLostAt,
                    Math.max(minIntervalMs, CLOSED_SESSION_RECHECK_MS));
        }
        return shouldAttemptSource(now, lastAttemptAt, minIntervalMs);
    }

    static boolean shouldAttemptOneRetry(long now, long retryAt,
                                         String disposition, long throttledAt) {
        // Allows the retry only while the scheduled retry time has not passed, only for a
        // transient failure, and never in the same millisecond that throttling was recorded.
        return now > 0L
                && retryAt >= now
                && ResponseDisposition.TRANSIENT_FAILURE.name().equals(disposition)
                && throttledAt != now;
    }

    static String chooseRememberedUrl(String source, String currentUrl,
                                      String candidateUrl) {
        // The candidate wins ties. For example, current 350 and candidate 400 picks the candidate;
        // a candidate scoring 0 keeps a current URL that scores above 0; if both score 0, the
        // result is "".
        String s = normalizeSource(source);
        int candidate = urlPriority(s, candidateUrl);
        if (candidate <= 0) return urlPriority(s, currentUrl) > 0 ? currentUrl : "";
        return candidate >= urlPriority(s, currentUrl) ? candidateUrl : currentUrl;
    }

    static String[] mergeRememberedUrls(String source, String[] current,
                                        String candidateUrl, boolean preferredOnly,
                                        int maxUrls) {
        String s = normalizeSource(source);
        // The cap is held between 1 and 5 whatever maxUrls says.
        int maximum = Math.max(1, Math.min(5, maxUrls));
        // The LinkedHashSet drops duplicates and keeps insertion order, so the first URL stays the
        // preferred one.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (current != null) {
            for (String existing : current) {
                // Existing entries that score 0 for this source are dropped here.
                if (urlPriority(s, existing) > 0) {
                    values.add(existing);
                }
            }
        }
        if (urlPriority(s, candidateUrl) > 0) {
            // With preferredOnly, the candidate moves to the front and the overflow is cut from
            // the end. For example, with a maximum of 3, [a,b,c] plus d gives [d,a,b].
            if (preferredOnly) {
                ArrayList<String> ordered = new ArrayList<>();
                ordered.add(candidateUrl);
                for (String existing : values) {
                    if (!candidateUrl.equals(existing)) ordered.add(existing);
                }
                values.clear();
                values.addAll(ordered);
            } else if (values.size() < maximum) {
                values.add(candidateUrl);
            }
        }
        ArrayList<String> result = new ArrayList<>();
        for (String value : values) {
            if (result.size() >= maximum) break;
            result.add(value);
        }
        return result.toArray(new String[0]);
    }

    static boolean confirmsSuspectedSessionLoss(int observations, long firstAt,
                                                long now, long confirmationMs) {
        // Confirms only while the first suspicious observation is still no older than
        // confirmationMs; a negative window acts as zero.
        return observations > 0
                && firstAt > 0L
                && now >= firstAt
                && now - firstAt <= Math.max(0L, confirmationMs);
    }

    static boolean wakeLeaseIsFresh(long now, long baseTime, long editTime, long maxAgeMs) {
        // The edit time takes precedence over the base time when it is set.
        long time = editTime > 0L ? editTime : baseTime;
        return now > 0L && time > 0L && now >= time && now - time <= Math.max(0L, maxAgeMs);
    }

    static String choosePortalEntryUrl(String source, String trustedUrl,
                                       String rememberedUrl, String entryHost,
                                       boolean mevSessionPinned) {
        String s = normalizeSource(source);
        // The remembered URL is used only for "mev" with a pinned session, when entryHost matches
        // the enum name (case-insensitively), and when the trusted URL is that source's login
        // page; otherwise the trusted URL is returned, with null turned into "".
        if (mevSessionPinned && "mev".equals(s)
                && ResponseDisposition.AUTHENTICATED.name().equalsIgnoreCase(
                entryHost == null ? "" : entryHost.trim())) {
            URI trusted = parse(trustedUrl);
            if (trusted == null || !isTrustedNavigationForSource(s, trustedUrl)
                    || !"/loguin.asp".equals(lower(trusted.getPath()))) {
                return trustedUrl == null ? "" : trustedUrl;
            }
            // The remembered URL must both score above 0 and pass the navigation host check before
            // it replaces the trusted login URL.
            return urlPriority(s, rememberedUrl) > 0
                    && isTrustedNavigationForSource(s, rememberedUrl)
                    ? rememberedUrl : trustedUrl == null ? "" : trustedUrl;
        }
        return trustedUrl == null ? "" : trustedUrl;
    }

    /**
     * Scores how useful a URL is as a return point: 0 means unusable, and higher scores are
     * preferred. For "mev", a case page scores 400 with pidJuzgado and 350 without it; for "pjn",
     * a news query with all three ids scores 400, a case view with cid 260 and home 80; for "eje",
     * the case list scores 300 and the start page 80.
     */
    static int urlPriority(String source, String rawUrl) {
        String s = normalizeSource(source);
        URI uri = parse(rawUrl);
        if (uri == null || !isHttp(uri)) return 0;
        String host = lower(uri.getHost());
        String path = lower(uri.getPath());
        if ("mev".equals(s)) {
            return "https".equals(lower(uri.getScheme())) && "mev.scba.gov.ar".equals(host)
                    && path.endsWith("/procesales.asp")
                    && !query(uri, "nidCausa").isEmpty()
                    ? (query(uri, "pidJuzgado").isEmpty() ? 350 : 400)
                    : 0;
        }
        if ("pjn".equals(s)) {
            // "pjn" accepts either scheme and any subdomain of its host, unlike the other two
            // sources, which require https on one exact host.
            if (!host.equals("pjn.gov.ar") && !host.endsWith(".pjn.gov.ar")) return 0;
            if (path.endsWith("/scw/consultanovedad.seam")
                    && !query(uri, "identificacion").isEmpty()
                    && !query(uri, "idCamara").isEmpty()
                    && !query(uri, "eid").isEmpty()) return 400;
            if (path.endsWith("/scw/expediente.seam") && !query(uri, "cid").isEmpty()) return 260;
            if (path.endsWith("/scw/home.seam")) return 80;
            return 0;
        }
        // Login and OpenID paths are kept out so a login redirect is never remembered.
        if ("eje".equals(s) && "https".equals(lower(uri.getScheme()))
                && "eje.juscaba.gob.ar".equals(host)
                && !path.contains("/auth/realms/")
                && !path.contains("openid-connect/auth")) {
            if (path.startsWith("/iol-ui/u/expedientes")) return 300;
            if (path.startsWith("/iol-ui/u/inicio")) return 80;
        }
        return 0;
    }

    static boolean shouldImportResponseCookies(String source, int statusCode,
                                               String redirectLocation, String contentType,
                                               String body) {
        return shouldImportResponseCookies(source, statusCode, redirectLocation, contentType,
                body, false);
    }

    static boolean shouldImportResponseCookies(String source, int statusCode,
                                               String redirectLocation, String contentType,
                                               String body,
                                               boolean ejeDashboardAuthorized) {
        return classifyResponse(source, statusCode, redirectLocation, contentType, body,
                ejeDashboardAuthorized) == ResponseDisposition.AUTHENTICATED;
    }

    /**
     * Rules are tested in priority order: gate text in the body beats any status code, then 401 or
     * 403, then a redirect, then transient statuses, then any other non-2xx. A 2xx response is
     * AUTHENTICATED only if the body or dashboard flag confirms it. Unknown sources are always
     * INCONCLUSIVE.
     */
    static ResponseDisposition classifyResponse(String source, int statusCode,
                                                String redirectLocation, String contentType,
                                                String body,
                                                boolean ejeDashboardAuthorized) {
        String s = normalizeSource(source);
        if (s.isEmpty()) return ResponseDisposition.INCONCLUSIVE;
        String normalizedBody = normalize(body);
        if (signalsAuthenticationGate(normalizedBody)) {
            return ResponseDisposition.SESSION_LOST;
        }
        if (statusCode == 401 || statusCode == 403) {
            // For "eje", 401 and 403 count as a definite loss; the other sources only count them
            // as a suspected loss.
            return "eje".equals(s) ? ResponseDisposition.SESSION_LOST
                    : ResponseDisposition.SESSION_LOST_SUSPECTED;
        }
        // A redirect away from the requested page hints at a lost session.
        if (redirectLocation != null && !redirectLocation.trim().isEmpty()) {
            return ResponseDisposition.SESSION_LOST_SUSPECTED;
        }
        // Zero or negative covers a request that got no response; 408, 425, 429 and 5xx are
        // treated as worth retrying.
        if (statusCode <= 0 || statusCode == 408 || statusCode == 425
                || statusCode == 429 || statusCode >= 500) {
            return ResponseDisposition.TRANSIENT_FAILURE;
        }
        if (statusCode < 200 || statusCode >= 300) return ResponseDisposition.INCONCLUSIVE;
        // For "eje", a 2xx response without a confirmed dashboard authorisation counts as lost,
        // not inconclusive.
        if ("eje".equals(s) && !ejeDashboardAuthorized) {
            return ResponseDisposition.SESSION_LOST;
        }
        if (!responseLooksAuthenticated(s, contentType, normalizedBody,
                ejeDashboardAuthorized)) {
            return ResponseDisposition.INCONCLUSIVE;
        }
        return ResponseDisposition.AUTHENTICATED;
    }

    static boolean isTrustedNavigationForSource(String source, String rawUrl) {
        String s = normalizeSource(source);
        URI uri = parse(rawUrl);
        // A URL with user info or a non-default port is rejected for every source.
        if (s.isEmpty() || uri == null || !isHttp(uri)
                || uri.getUserInfo() != null) return false;
        String scheme = lower(uri.getScheme());
        int port = uri.getPort();
        if (port != -1 && !("https".equals(scheme) && port == 443)
                && !("http".equals(scheme) && port == 80)) return false;
        String host = lower(uri.getHost());
        if ("pjn".equals(s)) return host.equals("pjn.gov.ar") || host.endsWith(".pjn.gov.ar");
        if ("mev".equals(s)) return "https".equals(scheme) && "mev.scba.gov.ar".equals(host);
        return "eje".equals(s) && "https".equals(scheme)
                && "eje.juscaba.gob.ar".equals(host);
    }

    static ResponseDisposition classifyRenderedPage(String source, String rawUrl,
                                                    String title, String body,
                                                    boolean credentialForm) {
        String s = normalizeSource(source);
        // A page outside the source's hosts is reported as a transient failure, not as a session
        // change.
        if (!isTrustedNavigationForSource(s, rawUrl)) {
            return ResponseDisposition.TRANSIENT_FAILURE;
        }
        String combined = (title == null ? "" : title) + " "
                + (body == null ? "" : body);
        // For "mev", a human-verification page is checked before the login checks, so it gives
        // INCONCLUSIVE rather than SESSION_LOST.
        if ("mev".equals(s) && signalsHumanVerification(combined)) {
            return ResponseDisposition.INCONCLUSIVE;
        }
        if (credentialForm || renderedUrlLooksLikeLogin(s, rawUrl, title)
                || signalsCredentialLogin(combined)) {
            return ResponseDisposition.SESSION_LOST;
        }
        // The dashboard flag is passed as true here, so for "eje" any page that reaches this point
        // counts as authenticated.
        if (responseLooksAuthenticated(s, "text/html", normalize(body), true)) {
            return ResponseDisposition.AUTHENTICATED;
        }
        // Access-denied text is tested only after the authenticated check fails, so a case page
        // that merely contains those words still counts as authenticated.
        return signalsAccessDenied(combined)
                ? ResponseDisposition.SESSION_LOST
                : ResponseDisposition.INCONCLUSIVE;
    }

    /**
     * Any of these conditions clears the authorisation; once it is false, it stays false.
     */
    static boolean shouldInvalidateEjeAuthorization(int statusCode,
                                                    String combinedText,
                                                    boolean currentlyAuthorized) {
        return !currentlyAuthorized || statusCode == 401 || statusCode == 403
                || signalsAccessDenied(combinedText) || signalsCredentialLogin(combinedText);
    }

    private static boolean responseLooksAuthenticated(
            String source, String contentType, String text,
            boolean ejeDashboardAuthorized) {
        // For "eje", the body is never inspected; the flag plus a text, HTML or JSON content type
        // decides (an empty type also passes).
        if ("eje".equals(source)) {
            if (!ejeDashboardAuthorized) return false;
            String type = lower(contentType);
            return type.isEmpty() || type.contains("html")
                    || type.contains("text") || type.contains("json");
        }
        if (text.isEmpty()) return false;
        if ("mev".equals(source)) {
            // Both patterns must match: a case header and at least one case-detail label.
            boolean ticketSummary = text.matches("(?s).*(?:DATOS DEL EXPEDIENTE|CARATULA).*?")
                    && text.matches("(?s).*(?:PASOS PROCESALES|FECHA|FOJAS|DESCRIPCION|"
                    + "RECEPTORIA|ORGANISMO).*?");
            boolean authenticatedShell = text.contains("USUARIOMEV")
                    && text.matches("(?s).*(?:USUARIO APTO|MODIFICAR PERFIL|"
                    + "CONSULTAS A ORGANISMOS|CERRAR SESION).*?");
            return ticketSummary || authenticatedShell;
        }
        if ("pjn".equals(source)) {
            return text.matches("(?s).*(?:DATOS GENERALES|DATOS DEL EXPEDIENTE|"
                    + "CARATULA).*?")
                    && text.matches("(?s).*(?:EXPEDIENTE|DEPENDENCIA|JURISDICCION|"
                    + "SIT ACTUAL|ACTUACIONES).*?");
        }
        return false;
    }

    static boolean signalsAuthenticationGate(String normalizedCombinedText) {
        // Normalizing again leaves already-normalized text unchanged, so callers may pass raw
        // text.
        String t = normalize(normalizedCombinedText);
        if (t.isEmpty()) return false;
        if (signalsHumanVerification(t)) return true;
        return signalsAccessDenied(t) || signalsCredentialLogin(t);
    }

    static boolean signalsHumanVerification(String text) {
        String t = normalize(text);
        return !t.isEmpty() && t.matches(
                "(?s).*(?:VALIDANDO ACCESO|VERIFICANDO.{0,160}(?:SER HUMANO|HUMANO)|"
                        + "NAVEGAD[OA].{0,120}(?:SER HUMANO|HUMANO)).*");
    }

    private static boolean signalsAccessDenied(String text) {
        return normalize(text).matches(
                "(?s).*(?:NO AUTHORI[ZS]|NOT AUTHORI[ZS]|UNAUTHORI[ZS]|FORBIDDEN|"
                        + "ACCESS DENIED|ACCESO DENEGADO|NO AUTORIZAD[OA]S?).*");
    }

    private static boolean signalsCredentialLogin(String text) {
        String t = normalize(text);
        // Login is reported only when a password control and login wording appear together, so a
        // page that merely mentions a password does not count.
        boolean hasPasswordControl = t.contains("FRMLOGUIN")
                || t.matches("(?s).*(?:TYPE ?= ?[\"']?PASSWORD|CONTRASENA|"
                + "PASSWORD).*");
        boolean hasLoginLanguage = t.matches(
                "(?s).*(?:INICIAR SESION|INICIO DE SESION|INGRESAR AL SISTEMA|"
                        + "AUTENTICACION|LOGIN|LOGUIN).*?");
        return hasPasswordControl && hasLoginLanguage;
    }

    private static boolean renderedUrlLooksLikeLogin(
            String source, String rawUrl, String title) {
        URI uri = parse(rawUrl);
        if (uri == null) return false;
        String host = lower(uri.getHost());
        String path = lower(uri.getPath());
        if (path.isEmpty()) path = "/";
        // The title test at the end applies to every source, including "eje", when no URL rule
        // matched.
        if ("mev".equals(source) && "/loguin.asp".equals(path)) return true;
        if ("pjn".equals(source)) {
            if ("portalpjn.pjn.gov.ar".equals(host) && "/".equals(path)) {
                return true;
            }
            // Matches a login, logon or signin path segment optionally followed by a separator and
            // suffix, or the container login endpoint.
            if (path.matches(".*/(?:login|logon|signin)(?:[./_-].*)?$")
                    || path.endsWith("/j_security_check")) return true;
        }
        String t = normalize(title);
        return t.matches("(?s).*(?:LOGIN|LOGUIN|SIGNIN|INGRESAR|INICIAR SESION|"
                + "INICIO DE SESION|ACCESO AL SISTEMA|IDENTIFICARSE|"
                + "USUARIO Y CONTRASENA|PASSWORD).*?");
    }

    private static String normalizeSource(String source) {
        String s = lower(source).trim();
        // Any other value becomes "", which every caller treats as an unknown source.
        return "pjn".equals(s) || "mev".equals(s) || "eje".equals(s) ? s : "";
    }

    private static URI parse(String value) {
        try {
            // Null becomes an empty URI, which has no host, so isHttp rejects it; unparseable text
            // gives null.
            return new URI(value == null ? "" : value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isHttp(URI uri) {
        String scheme = lower(uri == null ? "" : uri.getScheme());
        return ("https".equals(scheme) || "http".equals(scheme))
                && uri.getHost() != null;
    }

    private static String query(URI uri, String wanted) {
        String raw = uri == null ? "" : uri.getRawQuery();
        if (raw == null || raw.isEmpty()) return "";
        // Returns the first parameter whose decoded name matches without regard to case; its value
        // is decoded and trimmed, and a name without "=" gives "".
        for (String part : raw.split("&")) {
            String[] pieces = part.split("=", 2);
            if (!wanted.equalsIgnoreCase(decode(pieces[0]))) continue;
            return pieces.length > 1 ? decode(pieces[1]).trim() : "";
        }
        return "";
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value == null ? "" : value,
                    StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            // A bad percent-escape turns the piece into "", so a malformed value reads as absent.
            return "";
        }
    }

    private static String normalize(String value) {
        String source = value == null ? "" : value;
        // NFD splits accented letters so stripping \p{M} removes the accents; the regex patterns
        // can then use plain ASCII upper-case words such as CONTRASENA.
        return Normalizer.normalize(source, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("\\s+", " ")
                .toUpperCase(Locale.ROOT)
                .trim();
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    enum ResponseDisposition {
        AUTHENTICATED,
        SESSION_LOST,
        SESSION_LOST_SUSPECTED,
        TRANSIENT_FAILURE,
        INCONCLUSIVE
    }
}
