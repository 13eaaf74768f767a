package dev.nexus.client.gui;

import dev.nexus.core.chemical.ChemicalBridge;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.integration.mekanism.MekanismChemicals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The one place that asks "how does this chemical look", so client code never
 * sees Mekanism's Chemical stack: the sprite + tint draw goes through here, and
 * without Mekanism everything is one flat grey — no Mekanism class loaded.
 */
public final class ChemicalRender {
    private ChemicalRender() {
    }

    /** The chemical's sprite recolored by its tint at the given rect; flat grey swatch
     * without the mod; a flat tint-colored box when the chemical has no icon. */
    public static void draw(GuiGraphicsExtractor g, ChemicalKey key, int x, int y, int w, int h) {
        // Returns before Mek is referenced, so the holder never loads without the mod.
        if (!ChemicalBridge.available()) {
            g.fill(x, y, x + w, y + h, 0xFF808080);
            return;
        }
        Identifier icon = Mek.icon(key);
        int tint = Mek.tint(key);
        if (icon == null) {
            // Only the tint's RGB is kept; alpha is forced opaque.
            g.fill(x, y, x + w, y + h, 0xFF000000 | (tint & 0x00FFFFFF));
            return;
        }
        // Icons are looked up on the block atlas; getAtlasOrThrow throws if that atlas is absent.
        TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS)
                .getSprite(icon);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h, 0xFF000000 | (tint & 0x00FFFFFF));
    }

    public static Component name(ChemicalKey key) {
        // Without the mod, the raw registry name stands in for a display name.
        return ChemicalBridge.available() ? Mek.name(key) : Component.literal(key.registryName());
    }

    /**
     * Every Mekanism touch lives here: this holder only runs behind the
     * {@link ChemicalBridge#available()} gates above, so no Mekanism class
     * loads when the mod is absent.
     */
    private static final class Mek {
        static Identifier icon(ChemicalKey key) {
            return MekanismChemicals.icon(key);
        }

        static int tint(ChemicalKey key) {
            return MekanismChemicals.tint(key);
        }

        static Component name(ChemicalKey key) {
            return MekanismChemicals.name(key);
        }
    }
}
