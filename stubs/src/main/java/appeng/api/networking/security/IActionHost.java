// Stand-in for AE2's IActionHost: only what nexus_systems overrides.
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

import org.jetbrains.annotations.Nullable;

public interface IActionHost {
    @Nullable
    IGridNode getActionableNode();
}
