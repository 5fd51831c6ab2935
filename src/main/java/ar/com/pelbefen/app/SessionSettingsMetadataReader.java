/*
 * Streams a JSON settings object with Android's strict JsonReader and copies only a few top-level
 * fields into a new JSONObject, skipping everything else without building it. read keeps ownerKey,
 * enabled and status. readWithCasePresence also keeps the three coordination fields and reduces
 * cases to a presence marker. Both require a single top-level object and throw IOException or
 * JSONException otherwise.
 */
package ar.com.pelbefen.app;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SessionSettingsMetadataReader {
    private SessionSettingsMetadataReader() {}

    static JSONObject read(String encoded) throws IOException, JSONException {
        return read(encoded, false);
    }

    static JSONObject readWithCasePresence(String encoded)
            throws IOException, JSONException {
        return read(encoded, true);
    }

    /**
     * Repeated top-level keys are overwritten by put, so the last occurrence wins.
     */
    private static JSONObject read(String encoded, boolean casesPresenceOnly)
            throws IOException, JSONException {
        JSONObject settings = new JSONObject();
        try (JsonReader reader = new JsonReader(new StringReader(encoded))) {
            reader.setLenient(false);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("ownerKey".equals(name) || "enabled".equals(name) || "status".equals(name)
                        || casesPresenceOnly && ("coordinateAcrossDevices".equals(name)
                        || "manualCoordinateAcrossDevices".equals(name)
                        || "sharedScheduleVersion".equals(name))) {
                    // Only the selected metadata fields are copied in full.
                    settings.put(name, readValue(reader));
                } else if (casesPresenceOnly && "cases".equals(name)) {
                    // Only record whether the array is non-empty; its elements are skipped.
                    JSONArray cases = new JSONArray();
                    // cases becomes an array of length 0 or 1: [3,4,5] is stored as [null] and []
                    // as [], so its length alone tells whether the source had elements.
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        if (reader.hasNext()) cases.put(JSONObject.NULL);
                        while (reader.hasNext()) reader.skipValue();
                        reader.endArray();
                        settings.put(name, cases);
                    } else {
                        // A non-array value is recorded as null.
                        reader.skipValue();
                        settings.put(name, JSONObject.NULL);
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Anything but whitespace after the closing brace makes this fail, so "{} x" is
            // rejected instead of being read as {}.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("settings_trailing_content");
            }
        }
        return settings;
    }

    /**
     * Recursively converts the value at the cursor into org.json types, copying nested arrays and
     * objects whole.
     */
    private static Object readValue(JsonReader reader) throws IOException, JSONException {
        switch (reader.peek()) {
            case STRING:
                return reader.nextString();
            case NUMBER:
                // JsonReader returns numbers as their literal text, and JSONTokener turns that
                // text into a numeric value, so sharedScheduleVersion 2 can later be read with
                // optInt.
                return new JSONTokener(reader.nextString()).nextValue();
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            case BEGIN_ARRAY: {
                JSONArray values = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) values.put(readValue(reader));
                reader.endArray();
                return values;
            }
            case BEGIN_OBJECT: {
                JSONObject values = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) values.put(reader.nextName(), readValue(reader));
                reader.endObject();
                return values;
            }
            default:
                throw new IOException("settings_invalid_value");
        }
    }
}
