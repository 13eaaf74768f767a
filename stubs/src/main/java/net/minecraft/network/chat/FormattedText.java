// Stand-in for Minecraft's FormattedText: text that can be walked run by run with its style.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    static FormattedText of(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(style, text);
            }
        };
    }

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit(s -> {
            sb.append(s);
            return Optional.empty();
        });
        return sb.toString();
    }

    /** Receives each text run; a present result stops the walk. */
    interface ContentConsumer<T> {
        Optional<T> accept(String content);
    }

    /** Receives each text run with its style; a present result stops the walk. */
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String content);
    }
}
