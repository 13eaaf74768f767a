package dev.nexus.client.model;

import dev.nexus.NexusMod;
import dev.nexus.block.CableBlock;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;

/**
 * Client-side model wiring: block and item tints, item model types and the cable's blockstate models.
 */
public final class NexusModels {

    /** Tint index of the cable's colour stripe; the facade tints take the indexes below it. */
    private static final int STRIPE_TINT = 7;

    private NexusModels() {}

    /**
     * Tints for the cable block and for whatever facade it is carrying.
     *
     * <p>The facade tints come first, so the facade model's tintindex N lines up with source N.
     */
    public static void blockTints(RegisterColorHandlersEvent.BlockTintSources event) {
        List<BlockTintSource> sources = new ArrayList<>();
        // Indexes 0–6 forward to the facade's tint layers and index 7 is the stripe. For example,
        // a facade model's tintindex 3 goes to FacadeTint(3). The cable model's stripe must use
        // tintindex 7.
        for (int i = 0; i < STRIPE_TINT; i++) {
            sources.add(new FacadeTint(i));
        }
        sources.add(new BlockTintSource() {
            public int color(BlockState state) {
                // This default is used for states without COLOR, and matches the held-item stripe
                // default.
                int rgb = 0x3FC4D8;
                if (state.hasProperty(CableBlock.COLOR)) {
                    rgb = state.getValue(CableBlock.COLOR).rgb();
                }
                return 0xFF000000 | rgb;
            }

            public Set<Property<?>> relevantProperties() {
                // Declares the stripe colour as depending only on COLOR.
                return Set.of(CableBlock.COLOR);
            }
        });
        event.register(sources, NexusBlocks.CABLE.get());
    }

    /**
     * Forwards one tint layer of the carried facade's own colouring.
     */
    private record FacadeTint(int index) implements BlockTintSource {

        public int color(BlockState state) {
            // -1 (opaque white) leaves the texture untinted when there is no level or position.
            return -1;
        }

        @Override
        public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
            Block facade = level.getModelData(pos).get(CableBlockEntity.FACADE);
            if (facade == null) {
                return -1;
            }
            BlockState look = facade.defaultBlockState();
            // The facade's default state is used, so state-dependent tints follow that state, not
            // a placed one.
            BlockTintSource source = Minecraft.getInstance().getBlockColors().getTintSource(look, index);
            // The facade's tint is computed at the cable's position, so biome-based tints match
            // where the cable stands.
            return source == null ? -1 : source.colorInWorld(look, level, pos);
        }
    }

    /** Registers the tint source for the cable's overlay. */
    public static void itemTints(RegisterColorHandlersEvent.ItemTintSources event) {
        event.register(NexusMod.id("cable_stripe"), CableStripeTint.CODEC);
    }

    /** Registers the {@code carried} item model type. */
    public static void itemModels(RegisterItemModelsEvent event) {
        event.register(NexusMod.id("carried"), CarriedItemModel.Unbaked.CODEC);
    }

    /** The item a card's model shows for its encoded output, or empty when it has none. */
    public static ItemStack cardOutput(ItemStack card) {
        EncodedPattern pattern = card.get(NexusComponents.ENCODED_PATTERN.get());
        return pattern == null || pattern.primaryOutput() == null
                ? ItemStack.EMPTY
                : pattern.primaryOutput().displayStack();
    }

    /**
     * Wraps every blockstate model of the cable so its parts and facade are drawn, skipping models
     * that are already wrapped.
     */
    public static void modifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<BlockState, BlockStateModel> models = event.getBakingResult().blockStateModels();
        for (BlockState state : NexusBlocks.CABLE.get().getStateDefinition().getPossibleStates()) {
            BlockStateModel base = models.get(state);
            // States with no model are left alone. The instanceof check keeps a second pass from
            // wrapping a model twice.
            if (base != null && !(base instanceof CableBlockStateModel)) {
                models.put(state, new CableBlockStateModel(base));
            }
        }
    }
}
