// Stand-in for Minecraft's TextureAtlas: only what nexus_systems calls (sprites by name, nothing is drawn).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public TextureAtlasSprite getSprite(Identifier name) {
        // In this stub any name gives a new sprite, never Minecraft's missing sprite.
        return new TextureAtlasSprite(name);
    }
}
