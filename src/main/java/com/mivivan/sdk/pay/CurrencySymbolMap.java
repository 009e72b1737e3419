package com.mivivan.sdk.pay;

import java.util.HashMap;

/**
 * ISO 4217 货币代码到展示符号的映射。
 * 静态 {@link #symbol} 是对内置实例的便利查找；调用方也可
 * 自行 {@code new CurrencySymbolMap()}。未知的货币返回 null。
 */
public class CurrencySymbolMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
    private static final CurrencySymbolMap INSTANCE = new CurrencySymbolMap();

    /** 内置货币代码的符号，未知则返回 null。 */
    public static String symbol(String currencyCode) {
        // A null code returns null without touching the map, the same answer as an unknown code.
        return currencyCode == null ? null : INSTANCE.get(currencyCode);
    }

    public CurrencySymbolMap() {
        // Keys are case-sensitive, so only uppercase codes match.
        put("USD", "$");   // 美元
        put("CNY", "\uffe5");   // 人民币
        put("VND", "\u20ab");   // 越南盾
    }
}
