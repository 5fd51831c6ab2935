package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(AppHostRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, AppHost.DeviceServiceWorkerController.class})
public class StartTest {
    @Test
    public void launchShowsTheBridgeWithTheAppTheme() throws Exception {
        AppHost host = AppHost.start();
        TypedValue primary = new TypedValue();
        assertTrue(host.activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true));
        assertEquals(host.activity.getColor(R.color.colorPrimary), primary.data);
        assertEquals("Reintentar", host.activity.getString(R.string.webview_recovery_retry));
        assertTrue(AppStart.plugins(host).contains("WebView"));
    }
}
