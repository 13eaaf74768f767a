/*
 * Runs a fluid-burning generator on the server tick. Each tick it pours one container from item
 * slot 0 into the tank, then draws just enough millibuckets to cover one tick of output at the
 * fuel's data-map rate, banks that energy in pending, produces it into the buffer and pushes the
 * buffer to adjacent receivers. The lit block state follows whether anything was produced that
 * tick, and syncData copies tank, energy and rate into a long array that the menu reads. Pipes
 * reach the tank only through fluidInput and the slots only through automation, and the tank's
 * fluid is carried by the block item as a data component.
 */
package dev.nexus.machine;

import dev.nexus.core.NbtBridge;
import dev.nexus.menu.LongData;
import dev.nexus.registry.NexusBlockEntities;
import dev.nexus.registry.NexusComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The liquid generator: a tank of fuel, filled from a container in the item
 * slot or by pipe, that burns at each fuel's data-map rate and pushes the
 * energy out to adjacent receivers.
 */
public final class LiquidGeneratorBlockEntity extends BlockEntity implements MenuProvider, MachineBlock.MachineInventory {

  public static final int TANK = 8_000;
  public static final int CAPACITY = 100_000;
  public static final int PUSH_PER_TICK = 2_000;

  /**
   * Slot 0 takes only containers holding a fuel fluid; slot 1, where emptied containers land,
   * accepts anything at this level, and the menu's slot refuses player placement there.
   */
  private final ItemStackHandler items = new ItemStackHandler(2) {
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      return slot != 0 || holdsFuel(stack);
    }

