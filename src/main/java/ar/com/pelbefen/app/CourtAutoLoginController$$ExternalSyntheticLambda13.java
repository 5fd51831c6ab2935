package ar.com.pelbefen.app;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A Runnable that forwards its twelve fields to CourtAutoLoginController._lambda$maintain$36 in
 * declaration order. The constructor arguments, the field order and that method's parameters must
 * stay aligned.
 */
public final class CourtAutoLoginController$$ExternalSyntheticLambda13 implements Runnable {
    public final CourtSessionProbeLifetime.Ticket f$0;
    public final CourtAutoLoginController.MaintenanceDiagnostics f$1;
    public final Runnable f$2;
    public final Context f$3;
    public final String f$4;
    public final long f$5;
    public final String f$6;
    public final String f$7;
    public final AtomicReference f$8;
    public final ScanWorkerProcessMutex.Permit f$9;
    public final AtomicReference f$10;
    public final EjeWebViewAuthCapture f$11;

    public CourtAutoLoginController$$ExternalSyntheticLambda13(CourtSessionProbeLifetime.Ticket ticket,
            CourtAutoLoginController.MaintenanceDiagnostics maintenanceDiagnostics, Runnable runnable,
            Context context, String key, long stamp, String detail, String label, AtomicReference reference,
            ScanWorkerProcessMutex.Permit permit, AtomicReference secondReference, EjeWebViewAuthCapture capture) {
        this.f$0 = ticket;
        this.f$1 = maintenanceDiagnostics;
        this.f$2 = runnable;
        this.f$3 = context;
        this.f$4 = key;
        this.f$5 = stamp;
        this.f$6 = detail;
        this.f$7 = label;
        this.f$8 = reference;
        this.f$9 = permit;
        this.f$10 = secondReference;
        this.f$11 = capture;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CourtAutoLoginController._lambda$maintain$36(f$0, f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10, f$11);
    }
}
