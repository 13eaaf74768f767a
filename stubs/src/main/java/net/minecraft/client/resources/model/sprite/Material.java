// Stand-in for Minecraft's Material: only what nexus_systems calls (plain).
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public record Material(Identifier atlas, Identifier texture) {
    public record Baked(TextureAtlasSprite sprite) {}
}