    @Override
    protected void onContentsChanged(int slot) {
      setChanged();
    }
  };

  /**
   * Admits only fluids named by LiquidFuel's data map, and both pipe fills and container pours go
   * through this tank.
   */
  private final FluidTank tank = new FluidTank(TANK, fluid -> LiquidFuel.of(fluid) != null) {
    @Override
    protected void onContentsChanged() {
      setChanged();
    }
  };

  private final MachineEnergy energy = new MachineEnergy(CAPACITY, 0, PUSH_PER_TICK, this::setChanged);

  /** Fuel energy already drawn from the tank but not yet produced. */
  private int pending;

  /** The current burn's FE per tick. */
  private int rate;

  private boolean burning;

  public LiquidGeneratorBlockEntity(BlockPos pos, BlockState state) {
    super(NexusBlockEntities.LIQUID_GENERATOR.get(), pos, state);
  }

  @Override
  public ItemStackHandler items() {
    return items;
  }

  public MachineEnergy energy() {
    return energy;
  }

  public FluidTank tank() {
    return tank;
  }

  public boolean burning() {
    return burning;
  }

  /**
   * Reports 0 while idle even though the field keeps the last rate, so syncData and the menu show
   * no burn rate on a tick that produced nothing.
   */
  public int rate() {
    return burning ? rate : 0;
  }

  /** A stack the item slot will take: it holds a fluid that has a fuel recipe. */
  public static boolean holdsFuel(ItemStack stack) {
    return FluidUtil.getFluidContained(stack)
        .map(held -> LiquidFuel.of(held) != null)
        .orElse(false);
  }

  @Override
  public void serverTick() {
    // Emptying runs before the fuel lookup so fluid poured in this tick can burn this tick.
    emptyContainer();

    // Cleared each tick; only actually producing energy below sets it again.
    burning = false;
    // fuel is null for an empty tank; the rate then keeps its last value, so energy already in
    // pending still burns at the rate it was drawn at.
    LiquidFuel fuel = LiquidFuel.of(tank.getFluid());

    /*
     * The rate is taken from the tank's fuel only once the energy already
     * drawn has been used up.
     */
    if (pending <= 0 && fuel != null) {
      rate = fuel.rate();
    }

    /*
     * It draws only while it has room for the <em>whole</em> tick's output.
     */
    if (rate > 0 && energy.getMaxEnergyStored() - energy.getEnergyStored() >= rate) {
      if (pending < rate && fuel != null) {
        // Rounds up to the fewest whole millibuckets that lift pending to a full tick: rate 40,
        // pending 10 and 25 FE per mB give (40 - 10 + 24) / 25 = 2 mB, so pending becomes 60.
        int need = Math.max(1, (rate - pending + fuel.energy() - 1) / fuel.energy());
        // drain returns less than need when the tank runs low, so pending may stay below rate and
        // this tick then makes only what it holds.
        FluidStack drained = tank.drain(need, IFluidHandler.FluidAction.EXECUTE);
        pending += drained.getAmount() * fuel.energy();
      }
      if (pending > 0) {
        // Continuing the example, 40 is made and 20 carries over to the next tick without a new
        // draw.
        int made = Math.min(rate, pending);
        energy.produce(made);
        pending -= made;
        burning = true;
      }
    }

    if (level != null) {
      // Pushing happens every tick, burning or not, so a full buffer keeps emptying even while the
      // room check holds the draw back.
      energy.pushAround(level, worldPosition, PUSH_PER_TICK);

      // The state is written only on a change; UPDATE_ALL notifies neighbours and sends it to
      // clients.
      if (getBlockState().getValue(MachineBlock.LIT) != burning) {
        level.setBlock(worldPosition, getBlockState().setValue(MachineBlock.LIT, burning), Block.UPDATE_ALL);
      }
    }

    // Runs last so the menu sees this tick's final tank, energy and rate.
    syncData();
  }

  /** Empties one container from slot 0 into the tank, its leftover going to slot 1. */
  private void emptyContainer() {
    ItemStack in = items.getStackInSlot(0);
    if (in.isEmpty()) {
      return;
    }
    // A simulated pour of a single-item copy, leaving the slot's stack untouched, checks that the
    // tank accepts the container's fluid before anything moves.
    var test = FluidUtil.tryEmptyContainer(in.copyWithCount(1), tank, Integer.MAX_VALUE, null, false);
    if (!test.isSuccess()) {
      return;
    }
    var rest = test.getResult();
    // The leftover, such as an emptied container, must fit into slot 1 in a simulated insert, or
    // the full container stays in slot 0 and nothing is poured.
    if (!rest.isEmpty() && !items.insertItem(1, rest, true).isEmpty()) {
      return;
    }
    // The real pour repeats on a fresh single-item copy; only after it succeeds is one item taken
    // from slot 0 and its leftover placed in slot 1.
    var done = FluidUtil.tryEmptyContainer(in.copyWithCount(1), tank, Integer.MAX_VALUE, null, true);
    if (!done.isSuccess()) {
      return;
    }
    items.extractItem(0, 1, false);
    if (!done.getResult().isEmpty()) {
      items.insertItem(1, done.getResult(), false);
    }
  }

  /**
   * Indexes into data shared with LiquidGeneratorMenu's getters; D_COUNT is the array size both
   * sides create.
   */
  public static final int D_AMOUNT = 0;
  public static final int D_FLUID = 1;
  public static final int D_ENERGY = 2;
  public static final int D_CAPACITY = 3;
  public static final int D_RATE = 4;

  public static final int D_FUEL_ENERGY = 5;
  public static final int D_COUNT = 6;

  public final LongData data = new LongData(D_COUNT);

  private void syncData() {
    data.setLong(D_AMOUNT, tank.getFluidAmount());
    // The fluid travels as its numeric registry id, with -1 for an empty tank, which the menu
    // turns back into a FluidStack.
    data.setLong(D_FLUID, tank.isEmpty() ? -1 : BuiltInRegistries.FLUID.getId(tank.getFluid().getFluid()));
    data.setLong(D_ENERGY, energy.getEnergyStored());
    data.setLong(D_CAPACITY, CAPACITY);
    data.setLong(D_RATE, rate());
    LiquidFuel fuel = LiquidFuel.of(tank.getFluid());
    data.setLong(D_FUEL_ENERGY, fuel == null ? 0 : fuel.energy());
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    HolderLookup.Provider registries = NbtBridge.registries(this);
    var tag = new CompoundTag();
    super.saveAdditional(output);
    tag.put("items", NbtBridge.save(items, registries));
    tag.put("tank", NbtBridge.save(tank, registries));
    tag.putInt("energy", energy.getEnergyStored());
    // pending and rate are saved so a partly used draw resumes at the same rate after a reload.
    tag.putInt("pending", pending);
    tag.putInt("rate", rate);
    output.store(tag);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    HolderLookup.Provider registries = input.lookup();
    var tag = NbtBridge.readAll(input);
    super.loadAdditional(input);
    // A missing items or tank key leaves that handler as constructed; missing numbers load as 0.
    if (tag.contains("items")) {
      NbtBridge.load(items, registries, tag.getCompoundOrEmpty("items"));
    }
    if (tag.contains("tank")) {
      NbtBridge.load(tank, registries, tag.getCompoundOrEmpty("tank"));
    }
    energy.set(tag.getIntOr("energy", 0));
    pending = tag.getIntOr("pending", 0);
    rate = tag.getIntOr("rate", 0);
  }

  /** The tank's contents stay with the block item when it's broken. */
  @Override
  protected void collectImplicitComponents(DataComponentMap.Builder components) {
    super.collectImplicitComponents(components);
    // An empty tank adds no component, so the item of an emptied block carries no tank.
    if (!tank.isEmpty()) {
      components.set(NexusComponents.FLUID_TANK.get(), SimpleFluidContent.copyOf(tank.getFluid()));
    }
  }

  @Override
  protected void applyImplicitComponents(DataComponentGetter input) {
    super.applyImplicitComponents(input);
    var stored = input.getOrDefault(NexusComponents.FLUID_TANK.get(), SimpleFluidContent.EMPTY).copy();
    // A stored fluid the tank's filter rejects is ignored, so only data-map fuels get loaded.
    if (!stored.isEmpty() && tank.isFluidValid(stored)) {
      tank.setFluid(stored);
    }
  }

  @Override
  public void removeComponentsFromTag(ValueOutput output) {
    super.removeComponentsFromTag(output);
    // Drops the "tank" key from the saved data, leaving the component as the item's copy of the
    // tank.
    output.discard("tank");
  }

  @Override
  public Component getDisplayName() {
    return getBlockState().getBlock().getName();
  }

  /** Automation access: insert into slot 0 only, extract from slot 1 only. */
  public final IItemHandler automation = new IItemHandler() {
    @Override
    public int getSlots() {
      return 2;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
      return items.getStackInSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      // Handing the whole stack back for slot 1 tells the caller nothing was accepted.
      return slot == 0 ? items.insertItem(0, stack, simulate) : stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      return slot == 1 ? items.extractItem(1, amount, simulate) : ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
      return items.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      return slot == 0 && items.isItemValid(0, stack);
    }
  };

  /** Pipe access to the tank: fill it, never drain it. */
  public final IFluidHandler fluidInput = new IFluidHandler() {
    @Override
    public int getTanks() {
      return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
      // The index argument is ignored; every call sees the single tank.
      return LiquidGeneratorBlockEntity.this.tank.getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
      return TANK;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
      return LiquidGeneratorBlockEntity.this.tank.isFluidValid(stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
      // Fills go through the tank's own fluid filter and capacity.
      return LiquidGeneratorBlockEntity.this.tank.fill(resource, action);
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
      return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
      return FluidStack.EMPTY;
    }
  };

  @Override
  public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
    return new LiquidGeneratorMenu(id, inv, this);
  }

  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    super.preRemoveSideEffects(pos, state);
    if (level != null) {
      dropItems(level, pos);
    }
  }
}
