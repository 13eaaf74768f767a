// Stand-in for Mekanism's ChemicalStackTemplate: only what nexus_systems calls.
package mekanism.api.chemical;

import net.minecraft.core.Holder;

/** A recipe's chemical output: which chemical and how much. */
public record ChemicalStackTemplate(Holder<Chemical> chemical, long amount) {
    public ChemicalStack create() {
        return new ChemicalStack(chemical, amount);
    }
}
