// Stand-in for Minecraft's ChatFormatting: the legacy colours nexus_systems names.
package net.minecraft;

/**
 * Only ten of the game's colours are here, and getByName gives null for the rest.
 */
public enum ChatFormatting {
    DARK_AQUA("dark_aqua", '3', 0x00AAAA),
    GOLD("gold", '6', 0xFFAA00),
    GRAY("gray", '7', 0xAAAAAA),
    DARK_GRAY("dark_gray", '8', 0x555555),
    GREEN("green", 'a', 0x55FF55),
    AQUA("aqua", 'b', 0x55FFFF),
    RED("red", 'c', 0xFF5555),
    LIGHT_PURPLE("light_purple", 'd', 0xFF55FF),
    YELLOW("yellow", 'e', 0xFFFF55),
    WHITE("white", 'f', 0xFFFFFF);

    private final String name;
    private final char code;
    private final int color;

    ChatFormatting(String name, char code, int color) {
        this.name = name;
        this.code = code;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public static ChatFormatting getByName(String name) {
        for (ChatFormatting f : values()) {
            if (f.name.equalsIgnoreCase(name)) return f;
        }
        return null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
