package com.mivivan.sdk.risk;

/**
 * A backend-issued anti-fraud challenge, shown through {@link RiskGate#challengeBlocking}.
 */
public final class RiskChallenge {
    /** Challenge id; sent back to the verify endpoint together with the minted token. */
    public final String challengeId;
    /** The action being challenged. */
    public final String scene;
    /** Issued mode; {@code managed} when none is given. */
    public final String mode;

    public RiskChallenge(String challengeId, String scene, String mode) {
        // Nulls become "" for id and scene and "managed" for mode, so these fields are never null.
        this.challengeId = challengeId == null ? "" : challengeId;
        this.scene = scene == null ? "" : scene;
        this.mode = mode == null ? "managed" : mode;
    }
}
