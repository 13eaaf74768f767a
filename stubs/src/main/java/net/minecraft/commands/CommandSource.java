// Stand-in for Minecraft's CommandSource: where a command's messages go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    CommandSource NULL = message -> {
    };

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }
}
