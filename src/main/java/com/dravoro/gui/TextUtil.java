/*
 * Turns MiniMessage markup into native Minecraft chat components and into plain visible text.
 * parseMini deserializes with Adventure, and then toNative rebuilds the tree recursively as
 * literal components, copying the color and five decorations. If parsing throws, it falls back to
 * a literal of visibleText. visibleText uses Adventure's plain serializer, and if that fails it
 * uses a regex that strips anything in angle brackets.
 */
package com.dravoro.gui;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class TextUtil {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

    private TextUtil() {
    }

    public static Component parseMini(String input) {
        String source = input == null ? "" : input;
        try {
            return toNative(MINI_MESSAGE.deserialize(source));
        } catch (RuntimeException ignored) {
            // The fallback is unstyled text; tags are removed by visibleText, so the raw markup is
            // not shown.
            return Component.literal(visibleText(source));
        }
    }

    public static String visibleText(String input) {
        String source = input == null ? "" : input;
        try {
            return PLAIN_TEXT.serialize(MINI_MESSAGE.deserialize(source));
        } catch (RuntimeException ignored) {
            // Regex fallback: "<red>Gold</red>" becomes "Gold"; a lone "<" with no closing ">" is
            // kept.
            return source.replaceAll("<[^>]+>", "");
        }
    }

    public static int visibleLength(String input) {
        String visible = visibleText(input);
        // Counts code points rather than chars, so a character outside the Basic Multilingual
        // Plane counts as 1, not 2.
        return visible.codePointCount(0, visible.length());
    }

    public static Component currencyName(String displayName) {
        return parseMini(displayName);
    }

    public static Component currencyNameWithSuffix(String displayName, String suffix) {
        return Component.empty()
                .append(currencyName(displayName))
                .append(Component.literal(suffix == null ? "" : suffix));
    }

    public static String serialize(Component component) {
        // Flattens to plain text; styles are lost.
        return component.getString();
    }

    private static Component toNative(net.kyori.adventure.text.Component component) {
        // Only text components carry content across; any other Adventure component kind becomes
        // empty text but still keeps its style and children.
        String text = component instanceof TextComponent textComponent ? textComponent.content() : "";
        MutableComponent nativeComponent = Component.literal(text);
        nativeComponent.withStyle(toNativeStyle(component.style()));
        for (net.kyori.adventure.text.Component child : component.children()) {
            nativeComponent.append(toNative(child));
        }
        return nativeComponent;
    }

    private static Style toNativeStyle(net.kyori.adventure.text.format.Style adventureStyle) {
        Style style = Style.EMPTY;
        TextColor color = adventureStyle.color();
        if (color != null) {
            // TextColor.value() is the packed RGB int that the native style accepts.
            style = style.withColor(color.value());
        }
        style = applyDecoration(style, adventureStyle, TextDecoration.BOLD);
        style = applyDecoration(style, adventureStyle, TextDecoration.ITALIC);
        style = applyDecoration(style, adventureStyle, TextDecoration.UNDERLINED);
        style = applyDecoration(style, adventureStyle, TextDecoration.STRIKETHROUGH);
        style = applyDecoration(style, adventureStyle, TextDecoration.OBFUSCATED);
        return style;
    }

    private static Style applyDecoration(Style style, net.kyori.adventure.text.format.Style adventureStyle, TextDecoration decoration) {
        // NOT_SET becomes null, which leaves the decoration unset on the native style so it
        // inherits from the parent instead of being forced off.
        Boolean value = switch (adventureStyle.decoration(decoration)) {
            case TRUE -> true;
            case FALSE -> false;
            case NOT_SET -> null;
        };
        return switch (decoration) {
            case BOLD -> style.withBold(value);
            case ITALIC -> style.withItalic(value);
            case UNDERLINED -> style.withUnderlined(value);
            case STRIKETHROUGH -> style.withStrikethrough(value);
            case OBFUSCATED -> style.withObfuscated(value);
        };
    }
}
