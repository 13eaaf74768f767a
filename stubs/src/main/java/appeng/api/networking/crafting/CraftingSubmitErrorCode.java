// Stand-in for AE2's CraftingSubmitErrorCode: nexus_systems only prints it.
package appeng.api.networking.crafting;

public enum CraftingSubmitErrorCode {
    INCOMPLETE_PLAN,
    NO_CPU_FOUND
}
