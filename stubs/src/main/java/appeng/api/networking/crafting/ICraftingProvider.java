// Stand-in for AE2's ICraftingProvider: only what nexus_systems calls and overrides.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.util.List;
import java.util.Set;

/** A node service offering patterns and emitable items to the grid's crafting. */
public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder);

    boolean isBusy();

    /** Items this provider makes on request, without patterns. */
    default Set<AEKey> getEmitableItems() {
        return Set.of();
    }

    /** Tells the grid this node's patterns or emitable items changed. */
    static void requestUpdate(IManagedGridNode managedNode) {
    }
}
