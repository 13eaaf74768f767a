// Stand-in for Mekanism's AutomationType: only what nexus_systems uses.
package mekanism.api;

/** Who moves items into or out of a slot. */
public enum AutomationType {
    /** Pipes and other blocks next to the machine. */
    EXTERNAL,
    /** The machine itself. */
    INTERNAL,
    /** A player through the machine's screen. */
    MANUAL
}
