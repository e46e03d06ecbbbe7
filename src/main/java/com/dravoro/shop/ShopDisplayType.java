/*
 * Lists the display layouts a shop can use and maps them to and from lowercase text ids.
 */
package com.dravoro.shop;

import java.util.Locale;

public enum ShopDisplayType {
    NONE,
    GLASS,
    FRAME;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Dashes become underscores and case is ignored, so " Glass " gives GLASS; null, blank or
     * unknown text gives NONE.
     */
    public static ShopDisplayType fromId(String value) {
        if (value == null || value.isBlank()) {
            return NONE;
        }
        String normalized = value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        for (ShopDisplayType type : values()) {
            if (type.name().equals(normalized)) {
                return type;
            }
        }
        return NONE;
    }
}
