/*
 * Attempts, on an automatic run, to recover closed portal sessions and returns a copy of the
 * states with the recovered providers marked authenticated. It looks at no more than the first
 * three requested entries, and only at pjn, mev or eje with a prior state of "closed".
 * port.validate runs before each provider and after each recovery, and its exception propagates.
 * The loop stops once the network is disallowed or elapsed time reaches the budget, and a recovery
 * finished after that point is discarded.
 */
package ar.com.pelbefen.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanAssistAutoLoginPreparation {
    interface Port {
        void validate() throws Exception;
        boolean networkAllowed();
        long elapsed();
        String recoverAndVerify(String provider, long remainingBudget)
                throws Exception;
        String checkedAt();
    }

    private ScanAssistAutoLoginPreparation() { }

    static JSONObject recover(String reason, JSONArray requested,
                              JSONObject current, long budget, Port port)
            throws Exception {
        // Copies through text so the caller's object is never modified, even when the reason is
        // not automatic.
        JSONObject next = current == null
                ? new JSONObject()
                : new JSONObject(current.toString());
        // Only an automatic run recovers portal sessions here.
        if (!"automatic".equals(reason)) return next;
        for (int index = 0; requested != null
                && index < Math.min(3, requested.length()); index++) {
            port.validate();
            if (!port.networkAllowed() || port.elapsed() >= budget) break;

            String provider = requested.optString(index, "");
            if (!Arrays.asList("pjn", "mev", "eje").contains(provider)) {
                continue;
            }
            JSONObject prior = next.optJSONObject(provider);
            if (prior == null || !"closed".equals(prior.optString("state"))) {
                continue;
            }
            // The port receives the remaining budget; a result other than "authenticated" leaves
            // the prior entry unchanged.
            String state = port.recoverAndVerify(provider, budget - port.elapsed());
            port.validate();
            if (!port.networkAllowed() || port.elapsed() >= budget) break;
            if ("authenticated".equals(state)) {
                next.put(provider, new JSONObject()
                        .put("state", "authenticated")
                        .put("checked_at", port.checkedAt()));
            }
        }
        return next;
    }
}
