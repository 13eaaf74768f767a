/*
 * Shows the liquid generator to a player. The server side wraps the block entity's own item
 * handler and long data, while the client side is built from the block position in the buffer with
 * a new two-slot handler and a LongData that the data slots fill. The getters read that array by
 * the block entity's D_ indexes, and fluid rebuilds the tank's FluidStack from its synced registry
 * id and amount.
 */
package dev.nexus.machine;

import dev.nexus.menu.LongData;
import dev.nexus.menu.NexusMenu;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The liquid generator's menu: a fuel container slot, an output slot for the
 * emptied containers, and readouts of the tank, energy and burn rate.
 */
public final class LiquidGeneratorMenu extends NexusMenu {

  private final LongData data;

  public LiquidGeneratorMenu(int id, Inventory inv, LiquidGeneratorBlockEntity be) {
    this(id, inv, be.getBlockPos(), be, be.items(), be.data);
  }

  public LiquidGeneratorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
    this(id, inv, buf.readBlockPos(), null, new ItemStackHandler(2), new LongData(LiquidGeneratorBlockEntity.D_COUNT));
  }

  private LiquidGeneratorMenu(
      int id, Inventory inv, BlockPos pos, @Nullable LiquidGeneratorBlockEntity be, ItemStackHandler items, LongData data) {
    super(NexusMenus.LIQUID_GENERATOR.get(), id, inv, pos, be);
    this.data = data;

    addSlot(new SlotItemHandler(items, 0, 0, 0) {
      @Override
      public boolean mayPlace(ItemStack stack) {
        // Uses the same fuel test as the block entity's slot 0 filter.
        return LiquidGeneratorBlockEntity.holdsFuel(stack);
      }
    });

    addSlot(new SlotItemHandler(items, 1, 0, 0) {
      @Override
      public boolean mayPlace(ItemStack stack) {
        // Players can only take from the output slot; emptied containers arrive from the block
        // entity's tick.
        return false;
      }
    });

    addPlayerInventory(inv);
    addDataSlots(data);
  }

  public long amount() {
    return data.getLong(LiquidGeneratorBlockEntity.D_AMOUNT);
  }

  public long energy() {
    return data.getLong(LiquidGeneratorBlockEntity.D_ENERGY);
  }

  public long capacity() {
    // Clamped to at least 1 so a bar drawn as energy over capacity never divides by zero,
    // including before the first sync.
    return Math.max(1, data.getLong(LiquidGeneratorBlockEntity.D_CAPACITY));
  }

  public long rate() {
    return data.getLong(LiquidGeneratorBlockEntity.D_RATE);
  }

  /** The energy one millibucket of the tank's fuel yields. */
  public long fuelEnergy() {
    return data.getLong(LiquidGeneratorBlockEntity.D_FUEL_ENERGY);
  }

  public FluidStack fluid() {
    long id = data.getLong(LiquidGeneratorBlockEntity.D_FLUID);
    // An id of -1, meaning an empty tank, or a zero amount gives an empty stack.
    if (id < 0 || amount() <= 0) {
      return FluidStack.EMPTY;
    }
    Fluid fluid = BuiltInRegistries.FLUID.byId((int) id);
    // The long amount is clamped into int range for FluidStack; an id that resolves to the empty
    // fluid also yields an empty stack.
    return fluid == Fluids.EMPTY ? FluidStack.EMPTY : new FluidStack(fluid, (int) Math.min(Integer.MAX_VALUE, amount()));
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    // Shift-clicking the fuel or output slot moves it to the player's inventory; player stacks are
    // moved only toward slot 0, and slot 1 refuses placement anyway.
    if (index == 0 || index == 1) {
      return moveToPlayer(index);
    }
    if (isPlayerSlot(index)) {
      return moveFromPlayer(index, 0, 1);
    }
    return ItemStack.EMPTY;
  }
}
