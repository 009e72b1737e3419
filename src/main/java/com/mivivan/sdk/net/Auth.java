/*
 * Value object for credentials plus an epoch counter; nulls are turned into "" so no string field
 * is ever null.
 */
package com.mivivan.sdk.net;

/**
 * Immutable auth snapshot.
 */
public final class Auth {
    public final String appId;
    public final String appSecret;
    public final String token;
    public final String sessionId;
    public final String userId;
    /** Local auth generation. */
    public final int epoch;

    /**
     * Each string argument that is null becomes ""; epoch is stored exactly as given.
     */
    public Auth(String appId, String appSecret, String token, String sessionId, String userId, int epoch) {
        this.appId = appId == null ? "" : appId;
        this.appSecret = appSecret == null ? "" : appSecret;
        this.token = token == null ? "" : token;
        this.sessionId = sessionId == null ? "" : sessionId;
        this.userId = userId == null ? "" : userId;
        this.epoch = epoch;
    }

    /** Copy with only the token replaced. */
    public Auth withToken(String newToken) {
        // epoch is kept unchanged, and a null newToken becomes "" through the constructor.
        return new Auth(appId, appSecret, newToken, sessionId, userId, epoch);
    }
}
