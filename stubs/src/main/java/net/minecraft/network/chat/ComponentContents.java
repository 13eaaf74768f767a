// Stand-in for Minecraft's ComponentContents: what a component itself shows (before its siblings).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer);

    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
