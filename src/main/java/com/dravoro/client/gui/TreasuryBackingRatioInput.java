package com.dravoro.client.gui;

/**
 * Rules for the backing ratio field. The limit comes from the backing asset; a limit of 0 or less
 * means no usable asset, so no ratio is valid and the text is left as typed.
 */
final class TreasuryBackingRatioInput {
    private TreasuryBackingRatioInput() {
    }

    static boolean isPositiveWithinLimit(String text, int limit) {
        if (limit <= 0 || !isNumber(text)) {
            return false;
        }
        long value = parse(text);
        return value > 0 && value <= limit;
    }

    /**
     * Empty or non-numeric text is kept, so the player can go on typing. A number above the limit
     * becomes the limit, e.g. "900" with a limit of 64 gives "64".
     */
    static String clamp(String text, int limit) {
        if (text == null) {
            return "";
        }
        if (limit <= 0 || !isNumber(text)) {
            return text;
        }
        return parse(text) > limit ? Integer.toString(limit) : text;
    }

    private static boolean isNumber(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    /**
     * Leading zeros are dropped; a number too long for a long counts as the largest one.
     */
    private static long parse(String text) {
        String digits = text.replaceFirst("^0+(?=.)", "");
        return digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
    }
}
