/*
 * Backs a Capacitor plugin that lets the web layer list, change and sign in to judicial accounts,
 * and open the court portal in PortalActivity. Every call that changes accounts or opens the
 * portal follows the same steps on the UI thread. It checks the owner, refuses while the store is
 * busy, a hidden portal scan or probe is running, or the process mutex cannot be taken, then does
 * its work inside DocumentExportJobs.whileAccountSwitchIdle, and finally releases the permit. The
 * waitingForPortalReturn flag is shared between authenticate and judicialPortalReturned so that
 * only one waiting portal access exists at a time.
 */
package ar.com.pelbefen.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "CourtAccounts")
public class CourtAccountsPlugin extends Plugin {
    /**
     * Set by an authenticate call that waits for the portal's result, and cleared by
     * judicialPortalReturned or by that call's own failure paths; while it is true, every
     * authenticate call is refused.
     */
    private final AtomicBoolean waitingForPortalReturn = new AtomicBoolean();

    @PluginMethod
    public void list(PluginCall call) {
        try {
            // The store's result is turned into a JSObject through its string form; any failure,
            // including a missing owner, gives the same fixed rejection.
            call.resolve(new JSObject(CourtAccountsStore.list(getContext()).toString()));
        } catch (Exception e) {
            call.reject("No pude leer tus cuentas judiciales. Inicia sesion en PelbeFen.");
        }
    }

    @PluginMethod
    public void save(PluginCall call) {
        // The five mutation entry points differ only in the action string handed to change;
        // configureAutoLogin maps to "configure".
        change(call, "save");
    }

    @PluginMethod
    public void remove(PluginCall call) {
        change(call, "remove");
    }

    @PluginMethod
    public void select(PluginCall call) {
        change(call, "select");
    }

    @PluginMethod
    public void choose(PluginCall call) {
        change(call, "choose");
    }

    @PluginMethod
    public void configureAutoLogin(PluginCall call) {
        change(call, "configure");
    }

    @PluginMethod
    public void openPortal(PluginCall call) {
        // Admission, the owner checks and the activity start all run on the UI thread, and the
        // call is resolved or rejected from there.
        getActivity().runOnUiThread(() -> {
            // The permit is created before the try so that the finally block can release it even
            // when admission fails before blockReaders or tryAcquire runs.
            var localBarrier = ScanWorkerProcessMutex.newPermit();
            try {
                var data = call.getData();
                var binding = CourtAccountsStore.requireOwner(getContext(), data);
                var realm = CourtAccountsPolicy.realm(data.optString("realm"));
                // The checks short-circuit in order, so tryAcquire is attempted only after readers
                // were blocked; any failed check throws and ends in the generic rejection below.
                if (CourtAccountsStore.busy(getContext())
                        || CourtSessionManager.hiddenPortalScanActive(getContext())
                        || CourtSessionWorker.isProbeRunning()
                        || !ScanWorkerProcessMutex.blockReaders(localBarrier)
                        || !ScanWorkerProcessMutex.tryAcquire(localBarrier)) {
                    throw new IllegalStateException(
                        "Termina el trabajo judicial en curso antes de abrir el portal.");
                }
                DocumentExportJobs.whileAccountSwitchIdle(getContext(), () -> {
                    // Re-check the owner once export work is idle.
                    CourtAccountsStore.requireOwner(getContext(), data);
                    // Only "scba-notificaciones" is reported to the portal as source "mev"; every
                    // other realm is passed as-is. This path always marks the access as not
                    // explicit.
                    var intent = new Intent(getContext(), PortalActivity.class)
                        .putExtra("portal_url",
                            CourtAutoLoginController.loginUrl(realm))
                        .putExtra("portal_title",
                            "Validar acceso - " + realm.toUpperCase(Locale.ROOT))
                        .putExtra("portal_source",
                            "scba-notificaciones".equals(realm) ? "mev" : realm)
                        .putExtra("portal_account_owner", binding.ownerKey)
                        .putExtra("portal_account_epoch", binding.accountEpoch)
                        .putExtra("court_account_realm", realm)
                        .putExtra("court_account_explicit", false);
                    getActivity().startActivity(intent);
                    return true;
                });
                // Resolves as soon as the activity is started; the caller is not told when the
                // portal closes.
                call.resolve(new JSObject().put("status", "opened")
                    .put("ownerKey", binding.ownerKey)
                    .put("accountEpoch", binding.accountEpoch));
            } catch (Exception e) {
                // Every failure, the busy refusal included, is reported with this one message
                // rather than the exception's own.
                call.reject("No pude abrir la validacion. Termina las tareas pendientes y volve a intentar.");
            } finally {
                ScanWorkerProcessMutex.releaseReaderBlock(localBarrier);
                ScanWorkerProcessMutex.finish(localBarrier);
            }
        });
    }

