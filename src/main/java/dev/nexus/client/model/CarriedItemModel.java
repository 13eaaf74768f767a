package dev.nexus.client.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.nexus.part.FacadeItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;

/**
 * An item model that draws another item in place of its own: a facade's chosen block, or a card's
 * encoded output. When there is nothing to carry it falls through to its fallback model.
 */
public record CarriedItemModel(String source, ItemModel fallback) implements ItemModel {

    @Override
    public void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver,
            ItemDisplayContext context, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
        ItemStack carried = carried(stack);
        if (carried.isEmpty()) {
            // Nothing to carry: the item's own model.
            fallback.update(state, stack, resolver, context, level, owner, seed);
        } else {
            // The carried stack's own model layers are drawn into this state. The fallback is
            // skipped entirely.
            resolver.appendItemLayers(state, carried, context, level, owner, seed);
        }
    }

    private ItemStack carried(ItemStack stack) {
        // Any source other than "facade" is treated as a card.
        if (source.equals("facade")) {
            // A facade shows whatever block is chosen, or nothing when none is.
            Block block = FacadeItem.blockOf(stack);
            // AIR marks "no block chosen". The empty stack makes update() use the fallback.
            return block == Blocks.AIR ? ItemStack.EMPTY : new ItemStack(block);
        }
        // A card shows its output, except while shift is held, when it shows the card itself.
        if (Minecraft.getInstance().hasShiftDown()) {
            return ItemStack.EMPTY;
        }
        return NexusModels.cardOutput(stack);
    }

    public record Unbaked(String source, ItemModel.Unbaked fallback) implements ItemModel.Unbaked {

        public static final MapCodec<Unbaked> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
                Codec.STRING.fieldOf("source").forGetter(Unbaked::source),
                ItemModels.CODEC.fieldOf("fallback").forGetter(Unbaked::fallback)
        ).apply(inst, Unbaked::new));

        public MapCodec<Unbaked> type() {
            return CODEC;
        }

        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            // Only the fallback is known at load time. The carried item is resolved through the
            // resolver during update.
            fallback.resolveDependencies(resolver);
        }

        @Override
        public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transform) {
            // source is passed through unchecked; an unknown value behaves as a card.
            return new CarriedItemModel(source, fallback.bake(context, transform));
        }
    }
}
