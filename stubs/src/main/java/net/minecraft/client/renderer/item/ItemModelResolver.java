// Stand-in for Minecraft's ItemModelResolver: only what nexus_systems calls (keeps the stack, draws nothing).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            @Nullable Level level, @Nullable ItemOwner owner, int seed) {
        // This stub only stores the stack, unlike Minecraft's resolver, which clears the state and
        // builds the item's model layers.
        state.stack = stack;
    }

    public void appendItemLayers(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            @Nullable Level level, @Nullable ItemOwner owner, int seed) {
        state.stack = stack;
    }
}
