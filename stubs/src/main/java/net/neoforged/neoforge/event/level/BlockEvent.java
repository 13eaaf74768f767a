// Stand-in for NeoForge's BlockEvent: only what nexus_systems calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.jetbrains.annotations.Nullable;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A block placed by an entity (a player, or a machine's fake player); cancelling undoes it. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        @Nullable
        private final Entity entity;

        /**
         * placedAgainst is ignored here, whereas NeoForge keeps it and the snapshot for
         * getPlacedAgainst and getBlockSnapshot, which this stub lacks.
         */
        public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, @Nullable Entity entity) {
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(), blockSnapshot.getCurrentState());
            this.entity = entity;
        }

        @Nullable
        public Entity getEntity() {
            return entity;
        }
    }
}
