package dev.nexus.blockentity;

import dev.nexus.core.ListenedContainer;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.menu.InterfaceMenu;
import dev.nexus.registry.NexusBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Interface: keeps each configured row stocked from the network in its buffer, and
 * returns buffered stock that no longer matches its row.
 *
 * <p>Items inserted from outside go straight into the network storage; the buffer
 * can be extracted from. Every interval the buffer is reconciled with the config.
 */
public final class InterfaceBlockEntity extends NetworkNodeBlockEntity
    implements ServerTicking, MenuProvider, DropsContents {

  /** Number of item rows. */
  public static final int SLOTS = 9;

  /** Stock maintained per configured row. */
  public static final int MAX_STOCK = 64;

  /**
   * The buffer is reconciled with the config every 5 ticks.
   */
  private static final int INTERVAL = 5;

  private final ListenedContainer config = new ListenedContainer(SLOTS) {
    @Override
    public int getMaxStackSize() {
      // A config stack's count is the row's stock goal, so the goal is capped at 64.
      return MAX_STOCK; // per-row stock cap
    }
  };

  private final ItemStackHandler buffer = new ItemStackHandler(SLOTS) {
    @Override
    protected void onContentsChanged(int slot) {
      setChanged();
    }
  };

  private int cooldown;

  public InterfaceBlockEntity(BlockPos pos, BlockState state) {
    super(NexusBlockEntities.INTERFACE.get(), pos, state);
    config.addListener(c -> setChanged());
  }

  /** @return the request configuration (items + per-row stock goal). */
  public ListenedContainer config() {
    return config;
  }

  /** @return the buffered stock. */
  public ItemStackHandler buffer() {
    return buffer;
  }

  private final IItemHandler external = new IItemHandler() {
    @Override public int getSlots() {
      return SLOTS;
    }

    @Override public ItemStack getStackInSlot(int slot) {
      return buffer.getStackInSlot(slot);
    }

    @Override public int getSlotLimit(int slot) {
      return MAX_STOCK;
    }

    @Override public boolean isItemValid(int slot, ItemStack stack) {
      // Any item is accepted because it goes to the network, not into a buffer slot.
      return true;
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
      return buffer.extractItem(slot, amount, simulate);
    }

    // Inserted items go straight into the network storage; nothing accumulates here.
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      if (stack.isEmpty()) {
        return ItemStack.EMPTY;
      }
      Network net = getNetwork();
      if (net == null) {
        // Without a network, the whole stack is refused.
        return stack;
      }
      long in = net.storage().receive(dev.nexus.core.storage.ItemKey.of(stack), stack.getCount(), simulate);
      // The part the network did not take is returned. For example, if 40 of a 64 stack are
      // received, 24 come back.
      return in >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - (int) in);
    }
  };

  /** @return the handler for neighbours: extracts from the buffer, inserts into the network. */
  public IItemHandler external() {
    return external;
  }

  @Override
  public void serverTick() {
    // Cooldown starts at 0, so the first tick reconciles right away.
    if (--cooldown > 0) {
      return;
    }
    cooldown = INTERVAL;
    Network net = getNetwork();
    if (net == null) {
      return;
    }
    for (int slot = 0; slot < SLOTS; slot++) {
      ItemStack want = config.getItem(slot);
      ItemStack have = buffer.getStackInSlot(slot);
      // Stock that no longer matches its row goes back to the network.
      if (!have.isEmpty() && (want.isEmpty() || !ItemStack.isSameItemSameComponents(want, have))) {
        // Only the amount the network accepted leaves the buffer. The rest stays and is retried
        // next interval.
        long back = net.storage().insert(
            ItemKey.of(have), have.getCount(), false);
        buffer.extractItem(slot, (int) back, false);
      } else if (!want.isEmpty()) {
        // Target is the configured count, capped at one stack of the item.
        int target = Math.min(want.getCount(), want.getMaxStackSize());
        int current = have.getCount();
        ItemKey key = ItemKey.of(want);
        if (current < target) {
          long got = net.storage().extract(key, target - current, false);
          if (got > 0) {
            // The slot here is empty or already holds the same item, so the slot is rebuilt from
            // the key with the new total.
            buffer.setStackInSlot(slot, key.toStack(current + (int) got));
          }
        } else if (current > target) {
          // Surplus left after the goal is lowered goes back to the network. Whatever the network
          // refuses stays buffered.
          long back = net.storage().insert(key, current - target, false);
          if (back > 0) {
            buffer.extractItem(slot, (int) back, false);
          }
        }
      }
    }
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    HolderLookup.Provider registries = NbtBridge.registries(this);
    CompoundTag tag = new CompoundTag();
    super.saveAdditional(output);
    CompoundTag configTag = new CompoundTag();
    NbtBridge.saveAllItems(configTag, config.getItems(), registries);
    tag.put("config", configTag);
    tag.put("buffer", NbtBridge.save(buffer, registries));
    output.store(tag);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    HolderLookup.Provider registries = input.lookup();
    CompoundTag tag = NbtBridge.readAll(input);
    super.loadAdditional(input);
    for (int i = 0; i < SLOTS; i++) {
      // Rows are cleared first, so rows absent from the saved tag end up empty instead of keeping
      // old items.
      config.getItems().set(i, ItemStack.EMPTY);
    }
    NbtBridge.loadAllItems(tag.getCompoundOrEmpty("config"), config.getItems(), registries);
    NbtBridge.load(buffer, registries, tag.getCompoundOrEmpty("buffer"));
  }

  @Override
  public void dropContents(Level level, BlockPos pos) {
    for (int slot = 0; slot < SLOTS; slot++) {
      // Only buffer stacks are dropped; config rows are not.
      Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), buffer.getStackInSlot(slot));
      buffer.setStackInSlot(slot, ItemStack.EMPTY);
    }
  }

  @Override
  public Component getDisplayName() {
    return Component.translatable("block.nexus_systems.interface");
  }

  @Override
  public net.minecraft.world.inventory.AbstractContainerMenu createMenu(
      int id, net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.entity.player.Player player) {
    return new InterfaceMenu(id, inv, this);
  }
}
