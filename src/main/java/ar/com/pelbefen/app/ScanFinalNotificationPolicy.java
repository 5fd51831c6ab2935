/*
 * Decides whether a scan's final notification is posted and kept, and builds its Spanish title and
 * texts. Status codes are compared after trimming and lowercasing, with completed-with-errors
 * accepted with an underscore or a hyphen, and failed, error and interrupted counted as failure.
 * create clamps the counters, picks one of three titles from status and errors, and assembles
 * counters, progress and a Buenos Aires timestamp into a multi-line and a single-line text held by
 * State.
 */
package ar.com.pelbefen.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class ScanFinalNotificationPolicy {
    private ScanFinalNotificationPolicy() { }

    /**
     * Any value other than "always", including null, is treated as "background".
     */
    static String manualMode(String configured) {
        return "always".equals(configured) ? "always" : "background";
    }

    static boolean shouldPostManualFinal(String status, boolean allSucceeded,
                                         String configuredMode, boolean appInForeground,
                                         boolean sessionExpiredInForeground) {
        // Posts only when every case succeeded, the session did not expire in the foreground, and
        // the status is final. While the app is in the foreground, it posts only in "always" mode.
        return allSucceeded
                && !sessionExpiredInForeground
                && isManualFinalStatus(status)
                && (!appInForeground || "always".equals(manualMode(configuredMode)));
    }
    /**
     * Manual notifications are always kept. Automatic ones are dropped when errors are reported or
     * the status is a failure or completed-with-errors; with an empty status, the failure or error
     * titles decide instead.
     */
    static boolean retainInNotificationCenter(boolean automatic, String status,
                                              int errors, String title) {
        if (!automatic) return true;
        String code = status == null ? "" : status.trim().toLowerCase(java.util.Locale.ROOT);
        if (errors > 0 || isFailureStatus(code) || "completed_with_errors".equals(code)
                || "completed-with-errors".equals(code)) return false;
        return !(code.isEmpty() && ("Actualización automática interrumpida".equals(title)
                || "Actualización automática finalizada con errores".equals(title)
                || "Actualizacion automatica con error".equals(title)));
    }

    /**
     * Defaults to confirmed items and the "completed" status.
     */
    static State create(boolean automatic, int noveltyCases, int newMovements,
                        int errors, int updated, int total, long nowMs) {
        return create(automatic, noveltyCases, newMovements, errors, updated, total, nowMs, true);
    }

    static State create(boolean automatic, int noveltyCases, int newMovements,
                        int errors, int updated, int total, long nowMs,
                        boolean expedientItemsConfirmed) {
        return create(automatic, noveltyCases, newMovements, errors, updated, total,
                nowMs, expedientItemsConfirmed, "completed");
    }

    static State create(boolean automatic, int noveltyCases, int newMovements,
                        int errors, int updated, int total, long nowMs,
                        boolean expedientItemsConfirmed, String status) {
        int safeCases = Math.max(0, noveltyCases);
        int safeMovements = Math.max(0, newMovements);
        int safeErrors = Math.max(0, errors);
        int safeTotal = Math.max(0, total);
        // updated is capped at total only when total is positive; example: total 0 and updated 5
        // keep updated 5, total 4 and updated 5 give 4.
        int safeUpdated = Math.max(0, safeTotal > 0 ? Math.min(safeTotal, updated) : updated);
        boolean failureResult = isFailureResult(status, safeErrors);
        boolean failureStatus = isFailureStatus(status);
        // Examples: "interrupted" gives an "interrumpida" title; "completed" with 3 errors gives
        // "finalizada con errores"; "partial" with 3 errors is not a failure result and gives
        // plain "finalizada".
        String title = failureStatus
                ? (automatic ? "Actualización automática interrumpida"
                : "Actualización manual interrumpida")
                : failureResult
                ? (automatic ? "Actualización automática finalizada con errores"
                : "Actualización manual finalizada con errores")
                : (automatic ? "Actualización automática finalizada" : "Actualización manual finalizada");
        // The conditional binds loosest, so " · N errores" is appended only to the unconfirmed
        // branch. Example: unconfirmed, 0 movements and 1 error give "Novedades sin confirmar · 1
        // errores".
        String counters = expedientItemsConfirmed
                ? safeCases + " exp. con novedades · " + safeMovements + " mov. nuevos · "
                + safeErrors + " errores"
                : (safeMovements > 0
                ? safeCases + " exp. con novedades confirmadas · " + safeMovements
                + " mov. nuevos confirmados · Otras novedades sin confirmar"
                : "Novedades sin confirmar")
                + " · " + safeErrors + " errores";
        String progress = "Actualizados " + safeUpdated + "/" + safeTotal;
        String completedAt = localDateTime(nowMs);
        // Both texts carry the same parts, prefixed by the not-reviewed notice on a failure
        // status: the first joins them with newlines, the second with " · ".
        return new State(safeCases, safeMovements, safeErrors, safeUpdated, safeTotal,
                title, counters, progress, completedAt,
                (failureStatus ? "Los expedientes pendientes no se revisaron.\n" : "")
                        + counters + "\n" + progress + "\n" + completedAt,
                (failureStatus ? "Los expedientes pendientes no se revisaron. " : "")
                        + counters + " · " + progress + " · " + completedAt);
    }

    /**
     * cancelled, login-required and waiting-wifi are not final here, so shouldPostManualFinal
     * rejects them.
     */
    static boolean isManualFinalStatus(String status) {
        String code = status == null ? "" : status.trim().toLowerCase(java.util.Locale.ROOT);
        return "completed".equals(code)
                || "completed_with_errors".equals(code)
                || "completed-with-errors".equals(code)
                || "partial".equals(code)
                || isFailureStatus(code);
    }
    static boolean isFailureStatus(String status) {
        String code = status == null ? "" : status.trim().toLowerCase(java.util.Locale.ROOT);
        return "failed".equals(code) || "error".equals(code) || "interrupted".equals(code);
    }
    /**
     * A completed status with errors counts as a failure result; example: ("completed", 2) is true
     * and ("partial", 2) is false.
     */
    static boolean isFailureResult(String status, int errors) {
        String code = status == null ? "" : status.trim().toLowerCase(java.util.Locale.ROOT);
        return isFailureStatus(code) || (errors > 0
                && ("completed".equals(code) || "completed_with_errors".equals(code)
                || "completed-with-errors".equals(code)));
    }

    /**
     * Formats as dd/MM/yyyy HH:mm in Buenos Aires time; a nowMs of 0 or less uses the current
     * clock.
     */
    private static String localDateTime(long nowMs) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT);
        df.setTimeZone(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"));
        return df.format(new Date(nowMs > 0 ? nowMs : System.currentTimeMillis()));
    }

    /**
     * Immutable result of create, holding the clamped counters and the prepared title and text
     * pieces.
     */
    static final class State {
        final int noveltyCases;
        final int newMovements;
        final int errors;
        final int updated;
        final int total;
        final String title;
        final String counters;
        final String progress;
        final String completedAt;
        final String privateText;
        final String publicText;

        State(int noveltyCases, int newMovements, int errors, int updated, int total,
              String title, String counters, String progress, String completedAt,
              String privateText, String publicText) {
            this.noveltyCases = noveltyCases;
            this.newMovements = newMovements;
            this.errors = errors;
            this.updated = updated;
            this.total = total;
            this.title = title;
            this.counters = counters;
            this.progress = progress;
            this.completedAt = completedAt;
            this.privateText = privateText;
            this.publicText = publicText;
        }
    }
}
