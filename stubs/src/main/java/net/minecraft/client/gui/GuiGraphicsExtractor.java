// Stand-in for Minecraft's GuiGraphicsExtractor (written from the mod's calls; not the real implementation).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Nothing is rendered: the text and items a frame asks for are recorded in order, shapes are dropped. */
public class GuiGraphicsExtractor {
    private final List<String> recorded = new ArrayList<>();

    /** "text <string>" and "item <id> [xN]" entries, in drawing order. */
    public List<String> recorded() {
        return recorded;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public void outline(int x, int y, int width, int height, int argb) {
    }

    public void nextStratum() {
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text != null && !text.isEmpty()) {
            recorded.add("text " + text);
        }
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text == null ? null : text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        text(font, text == null ? null : text.text(), x, y, argb, shadow);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int argb) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, argb, false);
            y += font.lineHeight;
        }
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) {
            String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            // A count suffix is added when the count is not 1, while the real item call draws only
            // the item and leaves the count to a separate decoration call.
            recorded.add("item " + id + (stack.getCount() != 1 ? " x" + stack.getCount() : ""));
        }
    }
}
