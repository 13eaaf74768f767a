package dev.nexus.integration.wthit;

import dev.nexus.integration.probe.NexusProbe;

import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IDataProvider;
import mcp.mobius.waila.api.IWailaCommonPlugin;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * WTHIT server side: registers one block-data provider for every block entity type listed in
 * {@link NexusProbe#TARGETS}.
 */
public final class NexusWthitCommon implements IWailaCommonPlugin {

    @Override public void register(ICommonRegistrar registrar) {
        // The target is a block entity because the provider is registered only for the
        // NexusProbe.TARGETS types below.
        IDataProvider<BlockEntity> provider = (data, accessor, config) ->
                NexusProbe.write(accessor.getTarget(), data.raw());
        for (Class<?> type : NexusProbe.TARGETS) {
            registrar.blockData(provider, type);
        }
    }
}
