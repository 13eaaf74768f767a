// Stand-in for Minecraft's Font: only what nexus_systems calls; every character is CHAR_WIDTH pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    private final StringSplitter splitter = new StringSplitter();

    public int width(String text) {
        // Every code point counts, formatting codes included, whereas Minecraft gives section-sign
        // codes no width.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return (int) splitter.stringWidth(text);
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return FormattedText.of(plainSubstrByWidth(text.getString(), maxWidth));
    }

    /** Wraps the text at spaces (or mid-word when a word is too long) into lines of at most the width. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Every line gets only the outer component's style, whereas Minecraft's split keeps each
        // part's own style.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        int fit = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > fit) {
                    if (line.length() > 0) {
                        out.add(FormattedCharSequence.forward(line.toString(), style));
                        line.setLength(0);
                    }
                    out.add(FormattedCharSequence.forward(word.substring(0, fit), style));
                    word = word.substring(fit);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > fit) {
                    out.add(FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            out.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return out;
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
