// Stand-in for brigadier's RootCommandNode: the nameless root of the tree.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
