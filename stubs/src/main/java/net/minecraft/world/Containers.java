// Stand-in for Minecraft's Containers: only what nexus_systems calls.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
        }
    }

    public static void dropContents(Level level, BlockPos pos, List<ItemStack> items) {
        for (ItemStack s : items) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
    }

    /** Spawns the stack as item entities of at most its max stack size each. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // Minecraft splits the stack into pieces of random size, with a random offset and
            // motion each; here every piece is a full stack at the block centre.
            ItemStack part = stack.split(Math.max(1, stack.getMaxStackSize()));
            level.addFreshEntity(new ItemEntity(level, Math.floor(x) + 0.5, Math.floor(y) + 0.5, Math.floor(z) + 0.5, part));
        }
    }
}
