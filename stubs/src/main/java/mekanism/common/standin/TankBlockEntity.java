// Stand-in for the block entities of Mekanism's tanks (the basic fluid and chemical tanks): the tank they hold.
package mekanism.common.standin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import standin.BlockWithEntity;

public class TankBlockEntity extends BlockEntity {
    final Tank<?> tank;

    public TankBlockEntity(BlockPos pos, BlockState state, Tank<?> tank) {
        super(BlockWithEntity.typeOf(state), pos, state);
        this.tank = tank;
    }
}
