// Stand-in for Minecraft's GuiGraphicsExtractor: only what nexus_systems calls; every draw call does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** The text of the last tooltip set for this frame (kept, not drawn); empty when none. */
    private String tooltip = "";

    public String tooltip() {
        return tooltip;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}

    public void outline(int x, int y, int width, int height, int color) {}

    public void enableScissor(int x0, int y0, int x1, int y1) {}

    public void disableScissor() {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {}

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {}

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height, int color) {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, String text, int x, int y, int color) {}

    public void text(Font font, Component text, int x, int y, int color) {}

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {}

    public void centeredText(Font font, String text, int x, int y, int color) {}

    public void centeredText(Font font, Component text, int x, int y, int color) {}

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {}

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {}

    public void item(ItemStack stack, int x, int y) {}

    public void fakeItem(ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String countText) {}

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = text.getString();
    }

    public void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        StringBuilder out = new StringBuilder();
        for (FormattedCharSequence line : lines) {
            if (out.length() > 0) out.append(" | ");
            // Styles are dropped, and the lines are kept joined into one string rather than drawn.
            line.accept((index, style, codepoint) -> {
                out.appendCodePoint(codepoint);
                return true;
            });
        }
        tooltip = out.toString();
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        // The image is ignored, whereas Minecraft draws it in the tooltip.
        setComponentTooltipForNextFrame(font, lines, x, y);
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        // Only the hover name is kept, not the full item tooltip Minecraft shows.
        tooltip = stack.getHoverName().getString();
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        StringBuilder out = new StringBuilder();
        for (Component line : lines) {
            if (out.length() > 0) out.append(" | ");
            out.append(line.getString());
        }
        tooltip = out.toString();
    }
}
