// Stand-in for Mekanism's ChemicalStack: only what nexus_systems calls.
package mekanism.api.chemical;

import net.minecraft.core.Holder;

import org.jetbrains.annotations.Nullable;

/** An amount of one chemical. */
public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(null, 0);

    @Nullable
    private final Holder<Chemical> chemical;
    private final long amount;

    public ChemicalStack(@Nullable Holder<Chemical> chemical, long amount) {
        this.chemical = chemical;
        this.amount = chemical == null ? 0 : amount;
    }

    public boolean isEmpty() {
        return chemical == null || amount <= 0;
    }

    /** The chemical; only valid when not empty. */
    public Chemical getChemical() {
        // A null holder throws here; Mekanism's empty stack returns its empty chemical instead.
        return chemical.value();
    }

    public long amount() {
        return amount;
    }
}
