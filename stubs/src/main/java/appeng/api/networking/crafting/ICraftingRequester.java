// Stand-in for AE2's ICraftingRequester: nexus_systems only passes null for it.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionHost;

public interface ICraftingRequester extends IActionHost {
}
