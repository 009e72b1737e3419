package com.mivivan.sdk.session;

import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.utils.YxdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment-session generation counter. Identity transitions bump this
 * monotonic counter; in-flight actions capture {@link #current()} before they
 * start and compare it again when they finish. Listeners are notified on each bump.
 */
public final class PaymentGeneration {

    /** Subscriber for generation bumps. */
    public interface Listener {
        /**
         * @param generation the new generation value (after the bump)
         * @param reason     the bump reason label
         */
        void onGenerationChanged(int generation, String reason);
    }

    /** Monotonic generation counter; starts at 0 per process. */
    private static volatile int generation = 0;

    /**
     * Guarded by its own monitor; bump also holds the class lock while notifying.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    // Touches the SDK singleton on class load.
    static {
        // Loading this class initializes the Sdk singleton as a side effect.
        Sdk.get();
    }

    private PaymentGeneration() {}

    /** Current generation counter value for in-flight comparison. */
    public static int current() {
        return generation;
    }

    /**
     * Increment the generation and notify listeners with {@code reason}.
     * Returns the new generation value.
     */
    public static synchronized int bump(String reason) {
        // The class lock serializes bumps so each caller gets a distinct value; current() reads
        // the volatile field without locking and may already see a newer one.
        generation = generation + 1;
        int current = generation;
        String why = (reason == null) ? "" : reason;
        // Snapshot listeners under the lock so a listener can remove itself safely.
        List<Listener> snapshot;
        synchronized (LISTENERS) {
            snapshot = new ArrayList<>(LISTENERS);
        }
        // Listeners run on the bumping thread with the class lock held; one that calls bump
        // re-enters and fires a nested round. A throwing listener is logged and the rest still
        // run.
        for (Listener l : snapshot) {
            try {
                l.onGenerationChanged(current, why);
            } catch (Exception e) {
                YxdLog.LogErr("PaymentGeneration", "listener failed: " + e);
            }
        }
        return current;
    }

    /** Register a listener (de-duplicated, null-safe). */
    public static void addListener(Listener listener) {
        if (listener == null) return;
        synchronized (LISTENERS) {
            if (!LISTENERS.contains(listener)) {
                LISTENERS.add(listener);
            }
        }
    }

    /** Remove a previously registered listener; no-op when absent. */
    public static void removeListener(Listener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
    }

    /**
     * Log a security event. Callers must already have redacted the detail.
     */
    public static void reportSecurityEvent(String event, String detail) {
        // A null detail logs the event alone.
        String d = (detail == null) ? "" : (" " + detail);
        YxdLog.LogErr("[security] " + event + d);
    }
}
