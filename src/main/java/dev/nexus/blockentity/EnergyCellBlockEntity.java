/*
 * Keeps a long energy count for the placed tier, changed internally through insert and extract and
 * by neighbours through the int-based external storage, which caps each call at the tier's
 * transfer rate. Each server tick moves energy into the item in slot 0 and out of the item in slot
 * 1, then at most every 20 ticks copies a 0..4 charge level into the block state. Energy and both
 * slots are written to saved data, while only the energy rides on the dropped item as a data
 * component. The creative tier reports full and accepts or supplies any request without touching
 * the counter.
 */
package dev.nexus.blockentity;

import dev.nexus.block.EnergyCellBlock;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.transfer.Caps;
import dev.nexus.registry.NexusBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Energy cell: a tiered energy store exposed as an {@link IEnergyStorage}, with one
 * slot that charges an item and one that discharges an item into the cell.
 */
public final class EnergyCellBlockEntity extends NetworkNodeBlockEntity
    implements ServerTicking, MenuProvider, DropsContents {

  /** @return the tier from the placed block, defaulting to BASIC. */
  public EnergyCellBlock.Tier tier() {
    // Read from the current block on every call, so capacity and transfer follow the placed block;
    // any other block falls back to BASIC.
    return getBlockState().getBlock() instanceof EnergyCellBlock cell
        ? cell.tier()
        : EnergyCellBlock.Tier.BASIC;
  }

  /** Creative cells are an infinite energy source: full, never drained or filled. */
  public boolean isCreative() {
    return tier() == EnergyCellBlock.Tier.CREATIVE;
  }

  /** @return the storage capacity. */
  public long capacity() {
    return tier().capacity;
  }

  /**
   * Held within 0..capacity: insert limits to free space, extract limits to what is stored, and
   * load and component apply clamp it; the creative tier ignores it.
   */
  private long energy;

  /** @return the stored charge (full on the creative cell). */
  public long stored() {
    return isCreative() ? capacity() : energy;
  }

  /**
   * Stores up to the free capacity.
   *
   * @return the amount actually accepted.
   */
  public long insert(long amount, boolean simulate) {
    // Zero or negative requests return 0, so a negative amount can never shrink or grow the store.
    if (amount <= 0) {
      return 0;
    }
    if (isCreative()) {
      return amount;
    }
    // With capacity 1000, energy 900 and amount 250, this accepts 100; a simulated call returns
    // the same figure without changing anything, which moveItemEnergy relies on.
    long accepted = Math.min(amount, capacity() - energy);
    if (!simulate && accepted > 0) {
      energy += accepted;
      setChanged();
    }
    return accepted;
  }

  /** @return the amount actually removed. */
  public long extract(long amount, boolean simulate) {
    if (amount <= 0) {
      return 0;
    }
    if (isCreative()) {
      return amount;
    }
    long taken = Math.min(amount, energy);
    if (!simulate && taken > 0) {
      energy -= taken;
      setChanged();
    }
    return taken;
  }

  /**
   * Each call is first capped at the tier transfer; the result never exceeds max, so the int cast
   * cannot overflow, and stored and capacity are clamped to Integer.MAX_VALUE for reporting.
   */
  public final IEnergyStorage external = new IEnergyStorage() {
    @Override public int receiveEnergy(int max, boolean simulate) {
      return (int) insert(Math.min(max, tier().transfer), simulate);
    }

    @Override public int extractEnergy(int max, boolean simulate) {
      return (int) extract(Math.min(max, tier().transfer), simulate);
    }

    @Override public int getEnergyStored() {
      return (int) Math.min(Integer.MAX_VALUE, stored());
    }

    @Override public int getMaxEnergyStored() {
      return (int) Math.min(Integer.MAX_VALUE, capacity());
    }

    @Override public boolean canExtract() {
      return true;
    }

    @Override public boolean canReceive() {
      return true;
    }
  };

  /** @return charge quantised to 0..4 for the block state. */
  public int chargeLevel() {
    if (isCreative()) {
      return 4;
    }
    if (energy <= 0) {
      return 0;
    }
    // The +1 keeps the quotient below 4 at full, so the level reaches 4 only near the top: with
    // capacity 1000, energy 1 or 250 gives 1, 251 gives 2, 751 and 1000 give 4.
    return (int) Math.min(4, 1 + energy * 4 / (capacity() + 1));
  }

  /** Slot 0 charges an item from the cell, slot 1 discharges an item into it. */
  private final ItemStackHandler items = new ItemStackHandler(2) {
    // One item per slot, so each transfer works on a single storage.
    @Override public int getSlotLimit(int slot) {
      return 1;
    }

    @Override protected void onContentsChanged(int slot) {
      setChanged();
    }
  };

  public EnergyCellBlockEntity(BlockPos pos, BlockState state) {
    super(NexusBlockEntities.ENERGY_CELL.get(), pos, state);
  }

  /** @return the charge/discharge item slots. */
  public ItemStackHandler items() {
    return items;
  }

  /** True when the stack has an energy storage that can receive energy. */
  public static boolean canCharge(ItemStack stack) {
    IEnergyStorage storage = Caps.energy(stack);
    return storage != null && storage.canReceive();
  }

  /** True when the stack has an energy storage that can give energy. */
  public static boolean canDischarge(ItemStack stack) {
    IEnergyStorage storage = Caps.energy(stack);
    return storage != null && storage.canExtract();
  }

  /** Charges / discharges the slotted items, within the tier transfer. */
  private void moveItemEnergy() {
    IEnergyStorage charger = Caps.energy(items.getStackInSlot(0));
    if (charger != null) {
      // Simulates what the cell can give, then what the item would take of that, then fills the
      // item for real and removes from the cell exactly what the item reported taking, so energy
      // is neither lost nor created.
      int want = charger.receiveEnergy((int) Math.min(tier().transfer, extract(tier().transfer, true)), true);
      if (want > 0) {
        extract(charger.receiveEnergy(want, false), false);
      }
    }
    IEnergyStorage drain = Caps.energy(items.getStackInSlot(1));
    if (drain != null) {
      // Mirror of the charging step: the cell is credited with exactly what the item actually gave
      // up.
      int offer = drain.extractEnergy((int) Math.min(tier().transfer, insert(tier().transfer, true)), true);
      if (offer > 0) {
        insert(drain.extractEnergy(offer, false), false);
      }
    }
  }

  private int stateCooldown;

  @Override
  public void serverTick() {
    // Item transfer runs every tick while a slot is occupied; only the block-state update is
    // throttled.
    if (!items.getStackInSlot(0).isEmpty() || !items.getStackInSlot(1).isEmpty()) {
      moveItemEnergy();
    }
    // stateCooldown starts at 0, so the first tick refreshes the state at once and later ones
    // every 20 ticks.
    if (--stateCooldown > 0 || level == null) {
      return;
    }
    stateCooldown = 20;
    int charge = chargeLevel();
    BlockState state = getBlockState();
    // Writes the block only when the property exists and the level differs, avoiding a full block
    // update every second.
    if (state.hasProperty(EnergyCellBlock.CHARGE)
        && state.getValue(EnergyCellBlock.CHARGE) != charge) {
      level.setBlock(worldPosition, state.setValue(EnergyCellBlock.CHARGE, charge), Block.UPDATE_ALL);
    }
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    HolderLookup.Provider registries = NbtBridge.registries(this);
    CompoundTag tag = new CompoundTag();
    super.saveAdditional(output);
    tag.putLong("energy", energy);
    tag.put("items", NbtBridge.save(items, registries));
    output.store(tag);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    HolderLookup.Provider registries = input.lookup();
    CompoundTag tag = NbtBridge.readAll(input);
    super.loadAdditional(input);
    // A missing key gives 0, and the clamp uses the capacity of the tier placed at load time.
    energy = Math.max(0, Math.min(capacity(), tag.getLongOr("energy", 0)));
    // Without an items entry the slots keep whatever they already hold.
    if (tag.contains("items")) {
      NbtBridge.load(items, registries, tag.getCompoundOrEmpty("items"));
    }
  }

  @Override
  public void dropContents(Level level, BlockPos pos) {
    for (int slot = 0; slot < items.getSlots(); slot++) {
      Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(slot));
      // Emptying each slot after dropping keeps the items from also remaining in the block entity.
      items.setStackInSlot(slot, ItemStack.EMPTY);
    }
  }

  @Override
  public Component getDisplayName() {
    // Uses the block's own name, so each tier shows its own title.
    return getBlockState().getBlock().getName();
  }

  @Override
  public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id,
                                                                        net.minecraft.world.entity.player.Inventory inv,
                                                                        net.minecraft.world.entity.player.Player player) {
    return new dev.nexus.menu.EnergyCellMenu(id, inv, this);
  }

  // ---- item persistence ----------------------------------------

  @Override
  @SuppressWarnings("deprecation")
  protected void collectImplicitComponents(DataComponentMap.Builder components) {
    super.collectImplicitComponents(components);
    // An empty or creative cell yields an item without the energy component.
    if (!isCreative() && energy > 0) {
      components.set(dev.nexus.registry.NexusComponents.ENERGY.get(), energy);
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void applyImplicitComponents(net.minecraft.core.component.DataComponentGetter input) {
    super.applyImplicitComponents(input);
    // An item without the component gives an empty cell; otherwise the value is clamped to this
    // tier's capacity.
    energy = Math.max(0, Math.min(capacity(),
        input.getOrDefault(dev.nexus.registry.NexusComponents.ENERGY.get(), 0L)));
  }
}
