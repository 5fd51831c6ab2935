/*
 * Handles update-related broadcasts: the install result, a cancel link and the app's own package
 * replacement. Each is forwarded to AppUpdateManager on its IO executor while the broadcast is
 * held open with goAsync.
 */
package ar.com.pelbefen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AppUpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!"ar.com.pelbefen.app.UPDATE_RESULT".equals(action)
            && !"ar.com.pelbefen.app.UPDATE_CANCEL".equals(action)
            && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
        ) {
            // Returning before goAsync means unrelated broadcasts never leave a pending result
            // open.
            return;
        }
        Context app = context.getApplicationContext();
        // The pending result keeps the broadcast alive after onReceive returns; the finally block
        // below must call finish on every path.
        PendingResult result = goAsync();
        AppUpdateManager.IO.execute(() -> {
            try {
                // A cancel needs a data URI with scheme pelbefen-update and host cancel; its last
                // path segment is passed on as the request id. Package replacement only triggers a
                // state read.
                if ("ar.com.pelbefen.app.UPDATE_RESULT".equals(action)) {
                    AppUpdateManager.installResult(app, intent);
                } else if ("ar.com.pelbefen.app.UPDATE_CANCEL".equals(action)
                    && intent.getData() != null
                    && "pelbefen-update".equals(intent.getData().getScheme())
                    && "cancel".equals(intent.getData().getHost())
                ) {
                    AppUpdateManager.cancel(app, intent.getData().getLastPathSegment());
                } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                    AppUpdateManager.getState(app);
                }
            } catch (Exception ignored) {
            } finally {
                result.finish();
            }
        });
    }
}