    /**
     * Shared by the five mutation methods: it checks the owner, takes admission, re-checks the
     * owner and validates the action inside the idle window, resets the realm session when needed,
     * then mutates the store and resolves with the refreshed list.
     */
    private void change(PluginCall call, String action) {
        getActivity().runOnUiThread(() -> {
            // Account changes are only admitted while no scan, import or portal
            // work is running.
            var admission = ScanWorkerProcessMutex.newPermit();
            // Both values are declared outside the try so that automatic-login maintenance can be
            // started after finally has released the admission.
            JSONObject bindingAfterMutation = null;
            CourtAccountsStore.Use configuredUse = null;
            try {
                var data = call.getData();
                // Verify the owner before admission and again inside the idle window.
                CourtAccountsStore.requireOwner(getContext(), data);
                if (CourtAccountsStore.busy(getContext())
                        || CourtSessionWorker.isProbeRunning()
                        || CourtSessionManager.hiddenPortalScanActive(getContext())
                        || !ScanWorkerProcessMutex.blockReaders(admission)
                        || !ScanWorkerProcessMutex.tryAcquire(admission)) {
                    throw new IllegalStateException("Termina el escaneo, la importacion o el acceso judicial antes de cambiar estas cuentas.");
                }
                DocumentExportJobs.whileAccountSwitchIdle(getContext(), () -> {
                    CourtAccountsStore.requireOwner(getContext(), data);
                    CourtAccountsStore.validateMutation(getContext(), data, action);
                    // The browser realm must finish before cookies are cleared and the store is
                    // mutated; if finishing fails, the throw leaves cookies and accounts
                    // untouched.
                    if (CourtAccountsStore.requiresSessionReset(getContext(), data, action)) {
                        if (!PortalActivity.finishRealmForAccountChange(data.optString("realm"))) {
                            throw new IllegalStateException("Termina el trabajo del navegador judicial e intenta nuevamente.");
                        }
                        // The session changes, so the realm's cookies are dropped.
                        CourtAccountsCookies.clear(getContext(), data);
                    }
                    CourtAccountsStore.mutate(getContext(), data, action);
                    return true;
                });
                // Only an enabled "configure" action schedules maintenance; the request data is
                // copied through its string form so the detached task works on its own object.
                if ("configure".equals(action) && data.optBoolean("enabled")) {
                    // Capture the automation identity for the maintenance that
                    // runs after the admission is released.
                    configuredUse = CourtAccountsStore.captureIdentity(getContext(),
                        CourtAccountsPolicy.realm(data.optString("realm")));
                    bindingAfterMutation = new JSONObject(data.toString());
                }
                // Success returns the full account list read after the mutation, not just the
                // changed entry.
                call.resolve(new JSObject(CourtAccountsStore.list(getContext()).toString()));
            } catch (Exception e) {
                // Validation, state and security errors pass their own message to the caller; any
                // other exception, or a null message, becomes the generic text.
                String message = e instanceof IllegalArgumentException
                    || e instanceof IllegalStateException
                    || e instanceof SecurityException
                    ? e.getMessage() : "No pude guardar las cuentas judiciales.";
                call.reject(message != null ? message : "No pude guardar las cuentas judiciales.");
            } finally {
                ScanWorkerProcessMutex.releaseReaderBlock(admission);
                ScanWorkerProcessMutex.finish(admission);
            }
            // This runs after finally, so the mutex is already free when maintenance is queued. If
            // execute throws, the identity is closed here; otherwise scheduleConfiguredMaintenance
            // closes it. If copying the data failed after captureIdentity, binding stays null and
            // the else branch closes the identity.
            if (bindingAfterMutation != null) {
                // A scheduling failure must not turn the committed change into
                // a rejected call.
                var binding = bindingAfterMutation;
                var use = configuredUse;
                try {
                    getBridge().execute(() -> scheduleConfiguredMaintenance(binding, use));
                } catch (RuntimeException ignored) {
                    if (use != null) use.close();
                }
            } else if (configuredUse != null) configuredUse.close();
        });
    }

