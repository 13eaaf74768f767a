// Stand-in for AE2's IPatternDetails: nexus_systems only names the type.
package appeng.api.crafting;

public interface IPatternDetails {
}
