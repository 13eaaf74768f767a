// Stand-in for Minecraft's FluidState (a fluid and its level): only what nexus_systems calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    /** The block this fluid stands for: water, lava, or air for no fluid. */
    public BlockState createLegacyBlock() {
        Identifier id = BuiltInRegistries.FLUID.getKey(type);
        return BuiltInRegistries.BLOCK.getValue(isEmpty() || id == null ? null : id).defaultBlockState();
    }

}
