// Stand-in for Mekanism's MekanismAPI: only what nexus_systems uses.
package mekanism.api;

import mekanism.api.chemical.Chemical;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MekanismAPI {
    private MekanismAPI() {}

    /** Every chemical, by id (mekanism:hydrogen...); whoever brings Mekanism in registers them. */
    public static final Registry<Chemical> CHEMICAL_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("mekanism", "chemical")));
}
