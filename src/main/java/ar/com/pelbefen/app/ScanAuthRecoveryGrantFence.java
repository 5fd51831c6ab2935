/*
 * Fence that lets one holder at a time act on an auth-recovery ticket id. claim registers a Token,
 * and owns, beginDispatch, complete and abandon move it through its life under the instance lock.
 * Completed tokens stay in the map until their expiry passes, so the same ticket id cannot be
 * claimed again before then.
 */
package ar.com.pelbefen.app;

import java.util.Iterator;
import java.util.LinkedHashMap;

final class ScanAuthRecoveryGrantFence {
	private static final int MAX_ENTRIES = 64;
	private final LinkedHashMap<String, Token> entries = new LinkedHashMap<>();

	Token claim(String ticketId, long expiresAt, long nowMillis) {
		synchronized (this) {
			// Only tokens both completed and expired are pruned; uncompleted ones keep counting
			// toward the 64-entry limit.
			for (Iterator<Token> it = entries.values().iterator(); it.hasNext();) {
				Token token = it.next();
				if (token.completed && token.expiresAt <= nowMillis) it.remove();
			}
			// Returns null for a null or empty id, an already-expired ticket, an id still held, or
			// a full map.
			if (ticketId == null || ticketId.isEmpty()
					|| expiresAt <= nowMillis
					|| entries.containsKey(ticketId)
					|| entries.size() >= MAX_ENTRIES) {
				return null;
			}
			Token token = new Token(ticketId, expiresAt);
			entries.put(ticketId, token);
			return token;
		}
	}

	boolean owns(Token token) {
		synchronized (this) {
			return token != null && !token.completed && entries.get(token.ticketId) == token;
		}
	}

	boolean beginDispatch(Token token) {
		synchronized (this) {
			// Succeeds at most once per token, and only while the token is uncompleted and still
			// the one stored for its id.
			if (!owns(token) || token.dispatchAttempted) return false;
			token.dispatchAttempted = true;
			return true;
		}
	}

	void complete(Token token) {
		synchronized (this) {
			if (token != null && entries.get(token.ticketId) == token) token.completed = true;
		}
	}

	void abandon(Token token) {
		synchronized (this) {
			if (!owns(token)) return;
			// After dispatch was attempted or core work started, the token is marked completed so
			// its id stays blocked until expiry; otherwise removal frees the id for a new claim at
			// once.
			if (token.coreStarted || token.dispatchAttempted) token.completed = true;
			else entries.remove(token.ticketId);
		}
	}

	static final class Token {
		private final String ticketId;
		private final long expiresAt;
		volatile boolean coreStarted;
		volatile boolean dispatchAttempted;
		volatile boolean dispatchAccepted;
		private boolean completed;

		private Token(String ticketId, long expiresAt) {
			this.ticketId = ticketId;
			this.expiresAt = expiresAt;
		}
	}
}
