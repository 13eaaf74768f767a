package dev.nexus.machine;

import dev.nexus.menu.NexusMenu;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The burning generator's menu: one fuel slot (any item with a smelting burn
 * time), a flame that counts the current fuel down, and an energy bar.
 */
public final class GeneratorMenu extends NexusMenu {

  private final ContainerData data;

  public GeneratorMenu(int id, Inventory inv, GeneratorBlockEntity be) {
    this(id, inv, be.getBlockPos(), be, be.items(), be.data);
  }

  /**
   * Client-side constructor: no block entity, a blank one-slot handler and four data values filled
   * in by the server's sync.
   */
  public GeneratorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
    this(id, inv, buf.readBlockPos(), null, new ItemStackHandler(1), new SimpleContainerData(4));
  }

  private GeneratorMenu(
      int id, Inventory inv, BlockPos pos, @Nullable GeneratorBlockEntity be, ItemStackHandler items, ContainerData data) {
    super(NexusMenus.GENERATOR.get(), id, inv, pos, be);
    this.data = data;

    addSlot(new SlotItemHandler(items, 0, 0, 0) {
      @Override
      public boolean mayPlace(ItemStack stack) {
        // Same test as the block entity's handler, but against the player's level so it also works
        // on the client.
        return stack.getBurnTime(RecipeType.SMELTING, inv.player.level().fuelValues()) > 0;
      }
    });

    addPlayerInventory(inv);
    addDataSlots(data);
  }

  /** 0..1 — how much of the lit fuel is left. */
  public float burn() {
    // burnMax is 0 until a fuel is first lit; returning 0 keeps this from dividing by zero.
    // Example: 400 of 1,600 ticks left gives 0.25.
    if (data.get(1) <= 0) {
      return 0;
    }
    return (float) data.get(0) / data.get(1);
  }

  /** Stored energy, which together with {@link #capacity} draws the bar. */
  public int energy() {
    return data.get(2);
  }

  public int capacity() {
    // At least 1, so the bar never divides by zero before the first sync arrives.
    return Math.max(1, data.get(3));
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    // Slot 0 is the fuel slot; the player's slots follow it.
    if (index == 0) {
      return moveToPlayer(index);
    }
    if (isPlayerSlot(index)) {
      return moveFromPlayer(index, 0, 1);
    }
    return ItemStack.EMPTY;
  }
}
