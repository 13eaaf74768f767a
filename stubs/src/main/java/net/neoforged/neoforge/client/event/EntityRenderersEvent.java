// Stand-in for NeoForge's EntityRenderersEvent: only what nexus_systems calls; keeps the registered providers.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> BLOCK_ENTITY_RENDERERS = new HashMap<>();

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
            // NeoForge passes the provider to vanilla's BlockEntityRenderers; this stub only
            // records it in the static map.
            BLOCK_ENTITY_RENDERERS.put(type, provider);
        }
    }
}
