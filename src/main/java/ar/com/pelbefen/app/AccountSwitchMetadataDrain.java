/*
 * Drains pending account-switch metadata within a time budget: up to three presentation flushes,
 * ending at the first success, then delivery of at most four activities. Port supplies the state
 * checks, data and sends, while a Fence subclass supplies check and remainingMs. Before every
 * send, beforeSend checks the binding and the remaining time, and a final check runs on each
 * return path. run returns the number of send attempts made.
 */
package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountSwitchMetadataDrain {
    private static final int MAX_FLUSH_ATTEMPTS = 3;
    private static final int MAX_ACTIVITIES = 4;

    private AccountSwitchMetadataDrain() {
    }

    interface Port {
        Fence fence();
        boolean cooling();
        boolean presentationPending() throws Exception;
        boolean flushPresentation() throws Exception;
        JSONArray activities() throws Exception;
        void deliverActivity(JSONObject activity) throws Exception;
    }

    static int run(Port port) throws Exception {
        Fence fence = port.fence();
        fence.check();
        int requests = 0;
        // The conditions are re-evaluated before each attempt. For example, two failed flushes
        // followed by a successful one count 3 requests, and the loop also ends once
        // presentationPending returns false.
        for (int attempt = 0; attempt < MAX_FLUSH_ATTEMPTS
                && fence.remainingMs() > 0 && !port.cooling()
                && port.presentationPending(); attempt++) {
            fence.beforeSend();
            requests++;
            if (port.flushPresentation()) break;
        }
        // With no time left or cooling active, activities are skipped but the fence is still
        // checked before returning.
        if (fence.remainingMs() <= 0 || port.cooling()) {
            fence.check();
            return requests;
        }
        JSONArray activities = port.activities();
        for (int i = 0; i < activities.length() && i < MAX_ACTIVITIES
                && fence.remainingMs() > 0 && !port.cooling(); i++) {
            fence.beforeSend();
            JSONObject activity = activities.getJSONObject(i);
            // The same object is passed as expected and current. That requires only a non-empty id
            // and matching owner, epoch and fingerprint fields.
            fence.requireActivity(activity, activity);
            requests++;
            port.deliverActivity(activity);
        }
        fence.check();
        return requests;
    }

    abstract static class Fence {
        final String owner;
        final long epoch;
        final String fingerprint;

        /**
         * Rejects a null or empty owner or fingerprint and a negative epoch, so every fence
         * carries a complete binding.
         */
        Fence(String owner, long epoch, String fingerprint) {
            if (owner == null || owner.isEmpty() || epoch < 0
                    || fingerprint == null || fingerprint.isEmpty()) {
                throw new SecurityException("scan_owner_mismatch");
            }
            this.owner = owner;
            this.epoch = epoch;
            this.fingerprint = fingerprint;
        }

        /**
         * Throws account_switch_metadata_expired when no time remains, even though check passed.
         */
        final void beforeSend() {
            check();
            if (remainingMs() <= 0) {
                throw new IllegalStateException("account_switch_metadata_expired");
            }
        }

        final void requireBinding(String owner, long epoch, String fingerprint) {
            check();
            if (!this.owner.equals(owner) || this.epoch != epoch
                    || !this.fingerprint.equals(fingerprint)) {
                throw new SecurityException("scan_owner_mismatch");
            }
        }

        abstract long remainingMs();
        abstract void check();

        /**
         * Requires current to share a non-empty id and the same jobId with expected. expected's
         * owner, epoch and fingerprint must then match this fence; missing fields default to "" or
         * -1 and fail.
         */
        final void requireActivity(JSONObject expected,
                JSONObject current) {
            check();
            if (expected == null || current == null
                    || current.optString("id", "").isEmpty()
                    || !current.optString("id", "")
                            .equals(expected.optString("id", ""))
                    || !current.optString("jobId", "")
                            .equals(expected.optString("jobId", ""))) {
                throw new SecurityException("scan_owner_mismatch");
            }
            requireBinding(expected.optString("owner", ""),
                    expected.optLong("epoch", -1),
                    expected.optString("fingerprint", ""));
        }
    }
}
