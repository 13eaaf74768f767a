// Stand-in for JEI's VanillaTypes: only what nexus_systems uses.
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public final class VanillaTypes {
    private VanillaTypes() {}

    /**
     * JEI declares this as IIngredientTypeWithSubtypes<Item, ItemStack>, not a plain type.
     */
    public static final IIngredientType<ItemStack> ITEM_STACK = IIngredientType.of(ItemStack.class);
}
