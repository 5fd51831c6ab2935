// Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessaging.java and README,
// "Stand-ins"): a message read from the intent the system delivers, whose extras are the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    /** The data payload: every string extra but the transport's own google.* and gcm.* keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Non-null only for a message that carries a notification payload. */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.notification.")) return new Notification();
        }
        return null;
    }

    public int getPriority() {
        return priority(extras.getString("google.priority"));
    }

    public int getOriginalPriority() {
        String original = extras.getString("google.original_priority");
        return priority(original == null ? extras.getString("google.priority") : original);
    }

    private static int priority(String value) {
        if ("high".equals(value)) return PRIORITY_HIGH;
        if ("normal".equals(value)) return PRIORITY_NORMAL;
        return PRIORITY_UNKNOWN;
    }

    public static final class Notification {}
}
