package com.mivivan.sdk.session;

/**
 * 绑定到 SDK 会话的不可变身份：应用、用户、会话与令牌世代。
 *
 * <p>为 null 的 id 一律存为空串。</p>
 */
public final class Identity {

  /** 应用 id。 */
  public final String appId;

  /** 用户的 {@code user_id}。 */
  public final String userId;

  /** {@code session_id}。 */
  public final String sessionId;

  /** 令牌世代。 */
  public final int generation;

  /**
   * Null ids become "", so key() never contains the text "null".
   */
  public Identity(String appId, String userId, String sessionId, int generation) {
    this.appId = appId == null ? "" : appId;
    this.userId = userId == null ? "" : userId;
    this.sessionId = sessionId == null ? "" : sessionId;
    this.generation = generation;
  }

  /** 紧凑键：app|user|session|generation。 */
  public String key() {
    // Example: ("app", "u1", null, 3) gives "app|u1||3".
    return appId + "|" + userId + "|" + sessionId + "|" + generation;
  }

  @Override
  public String toString() {
    return key();
  }
}
