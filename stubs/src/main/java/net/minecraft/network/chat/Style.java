// Stand-in for Minecraft's Style: colour, bold, italic, underline and insertion of a text run.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final String insertion;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.insertion = insertion;
    }

    public TextColor getColor() {
        return color;
    }

    public String getInsertion() {
        return insertion;
    }

    /**
     * Each with-method here always builds a new Style. Minecraft's returns this when the value is
     * unchanged, and EMPTY once every field is unset. So a style that would be EMPTY there misses
     * the == EMPTY shortcut in applyTo here.
     */
    public Style withColor(TextColor color) {
        return new Style(color, bold, italic, underlined, insertion);
    }

    public Style withColor(ChatFormatting format) {
        return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, insertion);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, insertion);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, insertion);
    }

    public Style withInsertion(String value) {
        return new Style(color, bold, italic, underlined, value);
    }

    /** This style over a parent: unset values come from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                insertion != null ? insertion : parent.insertion);
    }

    Boolean boldValue() {
        return bold;
    }

    Boolean italicValue() {
        return italic;
    }

    Boolean underlinedValue() {
        return underlined;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(insertion, s.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, insertion);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", insertion=" + insertion + "}";
    }
}
