// Stand-in for the TikTok Business SDK (not served by any registry here): the currencies TiktokEvent maps.
package com.tiktok.appevents.contents;

public class TTContentsEventConstants {
    public enum Currency {
        KRW, IDR, VND, JPY, USD
    }
}
