// Stand-in for Minecraft's Component (written from the mod's calls; not the real implementation).
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text == null ? "" : text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** The literal text of this component alone, without its siblings. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(text());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text());
        copy.setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

}
