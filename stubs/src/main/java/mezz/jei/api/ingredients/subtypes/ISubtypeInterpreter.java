// Stand-in for JEI's ISubtypeInterpreter: only what nexus_systems overrides.
package mezz.jei.api.ingredients.subtypes;

import org.jetbrains.annotations.Nullable;

public interface ISubtypeInterpreter<T> {
    /** Equal data means one JEI entry; null means no subtype. */
    @Nullable
    Object getSubtypeData(T ingredient, UidContext context);
}
