package dev.nexus.blockentity;

import dev.nexus.block.CableBlock;
import dev.nexus.block.LegacyPortBlock;
import dev.nexus.core.NbtBridge;
import dev.nexus.registry.NexusBlockEntities;
import dev.nexus.registry.NexusBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Placeholder for an old block layout (see {@link LegacyPortBlock}). On its first
 * server tick it drops the stored grid and pattern items and replaces itself with
 * a {@link CableBlock}, handing the old data to the new cable's block entity.
 */
public final class LegacyPortBlockEntity extends BlockEntity implements ServerTicking {

  /** The old block entity data verbatim, kept across saves and handed to the cable on conversion. */
  private CompoundTag saved = new CompoundTag();

  /** @param pos this port's position. @param state its block state. */
  public LegacyPortBlockEntity(BlockPos pos, BlockState state) {
    super(NexusBlockEntities.LEGACY_PORT.get(), pos, state);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    input.lookup();
    CompoundTag tag = NbtBridge.readAll(input);
    super.loadAdditional(input);
    // A copy of all the old data is kept so it survives saves until conversion.
    saved = tag.copy();
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    NbtBridge.registries(this);
    CompoundTag tag = new CompoundTag();
    super.saveAdditional(output);
    // The old data is written back unchanged, so an unconverted port keeps it across saves.
    tag.merge(saved);
    output.store(tag);
  }

  @Override
  public void serverTick() {
    // Conversion runs only while the block is still a LegacyPortBlock. Once replaced by the cable,
    // this entity no longer ticks.
    if (level == null || !(getBlockState().getBlock() instanceof LegacyPortBlock port)) {
      return;
    }
    convert(port);
  }

  /** Replaces this placeholder with a {@link CableBlock} and the ported state. */
  public void convert(LegacyPortBlock port) {
    // The facing and the other values are read before setBlock, which replaces this block and its
    // entity.
    Direction face = getBlockState().getValue(LegacyPortBlock.FACING);
    CompoundTag data = saved;
    BlockPos pos = worldPosition;
    Level level = this.level;
    RegistryAccess registries = level.registryAccess();
    // The old grid and pattern inventories have no place on the cable; drop them as items.
    for (String key : new String[] {"grid", "patterns"}) {
      if (data.contains(key)) {
        // Nine slots are read. Saved entries with a slot index outside 0..8 are not loaded.
        NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
        NbtBridge.loadAllItems(data.getCompoundOrEmpty(key), items, registries);
        Containers.dropContents(level, pos, items);
      }
    }
    // Swap in the cable, then hand its block entity the old data.
    BlockState state = Block.updateFromNeighbourShapes(
        NexusBlocks.CABLE.get().defaultBlockState(), level, pos);
    level.setBlock(pos, state, Block.UPDATE_ALL);
    // The old data is handed over only if a cable block entity exists at the position.
    if (level.getBlockEntity(pos) instanceof CableBlockEntity cable) {
      cable.adoptLegacy(face, port.part(), data, registries);
    }
  }
}
