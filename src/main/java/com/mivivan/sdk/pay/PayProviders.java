/*
 * Static registry of payment channels, keyed by lowercase channel id, filled in registration order
 * by the static block. Lookups turn the login zfmode value (numeric codes, names or a comma list)
 * into channel ids. providerForMode maps one token, resolve maps a whole CSV through it, and
 * isNativeOnly combines resolve with get to decide whether Google Play is the only channel
 * offered. providerLocale separately maps the UI language to the codes PayPal and Xsolla use.
 */
package com.mivivan.sdk.pay;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付渠道元数据注册表：渠道 id、名称、短名、子标题 i18n key、接口路径以及 zfmode 别名。
 *
 * 两种视图：
 *   · zfmode 视图（{@link #providerForMode}/{@link #resolve}）—— 登录返回的 zfmode 字段
 *     （数字 id、逗号 ENUM 如 "alipay,paypal,wxpay" 或别名）→ 渠道 id。
 *   · 直连视图（{@link #get}）—— 按渠道 id 取元数据。
 */
public final class PayProviders {

    private PayProviders() {}

    /** 一个支付渠道的全部静态元数据。 */
    public static final class Provider {
        public final String id;          // 渠道 id —— 小写串，唯一标识（"paypal"…）
        public final String name;        // 显示名
        public final String shortName;   // 短名
        public final String apiUrl;      // 下单接口路径；"" = 该渠道没有独立下单端点
        public final String probeApiUrl; // 探测接口路径；"" = 无
        public final String subtitleKey; // 子标题对应的 i18n key——运行时再解析为文案
        public final boolean hosted;
        /** true = 原生应用内计费（Google Play）。 */
        public final boolean nativeBilling;
        // zfmode 别名列表：数字 id 与逗号 ENUM 里的名字都归到这个 id。
        final List<String> modeIds;

        /**
         * The varargs aliases become a fixed-size list view. GOOGLE and the other id constants are
         * compile-time constant Strings, so they are usable here and in the static block even
         * though they are declared further down.
         */
        Provider(String id, String name, String shortName, String apiUrl,
                 String probeApiUrl, boolean hosted, boolean nativeBilling, String... modeIds) {
            this.id = id;
            this.name = name;
            this.shortName = shortName;
            this.apiUrl = apiUrl;
            this.probeApiUrl = probeApiUrl;
            // Google 的子标题 key 用 "googlepay"。
            this.subtitleKey = "pay.provider_subtitles." + (GOOGLE.equals(id) ? "googlepay" : id);
            this.hosted = hosted;
            this.nativeBilling = nativeBilling;
            this.modeIds = Arrays.asList(modeIds);
        }
    }

    // ── 注册表 ─────────────────────────────────────────────
    private static final Map<String, Provider> ALL = new LinkedHashMap<>();
    static {
        //                     id      name             short              apiUrl        probeApiUrl   hosted  native  modeIds
        add(new Provider(PayProviders.STRIPE,  "Stripe",        "stripe", "/pfuzhi/stripe", "/pfuzhi/stripe/checkout/probe", true, false, "38", "stripe"));
        add(new Provider(PayProviders.PAYPAL,  "PayPal",        "P", "/pfuzhi/paypal", "", true, false, "34", "paypal"));
        add(new Provider(PayProviders.XSOLLA,  "Xsolla",        "X", "/pfuzhi/xla", "", true, false, "35", "xsolla"));
        add(new Provider(PayProviders.PAYERMAX,"PayerMax",      "P", "/pfuzhi/pmax", "/pfuzhi/pmax/probe", true, false, "39", "payermax"));
        add(new Provider(PayProviders.GOOGLE,  "Google Play",   "G", "/pfuzhi/order/create", "", false, true, "22", "google", "googleplay"));
        add(new Provider(PayProviders.ALIPAY,  "Alipay",        "A", "/pfuzhi/alip", "", false, false, "4", "alipay"));
        add(new Provider(PayProviders.WXPAY,   "WeChat Pay",    "W", "/pfuzhi/wxp", "", false, false, "5", "wxpay", "wechatpay"));
        add(new Provider(PayProviders.CODAPAY, "CodaPay",       "C", "/pfuzhi/codap", "", true, false, "32", "codapay"));
        add(new Provider(PayProviders.PAYSSION,"Payssion",      "P", "/pfuzhi/payssion", "", true, false, "37", "payssion"));
        add(new Provider(PayProviders.YXDCOIN, "G Store",       "G", "", "", true, false, "2", "yxdcoin", "gstore"));
    }

    /**
     * Keyed by id. A second provider with the same id would replace the first but keep the first
     * one's position in iteration order.
     */
    private static void add(Provider provider) {
        ALL.put(provider.id, provider);
    }

    /** 登录返回的 `zfmode`（数字模式码 / 渠道名 / 逗号 ENUM）→ 渠道 id，识别不了返回 ""。 */
    public static String providerForMode(String mode) {
        // Input is trimmed and lowercased, and null becomes "". Aliases are searched in
        // registration order, then an exact id is accepted. Examples: " WeChatPay " becomes
        // "wechatpay", an alias of wxpay, so the result is "wxpay". "22" gives "google". "99"
        // gives "".
        String m = mode == null ? "" : mode.trim().toLowerCase();
        for (Provider p : ALL.values()) if (p.modeIds.contains(m)) return p.id;
        return ALL.containsKey(m) ? m : "";  // 直接给 canonical 渠道名（如 "google"）
    }

    /** zfmode CSV → 去重后的 canonical 渠道 id 列表。 */
    public static List<String> resolve(String modes) {
        List<String> out = new ArrayList<>();
        if (TextUtils.isEmpty(modes)) return out;
        // Result order follows first appearance in the CSV. For example "alipay, 4 ,0,paypal,xyz"
        // gives [alipay, paypal]: "4" maps to alipay again and is dropped as a duplicate, "0" and
        // empty parts are skipped, and unknown "xyz" is ignored.
        for (String part : modes.split(",")) {
            String key = part.trim().toLowerCase();
            if (key.isEmpty() || "0".equals(key)) continue;
            String id = providerForMode(key);
            if (!TextUtils.isEmpty(id) && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /** 按渠道 id 查元数据；未知渠道返回 null。 */
    public static Provider get(String id) { return id == null ? null : ALL.get(id); }

    /** zfmode 只解析出一个渠道、且它是原生计费渠道（Google）时返回 true。 */
    public static boolean isNativeOnly(String zfmode) {
        // "22" or "google,googleplay" resolve to [google] and return true. "22,34" resolves to two
        // ids and returns false. An empty or unknown zfmode returns false.
        List<String> ids = resolve(zfmode);
        if (ids.size() != 1) return false;
        Provider p = get(ids.get(0));
        return p != null && p.nativeBilling;
    }

    /** 渠道 id。 */
    public static final String STRIPE = "stripe";
    public static final String PAYPAL = "paypal";
    public static final String XSOLLA = "xsolla";
    public static final String PAYERMAX = "payermax";
    public static final String GOOGLE = "google";
    public static final String ALIPAY = "alipay";
    public static final String WXPAY = "wxpay";
    public static final String CODAPAY = "codapay";
    public static final String PAYSSION = "payssion";
    public static final String YXDCOIN = "yxdcoin";

    /** 界面语言 → 该渠道的语言码（PayPal / Xsolla 各有映射，其它渠道原样返回）。 */
    public static String providerLocale(String provider, String lang) {
        // A null language counts as "en". For PayPal, "cn" gives "zh-CN" and unmapped values give
        // "en-US". For Xsolla, "idn" gives "id" and unmapped values give "en". Every other
        // provider, including a null one, gets the language back unchanged.
        if (lang == null) lang = "en";
        if (PAYPAL.equals(provider)) {
            switch (lang) {
                case "cn": return "zh-CN";
                case "tw": return "zh-TW";
                case "idn": return "id-ID";
                default: return "en-US";
            }
        }
        if (XSOLLA.equals(provider)) {
            switch (lang) {
                case "cn": return "cn";
                case "tw": return "tw";
                case "idn": return "id";
                default: return "en";
            }
        }
        return lang;
    }
}
