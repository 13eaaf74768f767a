// Stand-in for brigadier's CommandDispatcher: holds the command tree and runs a typed line through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses the line (no leading slash) against the tree and runs the command it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            CommandNode<S> next = null;
            int start = reader.getCursor();
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                if (child instanceof LiteralCommandNode<S> literal) {
                    String word = reader.readUnquotedString();
                    if (word.equals(literal.getLiteral())) {
                        next = child;
                        break;
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    try {
                        Object value = argument.getType().parse(reader);
                        if (!reader.canRead() || reader.peek() == ' ') {
                            arguments.put(argument.getName(), value);
                            next = child;
                            break;
                        }
                    } catch (CommandSyntaxException e) {
                        // Try the next child.
                    }
                }
            }
            if (next == null) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error at position "
                        + start + ": " + input.substring(0, start) + "<--[HERE]");
            }
            node = next;
            if (reader.canRead()) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                reader.skip();
            }
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }
}
