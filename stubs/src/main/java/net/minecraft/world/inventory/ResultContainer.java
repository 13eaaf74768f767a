// Stand-in for Minecraft's ResultContainer: only what nexus_systems calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

/** The one-slot crafting result. */
public class ResultContainer implements Container, RecipeCraftingHolder {
    private ItemStack item = ItemStack.EMPTY;
    @Nullable private RecipeHolder<?> recipeUsed;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return item.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return item;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return removeItemNoUpdate(slot);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = item;
        item = ItemStack.EMPTY;
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        item = stack;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        item = ItemStack.EMPTY;
    }

    @Override
    public void setRecipeUsed(@Nullable RecipeHolder<?> recipe) {
        recipeUsed = recipe;
    }

    @Override
    @Nullable
    public RecipeHolder<?> getRecipeUsed() {
        return recipeUsed;
    }
}