    /**
     * Schedules session maintenance for a newly enabled automatic login, as
     * long as the captured identity is still current and eligible.
     */
    private void scheduleConfiguredMaintenance(JSONObject binding,
                                               CourtAccountsStore.Use use) {
        try {
            // Currency, owner and eligibility are checked before scheduling and again before the
            // wake probe, since the account may change between steps; the finally block closes the
            // identity on every path.
            if (use == null || !use.isCurrent(getContext())) return;
            CourtAccountsStore.requireOwner(getContext(), binding);
            if (!use.isCurrent(getContext())
                    || !CourtAccountsStore.automaticEligible(getContext(), use)) {
                return;
            }
            CourtSessionManager.ensureScheduled(getContext());
            CourtAccountsStore.requireOwner(getContext(), binding);
            // Check again right before queueing the probe.
            if (use.isCurrent(getContext())
                    && CourtAccountsStore.automaticEligible(getContext(), use)) {
                CourtSessionManager.enqueueWakeProbe(getContext());
            }
        } catch (Exception ignored) {
            // The change is already committed; this detached task reports nothing.
        } finally {
            if (use != null) use.close();
        }
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            var admission = ScanWorkerProcessMutex.newPermit();
            boolean waitForReturn = false;
            try {
                var data = call.getData();
                // The recovery request and the account epoch are validated before the owner check,
                // so a malformed request fails with the RecoveryException's own code rather than
                // the generic message.
                var recoveryRequest = CourtAccountsPolicy.recoveryRequest(data);
                CourtAccountsPolicy.exactNonNegativeInteger(data.opt("accountEpoch"));
                var binding = CourtAccountsStore.requireOwner(getContext(), data);
                var realm = CourtAccountsPolicy.realm(data.optString("realm"));
                // Only one judicial access may be open; a call that waits for
                // the portal's return claims the slot.
                if (waitingForPortalReturn.get()
                        || (recoveryRequest.waitForReturn
                        && !waitingForPortalReturn.compareAndSet(false, true))) {
                    throw new IllegalStateException("Ya hay un acceso judicial abierto.");
                }
                // Set only after the slot was claimed, so the catch blocks clear the flag only
                // when this call owns it.
                waitForReturn = recoveryRequest.waitForReturn;
                if (CourtAccountsStore.busy(getContext())
                        || CourtSessionManager.hiddenPortalScanActive(getContext())
                        || CourtSessionWorker.isProbeRunning()
                        || !ScanWorkerProcessMutex.blockReaders(admission)
                        || !ScanWorkerProcessMutex.tryAcquire(admission)) {
                    throw new IllegalStateException(
                        "Termina el trabajo judicial en curso antes de iniciar sesion.");
                }
                // Effectively final copy needed by the lambdas below.
                boolean returnRequested = waitForReturn;
                DocumentExportJobs.whileAccountSwitchIdle(getContext(), () -> {
                    CourtAccountsStore.withAuthenticationDecision(
                        getContext(), data, recoveryRequest, decision -> {
                            var selectedId = decision.selectedId;
                            // Switch to the selected account before the portal opens.
                            if (decision.resetIdentity) {
                                var selectedData = new JSONObject(data.toString())
                                    .put("id", selectedId);
                                CourtAccountsStore.validateMutation(getContext(), selectedData, "select");
                                if (!PortalActivity.finishRealmForAccountChange(realm)) {
                                    throw new IllegalStateException(
                                        "Termina el trabajo del navegador judicial e intenta nuevamente.");
                                }
                                CourtAccountsCookies.clear(getContext(), selectedData);
                                CourtAccountsStore.mutate(getContext(), selectedData, "select");
                            }
                            // listMode defaults to "both" when absent, and the entry URL also
                            // encodes whether a return is expected.
                            var intent = new Intent(getContext(), PortalActivity.class)
                                .putExtra("portal_url",
                                    CourtImportLoginReturn.entryUrl(realm,
                                        data.optString("listMode", "both"), returnRequested))
                                .putExtra("portal_title", "Cuenta judicial - " + realm.toUpperCase(Locale.ROOT))
                                .putExtra("portal_source", "scba-notificaciones".equals(realm) ? "mev" : realm)
                                .putExtra("portal_account_owner", binding.ownerKey)
                                .putExtra("portal_account_epoch", binding.accountEpoch)
                                .putExtra("court_account_realm", realm)
                                .putExtra("court_account_return", returnRequested)
                                .putExtra("court_account_explicit", decision.explicit);
                            // A waiting call keeps the PluginCall alive so that its result reaches
                            // judicialPortalReturned; otherwise the activity is started without
                            // tracking.
                            if (returnRequested) startActivityForResult(call, intent, "judicialPortalReturned");
                            else getActivity().startActivity(intent);
                        });
                    return true;
                });
                // A waiting call is left unresolved here and is answered only from
                // judicialPortalReturned.
                if (!waitForReturn) call.resolve(new JSObject().put("status", "opened")
                    .put("ownerKey", binding.ownerKey).put("accountEpoch", binding.accountEpoch));
            } catch (CourtAccountsPolicy.RecoveryException e) {
                // Frees the slot claimed above so a later authenticate call is not refused
                // forever.
                if (waitForReturn) waitingForPortalReturn.set(false);
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                if (waitForReturn) waitingForPortalReturn.set(false);
                call.reject("No pude abrir el acceso judicial. Termina las tareas pendientes y revisa la cuenta elegida.");
            } finally {
                ScanWorkerProcessMutex.releaseReaderBlock(admission);
                ScanWorkerProcessMutex.finish(admission);
            }
        });
    }

    @ActivityCallback
    private void judicialPortalReturned(PluginCall call, ActivityResult result) {
        // Cleared before the null check so the slot is freed even when the saved call is no longer
        // available.
        waitingForPortalReturn.set(false);
        if (call == null) return;
        try {
            var data = call.getData();
            // The owner is checked again against the saved call data; if the account changed while
            // the portal was open, the call is rejected instead of reporting a return.
            var binding = CourtAccountsStore.requireOwner(getContext(), data);
            var realm = CourtAccountsPolicy.realm(call.getString("realm", ""));
            call.resolve(new JSObject().put("status", "returned").put("realm", realm)
                .put("ownerKey", binding.ownerKey).put("accountEpoch", binding.accountEpoch));
        } catch (Exception e) {
            call.reject("La cuenta PelbeFen cambio mientras estaba abierto el portal.");
        }
    }
}
