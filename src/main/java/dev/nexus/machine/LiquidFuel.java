package dev.nexus.machine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.nexus.NexusMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

import org.jetbrains.annotations.Nullable;

/**
 * A liquid's burn recipe, as a NeoForge data map: the energy one millibucket
 * yields and the FE per tick it burns at.
 */
public record LiquidFuel(
    int energy,
    int rate
) {

  /**
   * Both fields must be positive, so a loaded entry never has a zero energy, which the generator
   * divides by.
   */
  public static final Codec<LiquidFuel> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      ExtraCodecs.POSITIVE_INT.fieldOf("energy").forGetter(LiquidFuel::energy),
      ExtraCodecs.POSITIVE_INT.fieldOf("rate").forGetter(LiquidFuel::rate)
  ).apply(instance, LiquidFuel::new));

  /** Synced to clients, but not required of them. */
  public static final DataMapType<Fluid, LiquidFuel> DATA_MAP =
      DataMapType.builder(
              NexusMod.id("liquid_fuels"), Registries.FLUID, CODEC)
          .synced(CODEC, false)
          .build();

  /** A fluid's recipe, by its built-in holder — null if the map doesn't name it. */
  @Nullable
  public static LiquidFuel of(Fluid fluid) {
    // Null whenever the data map has no entry for this fluid.
    return fluid.builtInRegistryHolder().getData(DATA_MAP);
  }

  /** A held stack's recipe — null for an empty stack and anything the map didn't name. */
  @Nullable
  public static LiquidFuel of(FluidStack stack) {
    // An empty stack returns null before its fluid is looked up.
    return stack.isEmpty() ? null : of(stack.getFluid());
  }
}
