// Stand-in for Minecraft's WorldlyContainer: a container whose slots depend on the side asked.
package net.minecraft.world;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface WorldlyContainer extends Container {
    int[] getSlotsForFace(Direction side);

    boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side);

    boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side);
}
