/*
 * Caches compacted job JSON read from files, keyed by absolute path and reused only while the
 * file's modification time and length stay unchanged. read serves a fresh copy on a hit; otherwise
 * it loads through the supplied Reader, compacts the result and keeps it if it fits. written
 * refreshes the entry from a payload the caller has saved. Entries are kept in access order and
 * evicted oldest first against both an entry count and a total character budget tracked in chars.
 * Compaction keeps every top-level key but reduces each case object to its id and source.
 */
package ar.com.pelbefen.app;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScanJobPresentationCache {
    /**
     * Loads and parses a job file. It is passed in on each read, so the cache never parses files
     * itself.
     */
    interface Reader {
        JSONObject read(File file) throws IOException, JSONException;
    }

    private final int maxEntries;
    private final int maxChars;
    /**
     * The access-ordered map moves an entry to the end on get, so iteration starts at the least
     * recently used entry, which retain evicts first.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Total length of all cached strings, kept in step by retain, invalidate and clear.
     */
    private int chars;

    ScanJobPresentationCache(int maxEntries, int maxChars) {
        // Negative limits become 0, and a maxEntries of 0 turns off caching entirely.
        this.maxEntries = Math.max(0, maxEntries);
        this.maxChars = Math.max(0, maxChars);
    }

    synchronized JSONObject read(File file, Reader reader) throws IOException, JSONException {
        final String key = file.getAbsolutePath();
        if (!file.isFile()) {
            // A missing file also loses its cached entry before the exception is raised.
            invalidate(file);
            throw new IOException("No encontre el trabajo de actualizacion.");
        }
        final long modified = file.lastModified();
        final long length = file.length();
        final Entry current = entries.get(key);
        // A hit requires both the modification time and the length to match; any difference falls
        // through to a fresh read.
        if (current != null && current.modified == modified && current.length == length) {
            // Every read returns its own JSON copy.
            return new JSONObject(current.json);
        }
        invalidate(file);
        final String serialized = compact(reader.read(file)).toString();
        // The result is stored only if it fits the character budget and the file still shows the
        // time and length it had before the read. A file that changed during the read is returned
        // but not cached.
        if (maxEntries > 0 && serialized.length() <= maxChars
                && file.isFile() && file.lastModified() == modified
                && file.length() == length) {
            retain(key, modified, length, serialized);
        }
        return new JSONObject(serialized);
    }

    /**
     * Drops the old entry, then caches the compacted payload under the file's current time and
     * length; if the file does not exist, nothing is kept.
     */
    synchronized void written(File file, JSONObject payload) throws JSONException {
        invalidate(file);
        if (!file.isFile()) return;
        final String serialized = compact(payload).toString();
        if (maxEntries > 0 && serialized.length() <= maxChars) {
            retain(file.getAbsolutePath(), file.lastModified(), file.length(), serialized);
        }
    }

    private void retain(String key, long modified, long length, String serialized) {
        // Evicts least recently used entries until one more fits under both limits. For example,
        // with maxEntries 2 and two entries cached, one is removed first. Callers have already
        // checked that the new string is within maxChars.
        while (!entries.isEmpty()
                && (entries.size() >= maxEntries
                        || chars + serialized.length() > maxChars)) {
            final Iterator<Map.Entry<String, Entry>> oldest = entries.entrySet().iterator();
            final Entry removed = oldest.next().getValue();
            oldest.remove();
            chars -= removed.json.length();
        }
        entries.put(key, new Entry(modified, length, serialized));
        chars += serialized.length();
    }

    synchronized void invalidate(File file) {
        final Entry removed = entries.remove(file.getAbsolutePath());
        if (removed != null) chars -= removed.json.length();
    }

    synchronized void clear() {
        entries.clear();
        chars = 0;
    }

    /**
     * Copies every key except cases unchanged. A non-array cases value is copied as is, while in
     * an array non-object items are kept and objects shrink to id and source when present.
     */
    static JSONObject compact(JSONObject job) throws JSONException {
        final JSONObject result = new JSONObject();
        final Iterator<String> keys = job.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            if (!"cases".equals(key)) result.put(key, job.get(key));
        }
        final Object rawCases = job.opt("cases");
        if (!(rawCases instanceof JSONArray)) {
            if (job.has("cases")) result.put("cases", rawCases);
            return result;
        }
        final JSONArray source = (JSONArray) rawCases;
        final JSONArray cases = new JSONArray();
        for (int index = 0; index < source.length(); index += 1) {
            final Object rawCase = source.get(index);
            if (!(rawCase instanceof JSONObject)) {
                cases.put(rawCase);
                continue;
            }
            final JSONObject caseItem = (JSONObject) rawCase;
            final JSONObject item = new JSONObject();
            if (caseItem.has("id")) item.put("id", caseItem.get("id"));
            if (caseItem.has("source")) item.put("source", caseItem.get("source"));
            cases.put(item);
        }
        return result.put("cases", cases);
    }

    private static final class Entry {
        final long modified;
        final long length;
        final String json;

        Entry(long modified, long length, String json) {
            this.modified = modified;
            this.length = length;
            this.json = json;
        }
    }
}
