// Stand-in for AE2's ICraftingSubmitResult: only what nexus_systems calls.
package appeng.api.networking.crafting;

import org.jetbrains.annotations.Nullable;

public interface ICraftingSubmitResult {
    boolean successful();

    /** Null when successful. */
    @Nullable
    CraftingSubmitErrorCode errorCode();
}
