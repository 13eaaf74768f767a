/*
 * Periodically reads the network's cached stock for a key built from the filter slot and the
 * contents flag, stores it as lastAmount, and sets the POWERED block state when that count is at
 * or above the threshold, or below it when inverted. Changes to the filter, threshold or inverted
 * flag zero the cooldown so the next tick re-evaluates. The first server tick orients the mounted
 * block once. The filter, threshold, inverted and contents flags are saved; lastAmount and the
 * orientation flag are not.
 */
package dev.nexus.blockentity;

import dev.nexus.block.LevelEmitterBlock;
import dev.nexus.core.ListenedContainer;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.menu.LevelEmitterMenu;
import dev.nexus.registry.NexusBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Stock sensor: emits a redstone signal while the network stock of the watched
 * item is at or above the threshold. Inverted mode signals while it is below.
 */
public final class LevelEmitterBlockEntity extends NetworkNodeBlockEntity
    implements ServerTicking, MenuProvider {

  /**
   * Ticks between evaluations when nothing has changed.
   */
  private static final int INTERVAL = 10;

  private final ListenedContainer item = new ListenedContainer(1);
  private long threshold = 64;
  private boolean inverted;
  /**
   * Passed with the filter item to choose the watched key; toggleContents leaves the cooldown
   * alone, so it takes effect on the next regular evaluation.
   */
  private boolean contents;
  private long lastAmount;
  private int cooldown;
  /**
   * Not saved, so orientation runs again on the first tick after every load.
   */
  private boolean oriented;

  public LevelEmitterBlockEntity(BlockPos pos, BlockState state) {
    super(NexusBlockEntities.LEVEL_EMITTER.get(), pos, state);
    item.addListener(c -> {
      setChanged();
      // With cooldown at 0 the next tick decrements to -1, fails the > 0 check and evaluates.
      cooldown = 0; // re-evaluate immediately, not on the next interval
    });
  }

  /** @return the watched-item filter slot. */
  public ListenedContainer item() {
    return item;
  }

  /** @return stock units at which the emitter turns on. */
  public long threshold() {
    return threshold;
  }

  public boolean inverted() {
    return inverted;
  }

  public boolean contents() {
    return contents;
  }

  public void toggleContents() {
    contents = !contents;
    setChanged();
  }

  /** @return stock seen at the last evaluation. */
  public long lastAmount() {
    return lastAmount;
  }

  /** @param value the new threshold (clamped to 0..2,000,000,000). */
  public void setThreshold(long value) {
    // For example -5 becomes 0 and 3,000,000,000 becomes 2,000,000,000.
    threshold = Math.max(0, Math.min(2_000_000_000L, value));
    cooldown = 0;
    setChanged();
  }

  /** Flips the signal direction. */
  public void toggleInverted() {
    inverted = !inverted;
    cooldown = 0;
    setChanged();
  }

  @Override
  public void serverTick() {
    if (!oriented && level != null) {
      oriented = true;
      dev.nexus.block.MountedDeviceBlock.orientOnce(level, worldPosition);
    }
    if (--cooldown > 0) {
      return;
    }
    cooldown = INTERVAL;
    Network net = getNetwork();
    // Without a key to watch the level reads zero and the emitter stays off.
    ItemKey key = dev.nexus.core.virtual.VirtualKeys.watched(
        item.getItem(0), contents);
    // Read from the network's cached inventory.
    lastAmount = (net != null && key != null)
        ? net.storage().cachedInventory(level.getGameTime())
            .get(key)
        : 0;
    // With no network or no key the emitter stays off even in inverted mode, where a reading of 0
    // would otherwise count as below the threshold.
    boolean on = key != null && net != null
        && (inverted ? lastAmount < threshold : lastAmount >= threshold);
    BlockState state = getBlockState();
    // Sets the block only when the signal changes, sparing neighbours an update every interval.
    if (state.getValue(LevelEmitterBlock.POWERED) != on) {
      level.setBlockAndUpdate(worldPosition, state.setValue(LevelEmitterBlock.POWERED, on));
    }
  }

  // ---- persistence ----------------------------------------------------------------------

  @Override
  protected void saveAdditional(ValueOutput output) {
    HolderLookup.Provider registries = NbtBridge.registries(this);
    CompoundTag tag = new CompoundTag();
    super.saveAdditional(output);
    CompoundTag itemTag = new CompoundTag();
    NbtBridge.saveAllItems(itemTag, item.getItems(), registries);
    tag.put("item", itemTag);
    tag.putLong("threshold", threshold);
    tag.putBoolean("inverted", inverted);
    tag.putBoolean("contents", contents);
    output.store(tag);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    HolderLookup.Provider registries = input.lookup();
    CompoundTag tag = NbtBridge.readAll(input);
    super.loadAdditional(input);
    // Cleared first so a save without an item leaves the filter empty instead of keeping the old
    // one.
    item.getItems().set(0, ItemStack.EMPTY);
    NbtBridge.loadAllItems(tag.getCompoundOrEmpty("item"), item.getItems(), registries);
    // A missing threshold falls back to 64, the same as the field's initial value.
    threshold = tag.contains("threshold") ? tag.getLongOr("threshold", 0) : 64;
    inverted = tag.getBooleanOr("inverted", false);
    contents = tag.getBooleanOr("contents", false);
  }

  @Override
  public Component getDisplayName() {
    return Component.translatable("block.nexus_systems.stock_sensor");
  }

  @Override
  public net.minecraft.world.inventory.AbstractContainerMenu createMenu(
      int id, net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.entity.player.Player player) {
    return new LevelEmitterMenu(id, inv, this);
  }
}
