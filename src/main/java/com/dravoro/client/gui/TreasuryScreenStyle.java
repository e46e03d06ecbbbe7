/*
 * Supplies the shared look of the treasury screens: colour constants, text-field setup and
 * fill-and-outline helpers for frames, panels, header rules and input boxes. Text helpers shorten
 * messages to a pixel width, adding an ellipsis when they cut. Two resolvers turn a player name
 * into a skin, and a backing-asset string into an item stack for display, building currency items
 * on the client with their data and model attached. The class has no state, so its methods can be
 * called in any order.
 */
package com.dravoro.client.gui;

import com.dravoro.config.CurrencyModelsConfig;
import com.dravoro.config.TreasuryConfig;
import com.dravoro.item.CurrencyItemData;
import com.dravoro.registry.ModItems;
import com.dravoro.storage.CurrencyDefinition;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

final class TreasuryScreenStyle {
    static final int TITLE = 0xFFFFF3C4;
    static final int SUBTITLE = 0xFFD8D0B8;
    static final int SECTION = 0xFFFFD26A;
    static final int LABEL = 0xFFC9C0AD;
    static final int BODY = 0xFFF4F0E2;
    static final int MUTED = 0xFFA49B89;
    static final int BALANCE_GREEN = 0xFF55FF55;

    static final int FRAME_FILL = 0xF0242521;
    static final int FRAME_BORDER = 0xFF070707;
    static final int FRAME_HIGHLIGHT = 0xFF6D6A5E;

    static final int PANEL_FILL = 0xF0353732;
    static final int PANEL_ALT_FILL = 0xF02B2D29;
    static final int PANEL_BORDER = 0xFF777061;
    static final int PANEL_INNER_BORDER = 0xFF1B1C19;

    static final int FIELD_FILL = 0xFF171815;
    static final int FIELD_FOCUSED_FILL = 0xFF20221D;
    static final int FIELD_BORDER = 0xFF8A7A58;
    static final int FIELD_FOCUSED_BORDER = 0xFFFFD26A;
    static final int FIELD_ERROR_FILL = 0xFF301414;
    static final int FIELD_ERROR_BORDER = 0xFFFF5555;
    static final int ERROR_TEXT = 0xFFFF6B6B;
    static final int SUCCESS_TEXT = 0xFF8FE88E;
    static final int HEADER_RULE = 0xFF9C7B43;
    static final int FIELD_TEXT_INSET_Y = 3;
    static final int FIELD_VISUAL_HEIGHT = 20;
    static final int FIELD_BOX_SIDE_PADDING = 2;

    private TreasuryScreenStyle() {
    }

    /**
     * Turns off the widget's own border, hint and text shadow, leaving drawFieldBox to paint the
     * background and outline behind the text.
     */
    static void configureTextField(EditBox field) {
        field.setHint(Component.empty());
        field.setBordered(false);
        field.setTextColor(BODY);
        field.setTextColorUneditable(MUTED);
        field.setTextShadow(false);
    }

    /**
     * Takes a width and height and paints a fill, then an outer border, then a highlight one pixel
     * inside it; the later outlines cover the fill's edge.
     */
    static void drawFrame(GuiGraphicsExtractor graphics, int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        graphics.fill(left, top, right, bottom, FRAME_FILL);
        graphics.outline(left, top, width, height, FRAME_BORDER);
        graphics.outline(left + 1, top + 1, width - 2, height - 2, FRAME_HIGHLIGHT);
    }

    static void drawHeaderRule(GuiGraphicsExtractor graphics, int left, int top, int width) {
        graphics.fill(left, top, left + width, top + 2, HEADER_RULE);
        graphics.fill(left, top + 2, left + width, top + 3, 0x66000000);
    }

    /**
     * Unlike drawFrame, panels take right and bottom edges, so width and height are computed from
     * them.
     */
    static void drawPanel(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom) {
        drawPanel(graphics, left, top, right, bottom, PANEL_FILL);
    }

    static void drawAltPanel(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom) {
        drawPanel(graphics, left, top, right, bottom, PANEL_ALT_FILL);
    }

    static void drawPanel(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int fillColor) {
        int width = right - left;
        int height = bottom - top;
        graphics.fill(left, top, right, bottom, fillColor);
        graphics.outline(left, top, width, height, PANEL_BORDER);
        // The inner outline is clamped at zero so a panel narrower or shorter than two pixels gets
        // no negative size.
        graphics.outline(left + 1, top + 1, Math.max(0, width - 2), Math.max(0, height - 2), PANEL_INNER_BORDER);
    }

    static void drawFieldBox(GuiGraphicsExtractor graphics, EditBox field) {
        drawFieldBox(graphics, field, false);
    }

