// Stand-in for Brigadier's ParsedArgument (written from the mod's calls; not the real implementation).
package com.mojang.brigadier.context;

public record ParsedArgument<T>(int start, int end, T result) {
    public T getResult() { return result; }
}
