package com.mivivan.sdk.session;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Password strength checks; callers consume the structured result and decide all
 * presentation. Pure logic, no Android dependency — unit-testable.
 */
public final class PasswordRules {

    private PasswordRules() {}

    public static final int PASSWORD_MIN = 8;
    public static final int PASSWORD_MAX = 32;
    // ASCII printable 0x21-0x7E; rejects spaces, CJK, and other non-ASCII.
    private static final Pattern ASCII_PRINTABLE = Pattern.compile("^[\\x21-\\x7E]+$");
    private static final Pattern UPPER  = Pattern.compile("[A-Z]");
    private static final Pattern LOWER  = Pattern.compile("[a-z]");
    private static final Pattern DIGIT  = Pattern.compile("[0-9]");
    /**
     * Anything but an ASCII letter or digit counts, including spaces and non-ASCII, so this feeds
     * strength only, not the rules.
     */
    private static final Pattern SYMBOL = Pattern.compile("[^A-Za-z0-9]");

    public static final String RULE_LENGTH = "passwordRuleLength";
    public static final String RULE_UPPER  = "passwordRuleUpper";
    public static final String RULE_LOWER  = "passwordRuleLower";
    public static final String RULE_DIGIT  = "passwordRuleDigit";
    public static final String RULE_ASCII  = "passwordRuleAscii";

    /** Canonical rule order; also the failure priority used by policyError. */
    public static final String[] RULES = {
        RULE_LENGTH, RULE_UPPER, RULE_LOWER, RULE_DIGIT, RULE_ASCII
    };

    public static final class Check {
        public final String  key;
        public final boolean ok;

        Check(String key, boolean ok) {
            this.key = key;
            this.ok  = ok;
        }
    }

    /**
     * An unknown key always fails.
     */
    private static boolean test(String key, String password) {
        switch (key) {
            // Length counts UTF-16 chars, so 8 to 32 inclusive passes.
            case RULE_LENGTH: return password.length() >= PASSWORD_MIN
                    && password.length() <= PASSWORD_MAX;
            case RULE_UPPER:  return UPPER.matcher(password).find();
            case RULE_LOWER:  return LOWER.matcher(password).find();
            case RULE_DIGIT:  return DIGIT.matcher(password).find();
            // The whole string must lie in 0x21-0x7E; the + also rejects an empty string.
            case RULE_ASCII:  return ASCII_PRINTABLE.matcher(password).matches();
            default:          return false;
        }
    }

    /** All five rules in canonical order; ok true means the requirement passed. */
    public static List<Check> checks(String password) {
        String p = (password == null) ? "" : password;
        List<Check> out = new ArrayList<>();
        for (String key : RULES) {
            // A null or empty password reports all five rules as failing.
            out.add(new Check(key, !p.isEmpty() && test(key, p)));
        }
        return out;
    }

    /**
     * The first failing rule in canonical order, except that a failing ASCII
     * rule wins for any non-empty password. "" means all rules pass.
     */
    public static String policyError(String password) {
        String p = (password == null) ? "" : password;
        List<String> failing = new ArrayList<>();
        for (String key : RULES) {
            if (!test(key, p)) failing.add(key);
        }
        if (failing.isEmpty()) return "";
        // ASCII outranks length for non-empty input: "ab c" fails length, upper, digit and ASCII
        // but reports ASCII. An empty password reports length.
        if (!p.isEmpty() && failing.contains(RULE_ASCII)) return RULE_ASCII;
        return failing.get(0);
    }

    /** I18n key for displaying the password error ("" = valid). */
    public static String errorTextKey(String password) {
        switch (policyError(password)) {
            case RULE_LENGTH: return "passwordErrLength";
            case RULE_UPPER:  return "passwordErrUpper";
            case RULE_LOWER:  return "passwordErrLower";
            case RULE_DIGIT:  return "passwordErrDigit";
            case RULE_ASCII:  return "passwordErrAscii";
            default:          return "";
        }
    }

    /**
     * 0-4 strength bucket, display-only. Base bucket = length >=8 (1) + >=12 (1)
     * + case mix (1); symbol-plus-digit +1, digit-only +0.5; capped at 4.
     */
    public static int strength(String password) {
        String p = (password == null) ? "" : password;
        if (p.isEmpty()) return 0;
        double score = 0;
        // These thresholds ignore PASSWORD_MAX, so a 40-char password still scores here.
        if (p.length() >= 8) score++;
        if (p.length() >= 12) score++;
        if (UPPER.matcher(p).find() && LOWER.matcher(p).find()) score++;
        if (DIGIT.matcher(p).find()) {
            if (SYMBOL.matcher(p).find()) score++;
            else score += 0.5;
        }
        // Math.round rounds halves up: "Abcdefgh1" scores 1+1+0.5 = 2.5 and shows 3; "abcdefgh1!"
        // scores 1+1 = 2.
        return (int) Math.min(4, Math.round(score));
    }
}
