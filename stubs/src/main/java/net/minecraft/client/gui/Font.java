// Stand-in for Minecraft's Font (written from the mod's calls; not the real implementation).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Fixed glyph metrics: most characters advance 6 px, narrow ones less; lines are 9 px high. */
public class Font {
    public final int lineHeight = 9;

    public int width(char c) {
        return switch (c) {
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case ' ', 't', 'I', '[', ']' -> 4;
            case 'f', 'k', '<', '>', '(', ')', '{', '}', '"', '*' -> 5;
            case '@', '~' -> 7;
            default -> c < 32 ? 0 : 6;
        };
    }

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            total += width(text.charAt(i));
        }
        return total;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text == null ? 0 : width(text.text());
    }

    /** The longest prefix of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            total += width(text.charAt(i));
            if (total > maxWidth) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /** Word-wraps the text into lines no wider than maxWidth (a word too long for a line is cut). */
    private static FormattedCharSequence line(String text) {
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > maxWidth) {
                String fit = plainSubstrByWidth(rest, Math.max(maxWidth, width(rest.charAt(0))));
                int cut = fit.length();
                int space = fit.lastIndexOf(' ');
                if (cut < rest.length() && rest.charAt(cut) != ' ' && space > 0) {
                    cut = space;
                }
                if (cut == 0) {
                    cut = 1;
                }
                lines.add(line(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(line(rest));
        }
        return lines;
    }
}
