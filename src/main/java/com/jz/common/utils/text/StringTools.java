/*
 * String helpers for null and empty checks, plus random alphanumeric strings drawn from
 * SecureRandom.
 */
package com.jz.common.utils.text;

import java.security.SecureRandom;

public class StringTools {
    public static String ternary(String value) {
        return value == null ? "" : value;
    }

    /**
     * Falls back to other when value is null or empty; a whitespace-only value is kept.
     */
    public static String ternary(String value, String other) {
        return isNotEmpty(value) ? value : other;
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Unlike isNotEmpty, this trims first, so " " counts as empty.
     */
    public static boolean isNotEmptyAndBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static class RandomString {
        private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private static final SecureRandom RANDOM = new SecureRandom();

        /**
         * Each of the n characters is drawn uniformly from the 62 in CHARS; n of 0 gives "".
         */
        public static String random(int n) {
            StringBuilder sb = new StringBuilder(n);
            for (int i = 0; i < n; i++) {
                sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
            }
            return sb.toString();
        }
    }
}
