// Stand-in for brigadier's CommandDispatcher: holds the command tree and runs a typed line of literals through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the words of the line (no leading slash) down the tree and runs the command it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int position = 0;
        // Words are split on single spaces and matched only to literal children by exact name,
        // while brigadier also parses argument nodes, redirects and forks.
        for (String word : input.split(" ", -1)) {
            CommandNode<S> next = node.getChild(word);
            if (next == null || !next.canUse(source)) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error at position "
                        + position + ": " + input.substring(0, position) + "<--[HERE]");
            }
            node = next;
            position += word.length() + 1;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
