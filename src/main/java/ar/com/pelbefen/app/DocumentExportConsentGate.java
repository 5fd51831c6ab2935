/*
 * Settles a consent decision once: whichever of approve or cancel first wins the atomic flag takes
 * effect, and later calls do nothing. Approval runs the check and then the start action, passing
 * the message of any exception from either to reject.
 */
package ar.com.pelbefen.app;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class DocumentExportConsentGate {

    interface Check {
        void run() throws Exception;
    }

    private final AtomicBoolean settled = new AtomicBoolean();
    private final Check check;
    private final Runnable start;
    private final Consumer<String> reject;

    DocumentExportConsentGate(Check check, Runnable start, Consumer<String> reject) {
        this.check = check;
        this.start = start;
        this.reject = reject;
    }

    void approve() {
        if (!settled.compareAndSet(false, true)) {
            return;
        }
        try {
            check.run();
            start.run();
        } catch (Exception exception) {
            reject.accept(exception.getMessage());
        }
    }

    void cancel(String message) {
        if (settled.compareAndSet(false, true)) {
            reject.accept(message);
        }
    }

    static boolean confirmedWifi(
            boolean networkPresent,
            boolean wifi,
            boolean metered
    ) {
        // Only a present, unmetered Wi-Fi connection counts as confirmed.
        return networkPresent && wifi && !metered;
    }
}
