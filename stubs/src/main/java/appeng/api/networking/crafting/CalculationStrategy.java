// Stand-in for AE2's CalculationStrategy: only what nexus_systems uses.
package appeng.api.networking.crafting;

public enum CalculationStrategy {
    /** A plan that can't be met comes back as a simulation listing what's missing. */
    REPORT_MISSING_ITEMS
}
