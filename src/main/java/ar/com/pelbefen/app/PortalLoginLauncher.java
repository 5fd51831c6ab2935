/*
 * Opens the portal login screen for a scan job, tied to the account session that is active right
 * now. If the source is not one of the three accepted portals, or no session is bound, or starting
 * the screen throws, it marks the stored job as failed instead. When a receiver was given, it also
 * sends a scan-finished event with the job's counters. The boolean result says only whether the
 * activity start was issued.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalLoginLauncher {
    private PortalLoginLauncher() {}

    static boolean launch(
            Context context,
            String jobId,
            String source,
            ResultReceiver callback
    ) {
        // Null becomes empty, and " PJN " becomes "pjn". An empty source then fails the check
        // below.
        String loginSource = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        if (context == null ||
                (!"pjn".equals(loginSource) && !"mev".equals(loginSource) &&
                        !"eje".equals(loginSource))) {
            // Context may be null here. emitFailure then skips the store update but still notifies
            // the receiver.
            emitFailure(context, jobId, loginSource, callback,
                    "No pude determinar que portal requiere iniciar sesion.");
            return false;
        }
        try {
            AutoScanManager.SessionBinding owner =
                    AutoScanManager.activeSessionBindingSnapshot(context, false);
            // A null binding leaves no owner key or epoch to stamp on the login, so the request is
            // refused.
            if (owner == null) {
                emitFailure(context, jobId, loginSource, callback,
                        "La cuenta esta cambiando o no hay una sesion de PelbeFen activa.");
                return false;
            }
            Intent intent = new Intent(context, PortalActivity.class)
                    .putExtra("portal_account_owner", owner.ownerKey)
                    .putExtra("portal_account_epoch", owner.accountEpoch)
                    .putExtra("portal_auto_login_source", loginSource)
                    .putExtra("portal_auto_login_job_id", jobId == null ? "" : jobId)
                    .putExtra("portal_title", "Iniciar sesion en " +
                            loginSource.toUpperCase(Locale.ROOT));
            if (callback != null) intent.putExtra("pelbefen_event_receiver", callback);
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context; without it startActivity throws.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            emitFailure(context, jobId, loginSource, callback,
                    "No pude abrir el inicio de sesion de " +
                            loginSource.toUpperCase(Locale.ROOT) + ".");
            return false;
        }
    }

    /**
     * Persisting and notifying are independent. A failure to read or update the job is swallowed,
     * and the receiver still gets a payload built from whatever was read.
     */
    private static void emitFailure(
            Context context,
            String jobId,
            String loginSource,
            ResultReceiver callback,
            String message
    ) {
        JSONObject persistedJob = null;
        try {
            if (context != null && jobId != null && !jobId.isEmpty()) {
                persistedJob = ScanResultStore.readJob(context, jobId);
                // If the update fails after the read, persistedJob stays set and the payload still
                // reflects its fields, including this new status.
                persistedJob.put("status", "failed");
                persistedJob.put("loginSource", loginSource == null ? "" : loginSource);
                ScanResultStore.updateJob(context, persistedJob);
            }
        } catch (Exception ignored) {
        }
        if (callback == null) return;
        JSONObject payload = new JSONObject();
        try {
            JSONArray cases = persistedJob == null ? null : persistedJob.optJSONArray("cases");
            payload.put("jobId", jobId == null ? "" : jobId);
            payload.put("status", "failed");
            payload.put("completed", false);
            payload.put("canceled", false);
            payload.put("loginRequired", true);
            payload.put("loginSource", loginSource == null ? "" : loginSource);
            payload.put("message", message);
            payload.put("error", message);
            payload.put("total", cases == null ? 0 : cases.length());
            payload.put("processed", persistedJob == null ? 0 : persistedJob.optInt("index", 0));
            payload.put("succeeded", persistedJob == null ? 0 : persistedJob.optInt("succeeded", 0));
            // Failed is at least 1, so the receiver always sees a failure counted. A stored 0
            // becomes 1; a stored 3 stays 3.
            payload.put("failed", Math.max(1, persistedJob == null ? 0 : persistedJob.optInt("failed", 0)));
            payload.put("silent", persistedJob != null && persistedJob.optBoolean("silent", false));
            payload.put("purpose", persistedJob == null ? "" : persistedJob.optString("purpose", ""));
        } catch (Exception ignored) {
        }
        Bundle bundle = new Bundle();
        bundle.putString("payload", payload.toString());
        // If a put threw partway through, the payload carries only the fields set before it.
        callback.send(PortalBrowserPlugin.EVENT_SCAN_FINISHED, bundle);
    }
}
