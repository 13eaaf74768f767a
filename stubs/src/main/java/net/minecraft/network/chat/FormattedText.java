// Stand-in for Minecraft's FormattedText: text that can be walked run by run with its style.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {
    FormattedText EMPTY = new FormattedText() {
        @Override
        public <T> Optional<T> visit(ContentConsumer<T> consumer) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };

    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    static FormattedText of(String text) {
        return of(text, Style.EMPTY);
    }

    static FormattedText of(String text, Style ownStyle) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(ownStyle.applyTo(style), text);
            }
        };
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                for (FormattedText p : parts) {
                    Optional<T> r = p.visit(consumer);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText p : parts) {
                    Optional<T> r = p.visit(consumer, style);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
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
