// Stand-in for Jade's BlockAccessor: only what nexus_systems calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** The block being looked at, with the data its server providers wrote. */
public interface BlockAccessor {
    @Nullable
    BlockEntity getBlockEntity();

    CompoundTag getServerData();
}
