// Stand-in for AE2's Actionable: only what nexus_systems uses.
package appeng.api.config;

public enum Actionable {
    MODULATE,
    SIMULATE
}
