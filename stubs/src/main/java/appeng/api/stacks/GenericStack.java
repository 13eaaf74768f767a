// Stand-in for AE2's GenericStack: only what nexus_systems calls.
package appeng.api.stacks;

public record GenericStack(AEKey what, long amount) {
}
