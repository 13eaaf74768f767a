// Stand-in for AE2's ICraftingPlan: only what nexus_systems calls.
package appeng.api.networking.crafting;

import appeng.api.stacks.KeyCounter;

public interface ICraftingPlan {
    /** Whether the plan can't be run as it is (something is missing). */
    boolean simulation();

    KeyCounter missingItems();
}
