// Stand-in for Jade's IWailaCommonRegistration: only what nexus_systems calls.
package snownee.jade.api;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface IWailaCommonRegistration {
    /** Server data for block entities of {@code blockEntityClass} (or its subclasses). */
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> dataProvider, Class<? extends BlockEntity> blockEntityClass);
}
