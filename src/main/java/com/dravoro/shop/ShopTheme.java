/*
 * A fixed set of shop colour themes, each with three colour ints. id() gives a lowercase key for
 * storage, and fromId() reads a key back forgivingly, falling back to BLACK.
 */
package com.dravoro.shop;

import java.util.Locale;

public enum ShopTheme {
    BLACK(0xFF2B2B2B, 0xFF111111, 0xFF4B4B4B),
    BLUE(0xFF2455D6, 0xFF153277, 0xFF3AB3DA),
    PINK(0xFFFF6FD8, 0xFF8E2C8A, 0xFFFF9CE8),
    GREEN(0xFF2DA84A, 0xFF16602B, 0xFFE6D447),
    RED(0xFFE04747, 0xFF8E2222, 0xFFD5862D),
    YELLOW(0xFFFFD23F, 0xFFB98214, 0xFFE95BBA),
    MOSAIC(0xFF2CB6C9, 0xFF2DA84A, 0xFFE6D447),
    CHECKERBOARD(0xFFE6E6E6, 0xFF2B2B2B, 0xFF777777);

    private final int primaryColor;
    private final int secondaryColor;
    private final int accentColor;

    ShopTheme(int primaryColor, int secondaryColor, int accentColor) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.accentColor = accentColor;
    }

    public int primaryColor() {
        return this.primaryColor;
    }

    public int secondaryColor() {
        return this.secondaryColor;
    }

    public int accentColor() {
        return this.accentColor;
    }

    public String id() {
        // Gives "checkerboard" for CHECKERBOARD; fromId turns this back into the same constant.
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Trims the value, turns hyphens into underscores and upper-cases it before comparing with the
     * constant names, so " Mosaic" gives MOSAIC. Null, blank or unknown values give BLACK rather
     * than null, so callers always get a usable theme.
     */
    public static ShopTheme fromId(String value) {
        if (value == null || value.isBlank()) {
            return BLACK;
        }
        String normalized = value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        for (ShopTheme theme : values()) {
            if (theme.name().equals(normalized)) {
                return theme;
            }
        }
        return BLACK;
    }
}
