// Stand-in for Mekanism's MekanismRecipeTypes: only what nexus_systems uses.
package mekanism.api.recipes;

import net.minecraft.resources.Identifier;

public final class MekanismRecipeTypes {
    private MekanismRecipeTypes() {}

    public static final Identifier NAME_METALLURGIC_INFUSING = id("metallurgic_infusing");
    public static final Identifier NAME_COMBINING = id("combining");
    public static final Identifier NAME_COMPRESSING = id("compressing");
    public static final Identifier NAME_PURIFYING = id("purifying");
    public static final Identifier NAME_INJECTING = id("injecting");
    public static final Identifier NAME_SEPARATING = id("separating");
    public static final Identifier NAME_CHEMICAL_INFUSING = id("chemical_infusing");
    public static final Identifier NAME_OXIDIZING = id("oxidizing");
    public static final Identifier NAME_CHEMICAL_CONVERSION = id("chemical_conversion");

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("mekanism", path);
    }
}
