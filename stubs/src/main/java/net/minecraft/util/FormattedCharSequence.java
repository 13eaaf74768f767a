// Stand-in for Minecraft's FormattedCharSequence: styled code points in display order.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int codepoint, Style style) {
        return sink -> sink.accept(0, style, codepoint);
    }

    static FormattedCharSequence forward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            int i = 0;
            while (i < text.length()) {
                // A lone surrogate is passed on as it is here, whereas Minecraft's
                // StringDecomposer feeds U+FFFD for it.
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) {
                if (!p.accept(sink)) return false;
            }
            return true;
        };
    }
}
