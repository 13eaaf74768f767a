// Stand-in for JEI's IFocusGroup: nexus_systems only passes it through.
package mezz.jei.api.recipe;

/** The ingredients the recipes screen is focused on; the stand-in's screens have none. */
public interface IFocusGroup {
    IFocusGroup EMPTY = new IFocusGroup() {};
}
