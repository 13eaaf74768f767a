package dev.nexus.core.chemical;

import dev.nexus.integration.mekanism.MekanismChemicals;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The only gateway to Mekanism's chemical types. The {@link Mek} holder below isolates the
 * references to {@code dev.nexus.integration.mekanism}, and it is only reached when Mekanism is
 * installed.
 */
public final class ChemicalBridge {

    private ChemicalBridge() {
    }

    public static boolean available() {
        // This is checked on every call, and all Mek access below is gated on it.
        return ModList.get().isLoaded("mekanism");
    }

    /** A provider of the chemical tank on a block; always supplies {@code null} when Mekanism is absent. */
    public static Supplier<@Nullable ChemicalAccess> block(ServerLevel level, BlockPos pos, Direction side,
            BooleanSupplier alive, Runnable onNeighborChange) {
        // Without Mekanism a supplier is still returned, so callers can call get()
        // unconditionally.
        return available() ? Mek.block(level, pos, side, alive, onNeighborChange) : () -> null;
    }

    /** Access to a chemical tank item; {@code null} when the stack is empty or Mekanism is absent. */
    public static @Nullable ChemicalAccess item(ItemStack stack) {
        // Mek is reached only after the check passes, so its Mekanism references are never
        // resolved without the mod. An empty stack is rejected before Mek is touched.
        return available() && !stack.isEmpty() ? Mek.item(stack) : null;
    }

    /** The distinct kinds stored in a tank item - empty when absent or Mekanism is missing. */
    public static List<ChemicalKey> keysIn(ItemStack stack) {
        ChemicalAccess access = item(stack);
        if (access == null) return List.of();
        ChemicalCounter c = new ChemicalCounter();
        access.collect(c);
        // The copy detaches the result from the counter's live key set.
        return List.copyOf(c.keys());
    }

    /** Guarded holder - loads Mekanism classes only when a method is first called (Mek present). */
    private static final class Mek {
        static Supplier<@Nullable ChemicalAccess> block(ServerLevel level, BlockPos pos, Direction side,
                                                        BooleanSupplier alive, Runnable onNeighborChange) {
            // Referencing Mekanism classes outside this holder would load them even when the mod
            // is absent.
            return MekanismChemicals.block(level, pos, side, alive, onNeighborChange);
        }

        static @Nullable ChemicalAccess item(ItemStack stack) {
            return MekanismChemicals.item(stack);
        }
    }
}
