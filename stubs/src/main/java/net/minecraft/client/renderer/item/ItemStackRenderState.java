// Stand-in for Minecraft's ItemStackRenderState: only what nexus_systems calls (keeps the stack, draws nothing).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    public ItemStack stack = ItemStack.EMPTY;

    /**
     * This stub submits nothing, unlike Minecraft, which submits the item's layers.
     */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {}
}
