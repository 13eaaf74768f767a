// Host content: a plain block whose block entity is of the type registered under the block's own id (the other mods' stand-in blocks).
package standin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockWithEntity extends BaseEntityBlock {
    public BlockWithEntity(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(BlockWithEntity::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return typeOf(state).create(pos, state);
    }

    /** The block entity type registered under the id of the state's block. */
    public static BlockEntityType<?> typeOf(BlockState state) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }
}
