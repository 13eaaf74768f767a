// Stand-in for AE2's ICraftingSimulationRequester: only what nexus_systems needs.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionSource;

import org.jetbrains.annotations.Nullable;

/** Who asks for a crafting calculation. */
@FunctionalInterface
public interface ICraftingSimulationRequester {
    @Nullable
    IActionSource getActionSource();
}
