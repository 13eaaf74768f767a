package dev.nexus.client.gui;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The one place that turns a fluid into pixels: the real still texture with the
 * fluid's tint applied by hand.
 */
public final class FluidRender {
    private FluidRender() {
    }

    /**
     * The fluid's still texture recolored by its tint, in the rect handed in.
     * Empty stacks draw nothing.
     */
    public static void draw(GuiGraphicsExtractor g, FluidStack fluid, int x, int y, int w, int h) {
        if (fluid.isEmpty()) {
            return;
        }
        FluidModel structure = Minecraft.getInstance().getModelManager().getFluidStateModelSet()
                .get(fluid.getFluid().defaultFluidState());
        TextureAtlasSprite sprite = structure.stillMaterial().sprite();
        // No tint source means white, leaving the texture as drawn.
        int color = structure.fluidTintSource() == null ? 0xFFFFFFFF
                : structure.fluidTintSource().colorAsStack(fluid);
        // A tint without alpha would draw nothing; force it opaque.
        if (color >>> 24 == 0) {
            color |= 0xFF000000;
        }
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h, color);
    }

    /** Compact amount readout: mB below one bucket, one decimal below 100 buckets
     * unless whole, otherwise compact whole buckets. */
    public static String amount(long mB) {
        // 999 gives "999mB" and 1500 gives "1.5B".
        if (mB < 1000) {
            return mB + "mB";
        }
        // Whole buckets skip the decimal: 2000 gives compact(2) + "B".
        if (mB < 100_000 && mB % 1000 != 0) {
            return String.format(Locale.ROOT, "%.1fB", mB / 1000.0);
        }
        // Integer division drops the remainder: 150500 becomes compact(150) + "B".
        return NexusGui.compact(mB / 1000) + "B";
    }
}
