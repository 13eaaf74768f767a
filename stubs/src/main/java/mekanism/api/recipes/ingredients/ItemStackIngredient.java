// Stand-in for Mekanism's ItemStackIngredient: only what nexus_systems calls.
package mekanism.api.recipes.ingredients;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/** An item input with a count. */
public interface ItemStackIngredient {
    /** The stacks it accepts, each with the count it takes. */
    List<ItemStack> getRepresentations(SlotDisplayContext context);
}
