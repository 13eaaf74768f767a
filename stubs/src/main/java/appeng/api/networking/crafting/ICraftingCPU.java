// Stand-in for AE2's ICraftingCPU: only what nexus_systems calls.
package appeng.api.networking.crafting;

import org.jetbrains.annotations.Nullable;

public interface ICraftingCPU {
    boolean isBusy();

    /** Null while idle. */
    @Nullable
    CraftingJobStatus getJobStatus();
}
