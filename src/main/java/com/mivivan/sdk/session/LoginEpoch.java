/*
 * Callers capture current() before async work, then use isCurrent() or stale() to see whether
 * bump() has run since.
 */
package com.mivivan.sdk.session;

/**
 * 进程级登录代号，用于判定先前捕获的代号是否已被后续递增废弃。
 */
public final class LoginEpoch {

  private static volatile int epoch = 0;

  private LoginEpoch() {}

  /** 当前代号。 */
  public static int current() {
    return epoch;
  }

  /** 递增并返回新代号。 */
  public static synchronized int bump() {
    return ++epoch;
  }

  /** 给定早先捕获的代号，其仍为最新则为 true。 */
  public static boolean isCurrent(int captured) {
    return captured == epoch;
  }

  /** 若给定代号已被废弃则为 true。 */
  public static boolean stale(int captured) {
    return captured != epoch;
  }
}
