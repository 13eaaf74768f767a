// Stand-in for AE2's AEKey: only what nexus_systems calls.
package appeng.api.stacks;

import net.minecraft.network.chat.Component;

/** A kind of thing an ME network stores (an item or a fluid, with its components). */
public abstract class AEKey {
    public abstract Component getDisplayName();
}