    /**
     * An error state wins over focus when choosing colours. The box extends past the widget by the
     * side padding on each side and starts above it by the text inset; a field at x 100, y 50,
     * width 80 gives a box from 98 to 182 across and from 47 to 67 down.
     */
    static void drawFieldBox(GuiGraphicsExtractor graphics, EditBox field, boolean error) {
        if (field == null || !field.visible) {
            return;
        }

        int boxLeft = field.getX() - FIELD_BOX_SIDE_PADDING;
        int boxTop = field.getY() - FIELD_TEXT_INSET_Y;
        int boxWidth = field.getWidth() + (FIELD_BOX_SIDE_PADDING * 2);
        int fillColor = error ? FIELD_ERROR_FILL : field.isFocused() ? FIELD_FOCUSED_FILL : FIELD_FILL;
        int borderColor = error ? FIELD_ERROR_BORDER : field.isFocused() ? FIELD_FOCUSED_BORDER : FIELD_BORDER;
        graphics.fill(boxLeft, boxTop, boxLeft + boxWidth, boxTop + FIELD_VISUAL_HEIGHT, fillColor);
        graphics.outline(boxLeft, boxTop, boxWidth, FIELD_VISUAL_HEIGHT, borderColor);
    }

    static void drawFeedbackLine(
        GuiGraphicsExtractor graphics,
        Font font,
        String message,
        int x,
        int y,
        int maxWidth,
        boolean error
    ) {
        // Null or blank messages draw nothing, so callers can pass an empty feedback slot each
        // frame.
        if (message == null || message.isBlank()) {
            return;
        }

        String fittedMessage = trimToWidth(font, message, maxWidth);
        graphics.text(font, Component.literal(fittedMessage), x, y, error ? ERROR_TEXT : SUCCESS_TEXT, false);
    }

    /**
     * Returns an empty string for null or blank input rather than measuring it.
     */
    static String trimToWidth(Font font, String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return "";
        }

        String trimmed = font.plainSubstrByWidth(text, maxWidth);
        // If the prefix that fits is as long as the text, the whole string fits and is returned
        // unchanged.
        if (trimmed.length() >= text.length()) {
            return trimmed;
        }

        String ellipsis = "...";
        // Cuts again with the ellipsis width subtracted, so text plus dots stays within maxWidth;
        // if the ellipsis were 9 pixels wide and maxWidth 50, the text is cut to 41 pixels. The
        // clamp keeps the width from going negative when maxWidth is smaller than the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ellipsis))) + ellipsis;
    }

    /**
     * A missing or blank name gets the default skin; any other name is looked up through
     * OfflinePlayerCache.
     */
    static PlayerSkin resolvePlayerSkin(String playerName) {
        return playerName == null || playerName.isBlank()
            ? DefaultPlayerSkin.getDefaultSkin()
            : OfflinePlayerCache.getSkin(playerName);
    }

    /**
     * Accepts three forms, tried in order: a "currency:" prefix with an optional "#generation", a
     * bare code that normalizes to three capital letters, or an item identifier. Anything else
     * yields an empty stack.
     */
    static ItemStack resolveBackingAsset(String backingItemIdText) {
        String normalized = backingItemIdText == null ? "" : backingItemIdText.trim();
        if (normalized.isBlank()) {
            return ItemStack.EMPTY;
        }

        // The prefix form is checked first so it is never looked up in the item registry. For
        // "currency:abc#7" the id is "abc" and the generation is 7.
        if (normalized.startsWith("currency:")) {
            String remainder = normalized.substring("currency:".length()).trim();
            int separatorIndex = remainder.indexOf('#');
            String currencyId;
            long generation = 0L;
            if (separatorIndex >= 0) {
                currencyId = remainder.substring(0, separatorIndex).trim();
                try {
                    generation = Long.parseLong(remainder.substring(separatorIndex + 1).trim());
                } catch (NumberFormatException ignored) {
                    generation = 0L;
                }
            } else {
                currencyId = remainder;
            }

            return createClientCurrencyStack(currencyId, generation);
        }

        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(normalized);
        if (normalizedCurrencyId.matches("[A-Z]{3}") && !"treasury".equalsIgnoreCase(normalizedCurrencyId)) {
            return createClientCurrencyStack(normalizedCurrencyId, 0L);
        }

        Identifier itemIdentifier = Identifier.tryParse(normalized);
        // Unparsable identifiers and ids absent from the item registry both give an empty stack.
        if (itemIdentifier == null || !BuiltInRegistries.ITEM.containsKey(itemIdentifier)) {
            return ItemStack.EMPTY;
        }

        return new ItemStack(BuiltInRegistries.ITEM.getValue(itemIdentifier));
    }

    /**
     * Writes the normalized currency id and generation into a currency item, then chooses a model
     * from the per-currency config, falling back to the configured default when none is set.
     */
    private static ItemStack createClientCurrencyStack(String currencyId, long generation) {
        ItemStack stack = new ItemStack(ModItems.CURRENCY);
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        CurrencyItemData.writeCurrencyData(stack, normalizedCurrencyId, generation);
        String modelPath = CurrencyModelsConfig.getItemModelId(normalizedCurrencyId);
        if (modelPath == null || modelPath.isBlank()) {
            modelPath = TreasuryConfig.DATA.currency.defaultItemModelId;
        }
        Identifier modelId = Identifier.tryParse(modelPath);
        // If the model path does not parse, ITEM_MODEL is left unset on the stack.
        if (modelId != null) {
            stack.set(DataComponents.ITEM_MODEL, modelId);
        }
        return stack;
    }

    /**
     * Draws a square the same fill as text fields; the caller picks the border colour.
     */
    static void drawInputPreviewBox(GuiGraphicsExtractor graphics, int left, int top, int size, int borderColor) {
        graphics.fill(left, top, left + size, top + size, FIELD_FILL);
        graphics.outline(left, top, size, size, borderColor);
    }
}
