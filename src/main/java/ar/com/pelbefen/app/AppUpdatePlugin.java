/*
 * Exposes the AppUpdate Capacitor plugin to JavaScript for starting, cancelling and continuing an
 * update and for reading its state. Manager state changes are pushed to JavaScript as
 * updateProgress events. Lifecycle callbacks report the activity as visible or hidden to
 * AppUpdateManager. The alive flag is set in load and cleared in handleOnDestroy, and it gates
 * every deferred callback. Visibility checks run on the main thread, and manager calls run on
 * AppUpdateManager.IO.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdate")
public final class AppUpdatePlugin extends Plugin {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is read on the IO executor and in the listener, and written on the main
     * thread.
     */
    private volatile boolean alive;

    /**
     * Converts the state JSON to a JSObject through its string form; any failure in that
     * conversion or in delivery is dropped.
     */
    private final AppUpdateManager.Listener listener = state -> {
        if (alive) {
            try {
                notifyListeners("updateProgress", new JSObject(state.toString()));
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    public void load() {
        alive = true;
        AppUpdateManager.listen(listener);
        AppUpdateManager.visible(getActivity());
    }

    private void reply(PluginCall call, JSONObject value) throws Exception { call.resolve(new JSObject(value.toString())); }

    @PluginMethod
    public void start(PluginCall call) {
        Activity activity = getActivity();
        // The foreground check is done on the main thread before any IO work is queued.
        main.post(() -> {
            if (!alive || !AppUpdateManager.visibleNow(activity)) {
                call.reject("Volvé a PelbeFen para actualizar.", "foreground_required");
                return;
            }
            AppUpdateManager.visible(activity);
            AppUpdateManager.IO.execute(() -> {
                try {
                    // Checked again on the IO thread, because the activity may have gone to the
                    // background or been destroyed since the post; the throw sends the call to the
                    // reject below.
                    if (!alive || !AppUpdateManager.visibleNow(activity)) throw new IllegalStateException();
                    reply(call, AppUpdateManager.start(getContext()));
                } catch (Exception error) {
                    call.reject("No pude iniciar la actualización.", "update_start_failed");
                }
            });
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        AppUpdateManager.IO.execute(() -> {
            try { reply(call, AppUpdateManager.getState(getContext())); }
            catch (Exception error) { call.reject("No pude leer el progreso de actualización.", "update_state_failed"); }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // A missing requestId becomes an empty string, and the manager decides how to handle it.
        String requestId = call.getString("requestId", "");
        AppUpdateManager.IO.execute(() -> {
            try { reply(call, AppUpdateManager.cancel(getContext(), requestId)); }
            catch (Exception error) { call.reject("La actualización ya cambió de estado.", "stale_update"); }
        });
    }

    @PluginMethod
    public void continueInstall(PluginCall call) {
        String requestId = call.getString("requestId", "");
        main.post(() -> {
            AppCompatActivity activity = getActivity();
            if (!alive || !AppUpdateManager.visibleNow(activity)) {
                call.reject("Volvé a PelbeFen para instalar.", "foreground_required");
                return;
            }
            AppUpdateManager.visible(activity);
            // Continues the install on the main thread with the live activity; only the state
            // reply that follows is read on the IO executor.
            AppUpdateManager.continueFrom(activity, requestId, true);
            AppUpdateManager.IO.execute(() -> {
                try { reply(call, AppUpdateManager.getState(getContext())); }
                catch (Exception error) { call.reject("No pude continuar la instalación.", "update_install_failed"); }
            });
        });
    }

    @Override protected void handleOnResume() {
        super.handleOnResume();
        AppUpdateManager.visible(getActivity());
        // Waits 250 ms after resume, reads the state off the main thread, then posts autoContinue
        // back to the main thread. optString yields an empty id when the state has none.
        main.postDelayed(() -> {
            if (!alive) return;
            AppUpdateManager.IO.execute(() -> {
                try {
                    JSONObject state = AppUpdateManager.getState(getContext());
                    main.post(() -> {
                        if (alive) AppUpdateManager.autoContinue(getContext(), state.optString("requestId"));
                    });
                } catch (Exception ignored) {}
            });
        }, 250);
    }
    @Override protected void handleOnPause() { AppUpdateManager.hidden(getActivity()); super.handleOnPause(); }
    /**
     * Clears alive first and removes all pending main-thread posts, so no delayed resume or start
     * work runs after destruction.
     */
    @Override protected void handleOnDestroy() { alive = false; main.removeCallbacksAndMessages(null); AppUpdateManager.hidden(getActivity()); AppUpdateManager.unlisten(listener); super.handleOnDestroy(); }
}
