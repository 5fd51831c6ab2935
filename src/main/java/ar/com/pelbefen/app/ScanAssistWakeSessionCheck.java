/*
 * Supplies, on every getAsBoolean call, a fresh answer to whether a recovery grant is still
 * current, by passing its six values to ScanAssistWakeWorker.Session.recoveryGrantStillCurrent.
 * The values are final fields set once in the constructor, so each check re-evaluates the same
 * session, use, context, issue time and request.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class ScanAssistWakeSessionCheck implements BooleanSupplier {
  public final ScanAssistWakeWorker.Session session; public final AtomicBoolean attempted;
  public final CourtAccountsStore.Use use; public final Context context; public final long issuedAt; public final JSONObject request;
  public ScanAssistWakeSessionCheck(ScanAssistWakeWorker.Session session, AtomicBoolean attempted,
    CourtAccountsStore.Use use, Context context, long issuedAt, JSONObject request) {
    this.session = session; this.attempted = attempted; this.use = use; this.context = context;
    this.issuedAt = issuedAt; this.request = request;
  }
  @Override public final boolean getAsBoolean() {
    return ScanAssistWakeWorker.Session.recoveryGrantStillCurrent(
      session, attempted, use, context, issuedAt, request);
  }
}
