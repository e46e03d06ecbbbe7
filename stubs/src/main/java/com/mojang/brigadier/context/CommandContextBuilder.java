// Stand-in for Brigadier's CommandContextBuilder (written from the mod's calls; not the real implementation).
package com.mojang.brigadier.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public class CommandContextBuilder<S> {
    private final S source;
    private final CommandNode<S> rootNode;
    private final Map<String, ParsedArgument<?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source, CommandNode<S> rootNode) {
        this.source = source;
        this.rootNode = rootNode;
    }

    public S getSource() { return source; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public Map<String, ParsedArgument<?>> getArguments() { return arguments; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public Command<S> getCommand() { return command; }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) {
        nodes.add(new ParsedCommandNode<>(node, start, end));
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, arguments, command, nodes);
    }

    /** The node whose children complete the text at the cursor, and where that text starts. */
    public Map.Entry<CommandNode<S>, Integer> findSuggestionContext(int cursor) {
        CommandNode<S> previous = rootNode;
        int start = 0;
        for (ParsedCommandNode<S> parsed : nodes) {
            if (parsed.start() <= cursor && cursor <= parsed.end()) return Map.entry(previous, parsed.start());
            previous = parsed.node();
            start = parsed.end() + 1;
        }
        // When the cursor lies after every parsed node, Brigadier starts the text at the last
        // node's end plus one; this stub gives the smaller of that and the cursor.
        return Map.entry(previous, Math.min(start, cursor));
    }
}
