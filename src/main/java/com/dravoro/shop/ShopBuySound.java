/*
 * Lists the selectable shop transaction sounds, each tied to a vanilla sound event, and converts
 * them to and from lowercase string ids. Shop uses it for both its buy and sell sound.
 */
package com.dravoro.shop;

import java.util.Locale;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public enum ShopBuySound {
    DEFAULT(SoundEvents.NOTE_BLOCK_CHIME.value()),
    AMETHYST(SoundEvents.AMETHYST_BLOCK_BREAK),
    BIT(SoundEvents.NOTE_BLOCK_BIT.value()),
    BELL(SoundEvents.NOTE_BLOCK_BELL.value()),
    PLING(SoundEvents.NOTE_BLOCK_PLING.value());

    private final SoundEvent event;

    ShopBuySound(SoundEvent event) {
        this.event = event;
    }

    public SoundEvent event() {
        return event;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ShopBuySound fromId(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT;
        }
        // For example, " amethyst " and "Amethyst" both map to AMETHYST. Unknown or blank text
        // falls back to DEFAULT, so the lookup never fails.
        String normalized = value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        for (ShopBuySound sound : values()) {
            if (sound.name().equals(normalized)) {
                return sound;
            }
        }
        return DEFAULT;
    }
}
