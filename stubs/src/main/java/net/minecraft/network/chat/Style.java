// Stand-in for Minecraft's Style: colour, formats and insertion of a text run.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final String insertion;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.insertion = insertion;
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    public String getInsertion() {
        return insertion;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(TextColor color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, insertion);
    }

    public Style withColor(ChatFormatting format) {
        return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, insertion);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, insertion);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, insertion);
    }

    public Style withStrikethrough(Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, insertion);
    }

    public Style withObfuscated(Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, insertion);
    }

    public Style withInsertion(String value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style over a parent: unset values come from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, insertion != null ? insertion : parent.insertion);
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

    Boolean strikethroughValue() {
        return strikethrough;
    }

    Boolean obfuscatedValue() {
        return obfuscated;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(insertion, s.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, insertion);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", insertion=" + insertion + "}";
    }
}
