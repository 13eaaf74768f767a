// Stand-in for Minecraft's NBT Tag: only what nexus_systems and the other stand-ins call.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    /**
     * Ids 2 (short) and 7 (byte array) are absent here; Minecraft's Tag defines both.
     */
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    Tag copy();

    default Optional<String> asString() {
        return Optional.empty();
    }

    default Optional<Number> asNumber() {
        return Optional.empty();
    }
}
