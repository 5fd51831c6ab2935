/*
 * Keeps a preflight plan inside a scan-job JSON object: at most one step per portal, in the fixed
 * order pjn, mev, eje, each step pointing at the first qualifying case of that portal. ensure
 * rebuilds the plan when it is missing, has an older version or no longer fits the job's cases. It
 * then copies the current step into preflightCaseIndex and preflightSource. advance and
 * advanceVerifiedSource move the index forward and refresh those same fields. Callers read the
 * current step with current and stop once isCompleted reports true.
 */
package ar.com.pelbefen.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Per-source preflight order stored in the scan job. */
final class PortalScanPreflightPlan {
    static final String KEY_PLAN = "preflightPlan";
    static final String KEY_INDEX = "preflightIndex";
    static final String KEY_COMPLETED = "preflightCompleted";
    static final String KEY_CASE_INDEX = "preflightCaseIndex";
    static final String KEY_SOURCE = "preflightSource";
    /**
     * A stored version other than VERSION makes ensure rebuild the plan.
     */
    private static final String KEY_VERSION = "preflightVersion";
    private static final int VERSION = 1;
    /**
     * Sets both the order in which steps are built and the rank that isValid requires to strictly
     * increase.
     */
    private static final String[] SOURCE_ORDER = { "pjn", "mev", "eje" };

    private PortalScanPreflightPlan() {}

    /**
     * Lets the caller decide which cases may serve as a step. A null predicate accepts every case
     * of the portal.
     */
    interface DirectCasePredicate {
        boolean isDirect(JSONObject entry);
    }

    static void ensure(JSONObject job, DirectCasePredicate directCase) throws JSONException {
        if (job == null) throw new JSONException("El trabajo de escaneo no esta disponible.");
        JSONArray cases = job.optJSONArray("cases");
        JSONArray plan = job.optJSONArray(KEY_PLAN);
        // A missing version reads as 0, so a plan saved without a version is rebuilt.
        boolean hadCurrentVersion = job.optInt(KEY_VERSION, 0) == VERSION;
        if (!hadCurrentVersion || plan == null || !isValid(plan, cases)) {
            plan = build(cases, directCase);
            job.put(KEY_PLAN, plan);
            job.put(KEY_INDEX, 0);
            // An empty plan is marked completed at once.
            job.put(KEY_COMPLETED, plan.length() == 0);
            job.put(KEY_VERSION, VERSION);
        }
        // This runs even when the stored plan is kept, so the copied fields always match the
        // index.
        syncCurrent(job);
    }

    static boolean isCompleted(JSONObject job) {
        if (job == null) return true;
        JSONArray plan = job.optJSONArray(KEY_PLAN);
        // A negative stored index is clamped to 0.
        int index = Math.max(0, job.optInt(KEY_INDEX, 0));
        return job.optBoolean(KEY_COMPLETED, false)
            || plan == null
            || index >= plan.length();
    }

    static JSONObject current(JSONObject job) {
        if (isCompleted(job)) return null;
        JSONArray plan = job.optJSONArray(KEY_PLAN);
        return plan == null
            ? null
            : plan.optJSONObject(Math.max(0, job.optInt(KEY_INDEX, 0)));
    }

    static void advance(JSONObject job) throws JSONException {
        if (job == null) throw new JSONException("El trabajo de escaneo no esta disponible.");
        JSONArray plan = job.optJSONArray(KEY_PLAN);
        // Example: with a 2-step plan, index 1 becomes 2 and completed becomes true.
        int next = Math.max(0, job.optInt(KEY_INDEX, 0)) + 1;
        job.put(KEY_INDEX, next);
        job.put(KEY_COMPLETED, plan == null || next >= plan.length());
        syncCurrent(job);
    }

    // Advances only when the verified source matches the current preflight step.
    static boolean advanceVerifiedSource(JSONObject job, String verifiedSource)
            throws JSONException {
        JSONObject current = current(job);
        String verified = verifiedSource == null
            ? ""
            : verifiedSource.trim().toLowerCase(Locale.ROOT);
        // The verified source is trimmed and lower-cased before comparing. On a mismatch the job
        // is left unchanged and the method returns false.
        if (current == null || verified.isEmpty() || !verified.equals(source(current))) {
            return false;
        }
        advance(job);
        return true;
    }

    private static JSONArray build(JSONArray cases, DirectCasePredicate directCase)
            throws JSONException {
        JSONArray plan = new JSONArray();
        if (cases == null) return plan;
        for (String portal : SOURCE_ORDER) {
            for (int index = 0; index < cases.length(); index++) {
                JSONObject entry = cases.optJSONObject(index);
                // The break below stops at the first accepted case, so each portal adds at most
                // one step.
                if (entry == null || !portal.equals(source(entry))) continue;
                if (directCase != null && !directCase.isDirect(entry)) continue;
                JSONObject step = new JSONObject();
                step.put("source", portal);
                step.put("caseIndex", index);
                plan.put(step);
                break;
            }
        }
        return plan;
    }

    private static boolean isValid(JSONArray plan, JSONArray cases) {
        // Without cases, only an empty plan counts as valid.
        if (cases == null) return plan.length() == 0;
        int previousRank = -1;
        for (int index = 0; index < plan.length(); index++) {
            JSONObject step = plan.optJSONObject(index);
            if (step == null) return false;
            String portal = source(step);
            int rank = sourceOrder(portal);
            int caseIndex = step.optInt("caseIndex", -1);
            JSONObject entry = caseIndex < 0 ? null : cases.optJSONObject(caseIndex);
            // This rejects unknown portals (rank -1), repeated or out-of-order portals, indexes
            // past the case list, and steps whose case now names another portal.
            if (rank <= previousRank || entry == null || !portal.equals(source(entry))) {
                return false;
            }
            previousRank = rank;
        }
        return true;
    }

    private static void syncCurrent(JSONObject job) throws JSONException {
        JSONArray plan = job.optJSONArray(KEY_PLAN);
        int index = Math.max(0, job.optInt(KEY_INDEX, 0));
        boolean completed = job.optBoolean(KEY_COMPLETED, false)
            || plan == null || index >= plan.length();
        job.put(KEY_COMPLETED, completed);
        if (completed) {
            // A case index of -1 and an empty source mean there is no current step.
            job.put(KEY_CASE_INDEX, -1);
            job.put(KEY_SOURCE, "");
            return;
        }
        JSONObject step = plan.optJSONObject(index);
        // The method throws if the stored plan entry at the index is not a JSON object.
        if (step == null) throw new JSONException("El preflight judicial guardado no es valido.");
        job.put(KEY_CASE_INDEX, step.optInt("caseIndex", -1));
        job.put(KEY_SOURCE, source(step));
    }

    private static String source(JSONObject jsonEntry) {
        return jsonEntry == null
            ? ""
            : jsonEntry.optString("source", "").trim().toLowerCase(Locale.ROOT);
    }

    private static int sourceOrder(String portal) {
        for (int index = 0; index < SOURCE_ORDER.length; index++) {
            if (SOURCE_ORDER[index].equals(portal)) return index;
        }
        return -1;
    }
}
