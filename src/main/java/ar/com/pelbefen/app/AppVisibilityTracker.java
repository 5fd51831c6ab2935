/*
 * Tracks started activities by identity, so objects that compare equal are still counted
 * separately. The app counts as foreground while at least one activity is started, and null is
 * ignored.
 */
package ar.com.pelbefen.app;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class AppVisibilityTracker {
    private final Set<Object> started = Collections.newSetFromMap(new IdentityHashMap<>());

    synchronized void activityStarted(Object activity) { if (activity != null) started.add(activity); }

    synchronized void activityStopped(Object activity) { if (activity != null) started.remove(activity); }

    synchronized boolean isForeground() { return !started.isEmpty(); }

    synchronized int visibleActivityCount() { return started.size(); }
}
