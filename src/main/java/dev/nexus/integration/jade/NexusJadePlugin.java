package dev.nexus.integration.jade;

import dev.nexus.NexusMod;
import dev.nexus.integration.probe.NexusProbe;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade integration — shows a watched Nexus block entity's state via the shared {@link NexusProbe}
 * snapshot.
 *
 * <p>Server data is attached for the block entity types listed in {@link NexusProbe#TARGETS}; the
 * tooltip renders only the server-sent snapshot.
 */
@WailaPlugin("nexus_systems")
public final class NexusJadePlugin implements IWailaPlugin {

    /**
     * The tooltip provider and the server-data provider share this one id.
     */
    private static final Identifier UID = NexusMod.id("info");

    /** Implements both the tooltip provider and its server-data provider. */
    private enum Provider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
        /**
         * One enum constant serves both roles, so both registrations below use the same instance
         * and id.
         */
        INSTANCE;

        @Override
        public Identifier getUid() {
            return UID;
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // Runs on the server; whatever NexusProbe writes here is all the client tooltip later
            // receives.
            NexusProbe.write(accessor.getBlockEntity(), data);
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // Show the server-synced snapshot only; nothing is recomputed on the client.
            NexusProbe.lines(accessor.getServerData(), tooltip::add);
        }
    }

    @Override
    public void register(IWailaCommonRegistration registration) {
        // Server data is attached only to block entities of the TARGETS classes; other blocks send
        // none.
        for (Class<? extends BlockEntity> target : NexusProbe.TARGETS) {
            registration.registerBlockDataProvider(Provider.INSTANCE, target);
        }
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // The tooltip side is registered for every Block; only TARGETS block entities have server
        // data behind it.
        registration.registerBlockComponent(Provider.INSTANCE, Block.class);
    }
}
