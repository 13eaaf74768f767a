package dev.nexus.integration.wthit;

import dev.nexus.integration.probe.NexusProbe;

import mcp.mobius.waila.api.IBlockAccessor;
import mcp.mobius.waila.api.IBlockComponentProvider;
import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.ITooltip;
import mcp.mobius.waila.api.IWailaClientPlugin;

import net.minecraft.world.level.block.Block;

/**
 * WTHIT client entry: adds the Nexus Systems probe lines to the tooltip body of every block, read from
 * the data written on the server by {@link NexusWthitCommon}.
 */
public final class NexusWthitClient implements IWailaClientPlugin {

    /**
     * A single provider is registered against Block.class, so it is consulted for every block.
     * NexusProbe.lines reads the raw server data and emits each line through tooltip::addLine.
     */
    @Override public void register(IClientRegistrar registrar) {
        registrar.body(new IBlockComponentProvider() {
            @Override public void appendBody(ITooltip tooltip, IBlockAccessor accessor, IPluginConfig config) {
                NexusProbe.lines(accessor.getData().raw(), tooltip::addLine);
            }
        }, Block.class);
    }
}
