package dev.nexus.block;

import com.mojang.serialization.MapCodec;

import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.core.energy.NetworkEnergy;
import dev.nexus.registry.NexusComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The <b>Energy Cells</b>: power banks that store energy in their block-entity and show a charge meter in quarters.
 * Three tiers share one class, distinguished by tier:
 * <ul>
 *   <li><b>Basic</b> — 1&nbsp;M&nbsp;N, 8k&nbsp;N/t.
 *   <li><b>Dense</b> — 16&nbsp;M&nbsp;N, 64k&nbsp;N/t.
 *   <li><b>Creative</b> — effectively infinite, very high rate; its meter starts full.
 * </ul>
 * The capacity and rate come from {@link Tier}.
 */
public final class EnergyCellBlock extends DeviceBlock implements TooltipBlock {
	/**
	 * Capacity is in N and transfer is in N per tick; the id is the tier's registry name.
	 */
	public enum Tier {
		BASIC("energy_cell", 1_000_000L, 8_000),
		DENSE("dense_energy_cell", 16_000_000L, 64_000),
		/**
		 * Capacity sits a quarter below Long.MAX_VALUE, so four full creative capacities still fit
		 * in a long without overflowing.
		 */
		CREATIVE("creative_energy_cell", Long.MAX_VALUE / 4, Integer.MAX_VALUE);

		public final String id;
		public final long capacity;
		public final int transfer;

		Tier(String id, long capacity, int transfer) {
			this.id = id;
			this.capacity = capacity;
			this.transfer = transfer;
		}
	}

	/** The charge meter (0–4 quarters). */
	public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, 4);

	private final Tier tier;

	public EnergyCellBlock(BlockBehaviour.Properties properties, Tier tier) {
		super(properties);
		this.tier = tier;
		// Creative cells start with a full meter; the others start empty.
		registerDefaultState(stateDefinition.any().setValue(CHARGE, tier == Tier.CREATIVE ? 4 : 0));
	}

	public Tier tier() {
		return this.tier;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(CHARGE);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		// The tier is not part of the block properties, so the codec captures this block's tier; a
		// plain simpleCodec would have no tier to pass.
		return simpleCodec(p -> new EnergyCellBlock(p, this.tier));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new EnergyCellBlockEntity(pos, state);
	}

	@Override
	public void appendTooltip(ItemStack stack, Item.TooltipContext context, Consumer<Component> tooltip, TooltipFlag flag) {
		// Creative cells show only their fixed line and never read the stored energy component.
		if (this.tier == Tier.CREATIVE) {
			tooltip.accept(Component.translatable("nexus_systems.tooltip.energy_cell.creative").withStyle(ChatFormatting.LIGHT_PURPLE));
			return;
		}
		// Items carry their stored energy as a component, so inventories show the charge.
		long energy = stack.getOrDefault(NexusComponents.ENERGY.get(), 0L);
		// A stack without the energy component reads as 0, so an empty cell shows as 0 of its
		// capacity.
		tooltip.accept(Component
				.translatable("nexus_systems.tooltip.energy_cell", NetworkEnergy.format(energy), NetworkEnergy.format(this.tier.capacity))
				.withStyle(ChatFormatting.GRAY));
	}
}
