// Stand-in for Minecraft's AtlasManager: only what nexus_systems calls (every atlas is plain).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final TextureAtlas atlas = new TextureAtlas();

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        // The id is ignored here: every id gets one shared atlas and nothing throws.
        return atlas;
    }
}
