package dev.nexus.machine;

import dev.nexus.core.NbtBridge;
import dev.nexus.registry.NexusBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The burning generator: one fuel slot and an energy buffer that fills while
 * it burns, pushed out to every adjacent receiver.
 */
public final class GeneratorBlockEntity extends BlockEntity implements MenuProvider, MachineBlock.MachineInventory {

  /**
   * Lighting only happens while the buffer is below this, so a full buffer leaves the fuel in its
   * slot.
   */
  public static final int CAPACITY = 30_000;
  /** FE produced per tick while burning. */
  public static final int FE_PER_TICK = 40;
  /**
   * The same figure caps both the buffer's per-tick output and each tick's push to neighbours.
   */
  public static final int PUSH_PER_TICK = 1_000;

  private final ItemStackHandler items = new ItemStackHandler(1) {
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      // With no level yet there are no fuel values to ask, so any stack is accepted until then.
      return level == null || stack.getBurnTime(RecipeType.SMELTING, level.fuelValues()) > 0;
    }

    @Override
    protected void onContentsChanged(int slot) {
      setChanged();
    }
  };

  private final MachineEnergy energy = new MachineEnergy(CAPACITY, 0, PUSH_PER_TICK, this::setChanged);

  /** Ticks left on the burning fuel, and what it started at (for the flame). */
  private int burn;

  private int burnMax;

  public GeneratorBlockEntity(BlockPos pos, BlockState state) {
    super(NexusBlockEntities.GENERATOR.get(), pos, state);
  }

  @Override
  public ItemStackHandler items() {
    return items;
  }

  public MachineEnergy energy() {
    return energy;
  }

  @Override
  public void serverTick() {
    boolean burning = false;

    /*
     * Light the next fuel when the last one's out and there's room for the
     * energy, putting the item's crafting remainder back into the slot when
     * the slot is left empty.
     */
    if (burn <= 0 && energy.getEnergyStored() < CAPACITY) {
      ItemStack fuel = items.getStackInSlot(0);
      int time = fuel.isEmpty() ? 0 : fuel.getBurnTime(RecipeType.SMELTING, level.fuelValues());
      if (time > 0) {
        ItemStackTemplate template = fuel.getItem().getCraftingRemainder(fuel);
        ItemStack remainder = template == null ? ItemStack.EMPTY : template.create();
        // The item is taken out first, so the remainder goes in only when that was the last one in
        // the slot.
        items.extractItem(0, 1, false);
        if (!remainder.isEmpty() && items.getStackInSlot(0).isEmpty()) {
          items.setStackInSlot(0, remainder);
        }
        // Each fuel yields its burn time times FE_PER_TICK: 1,600 ticks make 64,000 FE at 40 per
        // tick.
        burnMax = time;
        burn = time;
      }
    }

    if (burn > 0) {
      burn--;
      energy.produce(FE_PER_TICK);
      burning = true;
    }

    // The push runs every tick, burning or not, so stored energy keeps draining to neighbours.
    pushEnergy();

    // The state is written only when the flame actually changes; UPDATE_ALL updates neighbours and
    // sends the change to clients.
    if (level != null && getBlockState().getValue(MachineBlock.LIT) != burning) {
      level.setBlock(worldPosition, getBlockState().setValue(MachineBlock.LIT, burning), Block.UPDATE_ALL);
    }
  }

  /** Push the buffer out to each adjacent face's receiver. */
  private void pushEnergy() {
    if (level == null) {
      return;
    }
    energy.pushAround(level, worldPosition, PUSH_PER_TICK);
  }

  /** What the burn meter watches: left, total; energy; capacity. */
  public final ContainerData data = new ContainerData() {
    @Override
    public int get(int index) {
      return switch (index) {
        case 0 -> burn;
        case 1 -> burnMax;
        case 2 -> energy.getEnergyStored();
        default -> CAPACITY;
      };
    }

    @Override
    public void set(int index, int value) {
    }

    @Override
    public int getCount() {
      // Must match the menu's client-side SimpleContainerData(4).
      return 4;
    }
  };

  @Override
  protected void saveAdditional(ValueOutput output) {
    HolderLookup.Provider registries = NbtBridge.registries(this);
    var tag = new CompoundTag();
    super.saveAdditional(output);
    tag.put("items", NbtBridge.save(items, registries));
    tag.putInt("energy", energy.getEnergyStored());
    tag.putInt("burn", burn);
    tag.putInt("burnMax", burnMax);
    output.store(tag);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    HolderLookup.Provider registries = input.lookup();
    var tag = NbtBridge.readAll(input);
    super.loadAdditional(input);
    if (tag.contains("items")) {
      NbtBridge.load(items, registries, tag.getCompoundOrEmpty("items"));
    }
    // Missing keys read as 0, so a blank tag loads as an empty, unlit generator.
    energy.set(tag.getIntOr("energy", 0));
    burn = tag.getIntOr("burn", 0);
    burnMax = tag.getIntOr("burnMax", 0);
  }

  @Override
  public Component getDisplayName() {
    return getBlockState().getBlock().getName();
  }

  @Override
  public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
    return new GeneratorMenu(id, inv, this);
  }

  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    super.preRemoveSideEffects(pos, state);
    if (level != null) {
      // The fuel slot is dropped into the world before the block goes.
      dropItems(level, pos);
    }
  }
}
