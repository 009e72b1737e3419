// Stand-in for the TikTok Business SDK (not served by any registry here): the event names TiktokEvent uses.
package com.tiktok.appevents.base;

public enum EventName {
    REGISTRATION,
    LOGIN
}
