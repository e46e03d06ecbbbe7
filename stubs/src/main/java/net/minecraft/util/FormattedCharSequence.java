// Stand-in for Minecraft's FormattedCharSequence (written from the mod's calls; not the real implementation).
// A line of styled text ready to draw; the stand-in keeps its plain text and style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = forward("", Style.EMPTY);

    /** The plain text of the sequence (the stand-in's way to read it back). */
    String text();

    default Style style() {
        return Style.EMPTY;
    }

    static FormattedCharSequence forward(String text, Style style) {
        record Plain(String text, Style style) implements FormattedCharSequence {
        }
        return new Plain(text, style);
    }
}
