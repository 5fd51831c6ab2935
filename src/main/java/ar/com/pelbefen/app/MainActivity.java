package ar.com.pelbefen.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: the Capacitor bridge with the app's plugins registered. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
