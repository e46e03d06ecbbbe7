// Stand-in for Brigadier's ParsedCommandNode (written from the mod's calls; not the real implementation).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, int start, int end) {
    public CommandNode<S> getNode() { return node; }
}
