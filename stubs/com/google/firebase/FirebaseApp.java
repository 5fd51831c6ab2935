// Stand-in for Firebase's FirebaseApp (com.google.firebase), whose Maven tree cannot be resolved
// here: only the members the app calls. The default app exists once initialized from the
// app's google_app_id string resource, as a configured build has it. See README, "Stand-ins".
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return defaultApp == null ? Collections.emptyList() : new ArrayList<>(Collections.singletonList(defaultApp));
    }

    /** Returns null when the app carries no push configuration. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp != null) return defaultApp;
        Context app = context.getApplicationContext();
        int id = app.getResources().getIdentifier("google_app_id", "string", app.getPackageName());
        if (id == 0 || app.getString(id).isEmpty()) return null;
        defaultApp = new FirebaseApp(app);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
