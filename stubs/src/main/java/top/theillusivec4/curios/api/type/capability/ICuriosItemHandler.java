// Stand-in for Curios' ICuriosItemHandler: only what nexus_systems calls.
package top.theillusivec4.curios.api.type.capability;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** An entity's Curios slots. */
public interface ICuriosItemHandler {
    /** Every slot's worn stack, slot types one after the other. */
    IItemHandlerModifiable getEquippedCurios();
}
