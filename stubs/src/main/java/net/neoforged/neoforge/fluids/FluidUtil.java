// Stand-in for NeoForge's FluidUtil: only what nexus_systems calls.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/** Filling and emptying fluid containers; here the vanilla buckets. */
public final class FluidUtil {
    private FluidUtil() {}

    /** The fluid a container holds, if it is a filled bucket. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.isEmpty()) return Optional.empty();
        Fluid fluid = bucketFluid(container.getItem());
        return fluid == null ? Optional.empty() : Optional.of(new FluidStack(fluid, FluidType.BUCKET_VOLUME));
    }

    /** Fills one empty bucket from the source; the result is the filled bucket. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int maxAmount,
                                                     @Nullable Player player, boolean doFill) {
        // player is never read, so no sound plays, whereas NeoForge's FluidUtil plays the fill
        // sound for a given player on a real fill.
        if (container.isEmpty() || !container.is(Items.BUCKET) || maxAmount < FluidType.BUCKET_VOLUME) {
            return FluidActionResult.FAILURE;
        }
        FluidStack available = source.drain(FluidType.BUCKET_VOLUME, IFluidHandler.FluidAction.SIMULATE);
        Item filled = available.getAmount() == FluidType.BUCKET_VOLUME ? bucketOf(available.getFluid()) : null;
        if (filled == null) return FluidActionResult.FAILURE;
        if (doFill) {
            FluidStack drained = source.drain(available, IFluidHandler.FluidAction.EXECUTE);
            if (drained.getAmount() != FluidType.BUCKET_VOLUME) return FluidActionResult.FAILURE;
        }
        return new FluidActionResult(new ItemStack(filled));
    }

    /** Pours one filled bucket into the destination if it takes all of it; the result is the empty bucket. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler destination, int maxAmount,
                                                      @Nullable Player player, boolean doDrain) {
        // player is never read here either, whereas NeoForge plays the empty sound for a given
        // player when it drains.
        Optional<FluidStack> contained = getFluidContained(container);
        if (contained.isEmpty() || maxAmount < FluidType.BUCKET_VOLUME) return FluidActionResult.FAILURE;
        FluidStack fluid = contained.get();
        if (destination.fill(fluid, IFluidHandler.FluidAction.SIMULATE) != fluid.getAmount()) return FluidActionResult.FAILURE;
        if (doDrain && destination.fill(fluid, IFluidHandler.FluidAction.EXECUTE) != fluid.getAmount()) {
            return FluidActionResult.FAILURE;
        }
        return new FluidActionResult(new ItemStack(Items.BUCKET));
    }

    @Nullable
    private static Fluid bucketFluid(Item item) {
        if (item == Items.WATER_BUCKET) return Fluids.WATER;
        if (item == Items.LAVA_BUCKET) return Fluids.LAVA;
        return null;
    }

    @Nullable
    private static Item bucketOf(Fluid fluid) {
        if (fluid == Fluids.WATER) return Items.WATER_BUCKET;
        if (fluid == Fluids.LAVA) return Items.LAVA_BUCKET;
        return null;
    }
}
