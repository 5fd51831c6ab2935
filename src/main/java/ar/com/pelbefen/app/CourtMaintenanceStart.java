/*
 * Holds every argument of one CourtAutoLoginController.startMaintenance call. The call can then
 * run later, on whatever thread executes this Runnable, with exactly the values captured at
 * construction.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A Runnable that forwards its twelve fields to CourtAutoLoginController.startMaintenance in
 * declaration order. The constructor arguments, the field order and that method's parameters must
 * stay aligned.
 */
public final class CourtMaintenanceStart implements Runnable {
    public final CourtSessionProbeLifetime.Ticket ticket;
    public final CourtAutoLoginController.MaintenanceDiagnostics diagnostics;
    public final Runnable releaseTicket;
    public final Context context;
    public final String realm;
    /**
     * The account epoch travels as a primitive, so it is fixed at construction, while the
     * AtomicReference fields let startMaintenance see and set the holder's current controller and
     * view at run time.
     */
    public final long epoch;
    public final String owner;
    public final String nativeIntentId;
    public final AtomicReference<CourtAutoLoginController> active;
    public final ScanWorkerProcessMutex.Permit permit;
    public final AtomicReference<WebView> isolatedView;
    public final EjeWebViewAuthCapture ejeCapture;

    /**
     * Nothing is checked here: null or empty values pass unchanged to startMaintenance, which is
     * where any validation of the ticket, permit or owner happens.
     */
    public CourtMaintenanceStart(CourtSessionProbeLifetime.Ticket ticket,
            CourtAutoLoginController.MaintenanceDiagnostics diagnostics, Runnable releaseTicket,
            Context context, String realm, long epoch, String owner, String nativeIntentId,
            AtomicReference<CourtAutoLoginController> active, ScanWorkerProcessMutex.Permit permit,
            AtomicReference<WebView> isolatedView, EjeWebViewAuthCapture ejeCapture) {
        this.ticket = ticket;
        this.diagnostics = diagnostics;
        this.releaseTicket = releaseTicket;
        this.context = context;
        this.realm = realm;
        this.epoch = epoch;
        this.owner = owner;
        this.nativeIntentId = nativeIntentId;
        this.active = active;
        this.permit = permit;
        this.isolatedView = isolatedView;
        this.ejeCapture = ejeCapture;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // run() keeps no state of its own, so each invocation repeats the same call with the same
        // ticket, release callback and permit.
        CourtAutoLoginController.startMaintenance(ticket, diagnostics, releaseTicket, context, realm,
                epoch, owner, nativeIntentId, active, permit, isolatedView, ejeCapture);
    }
}
