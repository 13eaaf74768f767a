// Stand-in for JEI's IRecipeTransferRegistration: only what nexus_systems calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface IRecipeTransferRegistration {
    IRecipeTransferHandlerHelper getTransferHelper();

    <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(
            IRecipeTransferHandler<C, R> recipeTransferHandler, IRecipeType<R> recipeType);

    <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(
            IUniversalRecipeTransferHandler<C> handler);
}
