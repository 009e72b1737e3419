package com.mivivan.sdk.risk;

import android.app.Activity;

/**
 * Supplies the activity a risk challenge is shown on, and optionally renders the challenge itself.
 */
public interface RiskHost {
    /** The activity to show the challenge on; a finishing or missing activity fails the challenge. */
    Activity activity();

    /**
     * Opt-in embedded rendering. Return {@code true} only after rendering the challenge for this listener;
     * {@code false} falls back to the SDK dialog.
     */
    default boolean showEmbeddedChallenge(RiskChallenge challenge, RiskGate.Listener listener) {
        // With this default, every host uses the SDK dialog unless it overrides the method.
        return false;
    }

    /** Host for a fixed activity without embedded rendering. */
    static RiskHost of(Activity activity) {
        // The activity is captured once. If it finishes later, challenges on this host fail with
        // "activity unavailable".
        return () -> activity;
    }
}
