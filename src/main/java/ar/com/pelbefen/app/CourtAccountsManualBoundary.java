/*
 * Remembers realms where a login form was seen while active, and returns true once when such a
 * realm then authenticates outside an isolated profile.
 */
package ar.com.pelbefen.app;

import java.util.HashSet;
import java.util.Set;

final class CourtAccountsManualBoundary {
    private final Set<String> pendingRealms = new HashSet<>();

    boolean pending() {
        return !pendingRealms.isEmpty();
    }

    boolean observe(String realm, String phase, boolean isolatedProfile,
                    boolean active) {
        if (!active) return false;
        if ("form".equals(phase)) {
            pendingRealms.add(realm);
            return false;
        }
        if (!"authenticated".equals(phase)) return false;
        // The realm is removed even in an isolated profile, so a later authenticated report for it
        // returns false.
        return pendingRealms.remove(realm) && !isolatedProfile;
    }
}
