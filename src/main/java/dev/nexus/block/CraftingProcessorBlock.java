/*
 * Provides the crafting processor block for each of three tiers: every instance holds one Tier,
 * creates a CraftingProcessorBlockEntity and lists the tier's job count in its tooltip. Each tier
 * is registered as its own block and carries its own id, job count and pushes-per-tick value.
 */
package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.CraftingProcessorBlockEntity;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared block shell for the Crafting Processor in three tiers. Each tier is a separate block;
 * the tooltip carries the tier's job-slot count.
 */
public final class CraftingProcessorBlock extends DeviceBlock implements TooltipBlock {

    /**
     * Tier data: registry id, number of parallel jobs and pushes per tick, ranging from 1 job and
     * 32 pushes up to 16 jobs and 128 pushes.
     */
    public enum Tier {
        BASIC("crafting_processor", 1, 32),
        ADVANCED("crafting_processor_advanced", 4, 64),
        ELITE("crafting_processor_elite", 16, 128);

        public final String id;
        public final int jobs;
        public final int pushesPerTick;

        Tier(String id, int jobs, int pushesPerTick) {
            this.id = id;
            this.jobs = jobs;
            this.pushesPerTick = pushesPerTick;
        }
    }

    /**
     * The codec only receives Properties, so any block it rebuilds is always the BASIC tier.
     */
    public static final MapCodec<CraftingProcessorBlock> CODEC =
            simpleCodec(p -> new CraftingProcessorBlock(p, Tier.BASIC));

    private final Tier tier;

    public CraftingProcessorBlock(BlockBehaviour.Properties properties, Tier tier) {
        super(properties);
        this.tier = tier;
    }

    public Tier tier() {
        return tier;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CraftingProcessorBlockEntity(pos, state);
    }

    @Override
    public void appendTooltip(ItemStack stack, Item.TooltipContext ctx, Consumer<Component> lines, TooltipFlag flag) {
        // Shows this tier's job count, for example 4 for ADVANCED.
        lines.accept(Component.translatable("nexus_systems.processor.tooltip.jobs", tier.jobs)
                .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("nexus_systems.processor.tooltip.click")
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
