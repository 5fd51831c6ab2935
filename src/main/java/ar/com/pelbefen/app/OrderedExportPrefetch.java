/*
 * Loads export items in strict index order while up to window loads run ahead on a fixed thread
 * pool. Each take(index) first schedules eligible indices in [index, index + window) that have no
 * slot yet. It then waits for that index's slot, or loads the index on the calling thread when it
 * has none. The slots map and nextIndex are touched only by the calling thread; workers write only
 * their own slot's value. close cancels, waits for the workers and hands loaded but untaken values
 * to disposal.
 */
package ar.com.pelbefen.app;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class OrderedExportPrefetch<T> implements AutoCloseable {
    /**
     * Chooses which indices are loaded ahead; any other index is loaded synchronously when
     * reached.
     */
    interface Eligibility { boolean accepts(int index); }
    interface Loader<T> { T load(int index) throws Exception; }
    interface Disposal<T> { void dispose(T value); }

    private static final class Slot<T> {
        Future<?> future;
        volatile T value;
    }

    private final int count;
    private final int window;
    private final Eligibility eligibility;
    private final Loader<T> loader;
    private final Disposal<T> disposal;
    private final Runnable cancelPending;
    private final ExecutorService executor;
    private final Map<Integer, Slot<T>> slots = new HashMap<>();
    private int nextIndex;
    private boolean closed;

    OrderedExportPrefetch(int count, int window, Eligibility eligibility,
                          Loader<T> loader, Disposal<T> disposal, Runnable cancelPending) {
        // The window, 1 to 4, is also the pool size, so at most that many loads run at once.
        if (count < 0 || window < 1 || window > 4) {
            throw new IllegalArgumentException("Invalid prefetch window");
        }
        this.count = count;
        this.window = window;
        this.eligibility = eligibility;
        this.loader = loader;
        this.disposal = disposal;
        this.cancelPending = cancelPending;
        executor = Executors.newFixedThreadPool(window);
    }

    T take(int index) throws Exception {
        // Indices must be taken as 0, 1, 2 and so on with no skips or repeats; with window 3,
        // take(0) schedules 0, 1 and 2, and take(1) adds only 3.
        if (closed || index != nextIndex || index >= count) {
            throw new IllegalStateException("Export order changed");
        }
        for (int candidate = index; candidate < Math.min(count, index + window); candidate++) {
            if (eligibility.accepts(candidate) && !slots.containsKey(candidate)) {
                Slot<T> slot = new Slot<>();
                slots.put(candidate, slot);
                int loadIndex = candidate;
                slot.future = executor.submit(() -> {
                    slot.value = loader.load(loadIndex);
                    return null;
                });
            }
        }
        Slot<T> slot = slots.get(index);
        try {
            if (slot == null) return loader.load(index);
            slot.future.get();
            T value = slot.value;
            slot.value = null;
            slots.remove(index);
            return value;
        } catch (ExecutionException execution) {
            slots.remove(index);
            Throwable cause = execution.getCause();
            // Rethrows the loader's own failure, so callers see the same exception as with a
            // synchronous load.
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } finally {
            // Advances even when loading fails, so the next call must ask for index + 1.
            nextIndex++;
        }
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        if (!slots.isEmpty()) cancelPending.run();
        executor.shutdownNow();
        boolean interrupted = false;
        // Waits until every worker has stopped, so no load writes a value after the disposal loop;
        // an interrupt is remembered and restored at the end instead of ending the wait.
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(250, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interruption) {
                interrupted = true;
            }
        }
        for (Slot<T> slot : slots.values()) {
            if (slot.value != null) disposal.dispose(slot.value);
        }
        slots.clear();
        if (interrupted) Thread.currentThread().interrupt();
    }
}
