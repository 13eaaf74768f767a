// Stand-in for Minecraft's TextureAtlasSprite: only what nexus_systems calls (a sprite name, nothing is drawn).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier name;

    public TextureAtlasSprite(Identifier name) {
        this.name = name;
    }

    public Identifier contents() {
        return name;
    }
}
