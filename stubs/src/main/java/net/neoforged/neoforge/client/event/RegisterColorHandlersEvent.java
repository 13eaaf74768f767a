// Stand-in for NeoForge's RegisterColorHandlersEvent: only what nexus_systems calls.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class BlockTintSources extends RegisterColorHandlersEvent {
        private final BlockColors colors;

        public BlockTintSources(BlockColors colors) {
            this.colors = colors;
        }

        public void register(List<BlockTintSource> sources, Block... blocks) {
            colors.register(sources, blocks);
        }
    }

    public static class ItemTintSources extends RegisterColorHandlersEvent {
        public static final Map<Identifier, MapCodec<? extends ItemTintSource>> TYPES = new HashMap<>();

        public void register(Identifier id, MapCodec<? extends ItemTintSource> codec) {
            TYPES.put(id, codec);
        }
    }
}
