// Stand-in for JEI's IRecipeTransferHandler: only what nexus_systems overrides.
package mezz.jei.api.recipe.transfer;

import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public interface IRecipeTransferHandler<C extends AbstractContainerMenu, R> {
    Class<? extends C> getContainerClass();

    Optional<MenuType<C>> getMenuType();

    IRecipeType<R> getRecipeType();

    /** Null means the transfer is possible (or, with doTransfer, done). */
    @Nullable
    IRecipeTransferError transferRecipe(C container, R recipe, IRecipeSlotsView recipeSlots, Player player,
            boolean maxTransfer, boolean doTransfer);
}
