// Stand-in for Mekanism's ChemicalResource: only what nexus_systems calls.
package mekanism.api.chemical;

import net.minecraft.core.Holder;
import net.neoforged.neoforge.transfer.resource.Resource;

import org.jetbrains.annotations.Nullable;

/** A chemical as a transfer resource (no amount). */
public record ChemicalResource(@Nullable Holder<Chemical> holder) implements Resource {
    public static final ChemicalResource EMPTY = new ChemicalResource(null);

    public static ChemicalResource of(@Nullable Holder<Chemical> chemical) {
        return chemical == null ? EMPTY : new ChemicalResource(chemical);
    }

    @Override
    public boolean isEmpty() {
        return holder == null;
    }

    /** The chemical; only valid when not empty. */
    public Chemical getChemical() {
        return holder.value();
    }
}
