// Stand-in for Minecraft's Component: styled text made of contents and siblings.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    default MutableComponent copy() {
        MutableComponent out = MutableComponent.create(getContents());
        out.setStyle(getStyle());
        for (Component sibling : getSiblings()) out.append(sibling);
        return out;
    }

    default FormattedCharSequence getVisualOrderText() {
        return Language.getInstance().getVisualOrder(this);
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
