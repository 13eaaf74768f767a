// Stand-in for Minecraft's TextColor: an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        // Builds a new colour for any format here; Minecraft's returns a shared colour for colour
        // formats and null for others.
        return new TextColor(format.getColor(), format.getName());
    }

    /** A colour from "#RRGGBB" or a legacy colour name, or null. */
    public static TextColor parse(String text) {
        if (text.startsWith("#")) {
            try {
                // Out-of-range values are masked to 24 bits by the constructor here; Minecraft
                // rejects them.
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f == null ? null : fromLegacyFormat(f);
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
