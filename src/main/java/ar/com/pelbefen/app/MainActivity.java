package ar.com.pelbefen.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: the Capacitor bridge with the app's plugins registered. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(CalendarExportPlugin.class);
        registerPlugin(CourtAccountsPlugin.class);
        registerPlugin(PelbefenApiTransportPlugin.class);
        registerPlugin(PortalBrowserPlugin.class);
        registerPlugin(PortalImportPlugin.class);
        registerPlugin(SecureStorePlugin.class);
        super.onCreate(savedInstanceState);
        ManualActivityOutbox.restore(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AutoStartupManager.foreground(this);
        AppLifecycleMaintenance.restore(this);
    }

    /** The notification prompt PortalBrowser shows over this activity answers here, as in the other activities. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PortalBrowserPlugin.forwardExportNotificationPermissionResult(this, requestCode, permissions, grantResults);
    }

    /** A manual preparation started from the page keeps the bridge alive in the background. */
    @Override
    public void finish() {
        if (!ManualPreparationBridgeHost.retain(this, getBridge())) super.finish();
    }
}
