// Stand-in for JEI's IFocusGroup: only what nexus_systems needs.
package mezz.jei.api.recipe;

import java.util.List;

public interface IFocusGroup {
    List<IFocus<?>> getAllFocuses();

    IFocusGroup EMPTY = List::of;
}
