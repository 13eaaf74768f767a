// Stand-in for JEI's IRecipeTransferError: only what nexus_systems needs.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    Type getType();

    /**
     * JEI's COSMETIC type is absent here.
     */
    enum Type {
        /** Something went wrong in the handler; the transfer button is hidden. */
        INTERNAL,
        /** The player can't do this transfer now; the reason is shown. */
        USER_FACING
    }
}
