// Stand-in for Brigadier's Suggestion (written from the mod's calls; not the real implementation).
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, int end, String text) {
    public String getText() { return text; }

    /** The input with this suggestion put in place of the range it replaces. */
    public String apply(String input) {
        return input.substring(0, start) + text + (end < input.length() ? input.substring(end) : "");
    }
}
