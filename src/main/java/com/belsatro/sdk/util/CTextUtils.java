package com.belsatro.sdk.util;

/**
 * Null-safe text checks.
 */
public final class CTextUtils {

    private CTextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isSame(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return true when both are non-null and text contains part.
     */
    public static boolean isContains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    /**
     * @return true for a non-null text made only of whitespace (an empty text included).
     */
    public static boolean isWhitespaceString(String text) {
        return text != null && text.trim().isEmpty();
    }
}
