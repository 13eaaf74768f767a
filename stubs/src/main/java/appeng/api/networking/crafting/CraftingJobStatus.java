// Stand-in for AE2's CraftingJobStatus: only what nexus_systems calls.
package appeng.api.networking.crafting;

import appeng.api.stacks.GenericStack;

/** What a busy CPU is crafting. */
public record CraftingJobStatus(GenericStack crafting) {
}
