/*
 * Small text helpers: collapsing whitespace, converting to and from UTF-8, and checking for
 * characters in a fixed code range.
 */
package com.fenmerio.ynab.core.util;

import java.nio.charset.Charset;

public class TextUtils2 {

    public final static Charset UTF8 = Charset.forName("UTF-8");

    public static String normalizeWhitespace(String text) {
        // Collapses each run of whitespace to one space and trims the ends, so "  a\t\n b " gives
        // "a b"; null stays null.
        return text == null ? null : text.replaceAll("\\s+", " ").trim();
    }

    public static byte[] toUtf8Bytes(String text) {
        return text.getBytes(UTF8);
    }

    public static String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, UTF8);
    }

    public static boolean containsRtl(String text) {
        boolean result = false;
        for (char c : text.toCharArray()) {
            // The range is inclusive and the loop stops at the first match; empty text gives
            // false.
            if (c >= 0x5D0 && c <= 0x6FF) {
                result = true;
                break;
            }
        }
        return result;
    }

}
