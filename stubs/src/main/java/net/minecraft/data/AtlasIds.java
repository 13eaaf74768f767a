// Stand-in for Minecraft's AtlasIds: the texture atlas ids nexus_systems names.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");

    private AtlasIds() {
    }
}
