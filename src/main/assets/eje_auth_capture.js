/*
 * eje_auth_capture.js - EJE sign-in capture.
 *
 * EjeWebViewAuthCapture.install() registers this file as a document-start script for
 * https://eje.juscaba.gob.ar, next to its web-message listener window.pelbefenEjeAuthNative.
 * It watches the page's own requests to the court's token endpoint. For every token the endpoint
 * returns it:
 *   - keeps {authorization} in sessionStorage under pelbefenEjeAndroidAuthV1, which
 *     EjeWebViewAuthCapture.captureStoredAuthorization and
 *     CourtAutoLoginController.ejeReturnAuthScript read back;
 *   - posts {type:"token-response", requestMethod, tokenEndpoint, requestStartedAt, authorization}
 *     (EjeWebViewAuthCapture.ownedTokenResponseFromMessage);
 *   - posts {type:"pelbefen-eje-auth", authorization, refreshToken, refreshExpiresAt, sessionState}
 *     (EjeWebViewAuthCapture.authStateFromMessage).
 * The page's requests and responses are passed on unchanged.
 */
(function () {
    'use strict';

    var TOKEN_ENDPOINT =
        'https://eje.juscaba.gob.ar/auth/realms/IOL-CABA/protocol/openid-connect/token';
    var STORAGE_KEY = 'pelbefenEjeAndroidAuthV1';

    function isTokenEndpoint(url) {
        try {
            var parsed = new URL(String(url), location.href);
            return parsed.origin + parsed.pathname === TOKEN_ENDPOINT;
        } catch (ignored) {
            return false;
        }
    }

    function post(message) {
        var listener = window.pelbefenEjeAuthNative;
        if (listener && typeof listener.postMessage === 'function') {
            listener.postMessage(JSON.stringify(message));
        }
    }

    /** body is the endpoint's JSON answer (text or already parsed); startedAt is in ms. */
    function tokenReceived(method, startedAt, body) {
        var token = body;
        if (typeof body === 'string') {
            try {
                token = JSON.parse(body);
            } catch (ignored) {
                return;
            }
        }
        if (!token || typeof token.access_token !== 'string' || !token.access_token) return;
        var authorization = 'Bearer ' + token.access_token;
        try {
            sessionStorage.setItem(STORAGE_KEY, JSON.stringify({ authorization: authorization }));
        } catch (ignored) {
            // Storage can be unavailable; the messages below still carry the token.
        }
        post({
            type: 'token-response',
            requestMethod: method,
            tokenEndpoint: TOKEN_ENDPOINT,
            requestStartedAt: startedAt,
            authorization: authorization
        });
        var refreshSeconds = Number(token.refresh_expires_in);
        post({
            type: 'pelbefen-eje-auth',
            authorization: authorization,
            refreshToken: typeof token.refresh_token === 'string' ? token.refresh_token : '',
            refreshExpiresAt: refreshSeconds > 0 ? startedAt + Math.round(refreshSeconds * 1000) : 0,
            sessionState: typeof token.session_state === 'string' ? token.session_state : ''
        });
    }

    // XMLHttpRequest: the token request is remembered at open() and timed at send().
    var open = XMLHttpRequest.prototype.open;
    var send = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.open = function (method, url) {
        this.pelbefenTokenMethod = isTokenEndpoint(url) ? String(method).toUpperCase() : '';
        return open.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function () {
        var request = this;
        var method = request.pelbefenTokenMethod;
        if (method) {
            var startedAt = Date.now();
            request.addEventListener('load', function () {
                if (request.status !== 200) return;
                var text = request.responseType === '' || request.responseType === 'text';
                tokenReceived(method, startedAt, text ? request.responseText : request.response);
            });
        }
        return send.apply(this, arguments);
    };

    // fetch: the answer is read from a clone, so the page still reads its own copy.
    if (typeof window.fetch === 'function') {
        var originalFetch = window.fetch;
        window.fetch = function (resource, init) {
            var isRequest = typeof Request === 'function' && resource instanceof Request;
            var url = isRequest ? resource.url : resource;
            var startedAt = Date.now();
            var answer = originalFetch.apply(this, arguments);
            if (isTokenEndpoint(url)) {
                var method = String((init && init.method) || (isRequest ? resource.method : 'GET'))
                    .toUpperCase();
                answer.then(function (response) {
                    if (response.status !== 200) return;
                    response.clone().text().then(function (body) {
                        tokenReceived(method, startedAt, body);
                    }, function () {});
                }, function () {});
            }
            return answer;
        };
    }
})();
