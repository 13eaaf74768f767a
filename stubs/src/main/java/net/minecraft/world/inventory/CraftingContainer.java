// Stand-in for Minecraft's CraftingContainer: only what nexus_systems calls.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
    int getWidth();

    int getHeight();

    List<ItemStack> getItems();

    void fillStackedContents(StackedItemContents contents);

    default CraftingInput asCraftInput() {
        return asPositionedCraftInput().input();
    }

    default CraftingInput.Positioned asPositionedCraftInput() {
        return CraftingInput.ofPositioned(getWidth(), getHeight(), getItems());
    }
}
