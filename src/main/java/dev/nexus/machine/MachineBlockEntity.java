package dev.nexus.machine;

import dev.nexus.config.NexusConfig;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.Recipes;
import dev.nexus.registry.NexusBlockEntities;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Generic block entity for every {@link MachineKind}: an item inventory, an energy buffer and a
 * single recipe-driven process. The recipe is re-checked only when the inventory changes — the
 * tick loop is a counter, not a recipe search.
 */
public final class MachineBlockEntity extends BlockEntity implements MenuProvider, MachineBlock.MachineInventory {
    public static final int ENERGY_CAPACITY = 20_000;
    public static final int ENERGY_PER_TICK = 20;
    public static final int MAX_RECEIVE = 1_000;

    private final MachineKind kind;
    private final ItemStackHandler items;
    private final MachineEnergy energy = new MachineEnergy(ENERGY_CAPACITY, MAX_RECEIVE, 0, this::setChanged);

    private int progress;
    private int maxProgress;
    @Nullable private RecipeHolder<MachineRecipe> current;
    private boolean recheck = true;

    public MachineBlockEntity(BlockPos pos, BlockState state, MachineKind kind) {
        super(NexusBlockEntities.machineType(kind), pos, state);
        this.kind = kind;
        // Slots 0..inputSlots-1 are inputs and the last slot is the output, so outputSlot() equals
        // inputSlots(). With PRESSING that is slots 0 and 1 for inputs and slot 2 for output.
        this.items = new ItemStackHandler(kind.inputSlots() + 1) {
            @Override protected void onContentsChanged(int slot) {
                MachineBlockEntity.this.setChanged();
                // Any slot change, including extraction during finish, makes the next tick search
                // for a recipe again. Ticks in between reuse the cached recipe.
                MachineBlockEntity.this.recheck = true;
            }
        };
    }

    public MachineKind kind() { return kind; }

    /** FE drawn per tick. Scales with machineSpeed so a faster machine is also a hungrier one. */
    public static int energyPerTick() { return Math.max(1, (int) Math.round(ENERGY_PER_TICK * NexusConfig.machineSpeed())); }

    @Override public ItemStackHandler items() { return items; }
    public MachineEnergy energy() { return energy; }
    public int outputSlot() { return kind.inputSlots(); }

    /** The input stacks, in order. */
    private List<ItemStack> inputs() {
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < kind.inputSlots(); i++) list.add(items.getStackInSlot(i));
        return list;
    }

    @Nullable
    private RecipeHolder<MachineRecipe> findRecipe() {
        if (level == null) return null;
        List<ItemStack> in = inputs();
        for (RecipeHolder<MachineRecipe> holder : Recipes.byType(level, kind.recipeType()))
            if (holder.value().matches(in)) return holder;
        return null;
    }

    /** Can this stack do anything in this machine? Used by hopper automation to avoid jamming items in. */
    public boolean isUseful(ItemStack stack) {
        if (level == null) return false;
        for (RecipeHolder<MachineRecipe> holder : Recipes.byType(level, kind.recipeType()))
            if (holder.value().accepts(stack)) return true;
        return false;
    }

    private boolean outputFits(ItemStack result) {
        ItemStack out = items.getStackInSlot(outputSlot());
        return out.isEmpty() || (ItemStack.isSameItemSameComponents(out, result)
                && out.getCount() + result.getCount() <= out.getMaxStackSize());
    }

    @Override
    public void serverTick() {
        // Progress resets only when no recipe matches at all. If the inputs still match some
        // recipe, the count carries over.
        if (recheck) { current = findRecipe(); recheck = false; if (current == null) progress = 0; }

        boolean working = false;
        // When the output slot cannot take the result, no energy is drawn, progress holds and the
        // block goes unlit.
        if (current != null && outputFits(current.value().result())) {
            // This is recomputed every tick so a config change applies to work in progress. For
            // example, time 200 at speed 2 gives 100 ticks. The floor of 1 prevents a zero target.
            maxProgress = Math.max(1, (int) Math.round(current.value().time() / NexusConfig.machineSpeed()));
            // Pay for every tick of work, not per item. A drained energy buffer pauses the process
            // without resetting it.
            if (energy.consume(energyPerTick())) {
                working = true;
                if (++progress >= maxProgress) finish(current.value());
            }
        }
        setLit(working);
    }

    private void finish(MachineRecipe recipe) {
        progress = 0;
        // Take each required input's count from the slot that matching gave it.
        int[] owner = recipe.assignment(inputs());
        for (int i = 0; i < owner.length; i++) {
            if (owner[i] >= 0) items.extractItem(i, recipe.inputs().get(owner[i]).count(), false);
        }
        ItemStack out = items.getStackInSlot(outputSlot());
        // grow changes the stack in place and does not fire onContentsChanged. That is why
        // setChanged and recheck follow explicitly.
        if (out.isEmpty()) items.setStackInSlot(outputSlot(), recipe.result().copy());
        else out.grow(recipe.result().getCount());
        setChanged();
        recheck = true;
    }

    private void setLit(boolean lit) {
        // The state is written only on a change, so a steady machine does not send a block update
        // every tick. UPDATE_ALL notifies neighbours and clients.
        if (level != null && getBlockState().getValue(MachineBlock.LIT) != lit)
            level.setBlock(worldPosition, getBlockState().setValue(MachineBlock.LIT, lit), Block.UPDATE_ALL);
    }

    /** Automation view: inputs accept anything {@link #isUseful useful}, only the output extracts. */
    public final IItemHandler automation = new IItemHandler() {
        @Override public int getSlots() { return items.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return items.getStackInSlot(slot); }
        @Override public int getSlotLimit(int slot) { return items.getSlotLimit(slot); }
        // The output slot never accepts an insert, whatever the stack.
        @Override public boolean isItemValid(int slot, ItemStack stack) { return slot < outputSlot() && isUseful(stack); }
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot >= outputSlot() || stack.isEmpty() || !isUseful(stack)) return stack;
            // One item type per input slot: never stack onto a different item, and never start a
            // second slot with an item that is already queued in another one.
            ItemStack here = items.getStackInSlot(slot);
            if (!here.isEmpty() && !ItemStack.isSameItemSameComponents(here, stack)) return stack;
            // This check runs only for an empty slot. It keeps one item type from spreading over
            // every input and starving a second ingredient of space.
            if (here.isEmpty()) for (int i = 0; i < outputSlot(); i++)
                if (i != slot && ItemStack.isSameItemSameComponents(items.getStackInSlot(i), stack)) return stack;
            return items.insertItem(slot, stack, simulate);
        }
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Input slots never give items back to automation. Only the output drains.
            return slot == outputSlot() ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }
    };

    /** Four ints synced to the menu: progress, max progress, stored energy, capacity. */
    public final ContainerData data = new ContainerData() {
        @Override public int get(int index) {
            return switch (index) {
                case 0 -> progress;
                case 1 -> maxProgress;
                case 2 -> energy.getEnergyStored();
                // Index 3 and any out-of-range index report the capacity.
                default -> energy.getMaxEnergyStored();
            };
        }
        // The client cannot write these values. They flow only from this block entity to the menu.
        @Override public void set(int index, int value) {}
        @Override public int getCount() { return 4; }
    };

    @Override
    protected void saveAdditional(ValueOutput output) {
        HolderLookup.Provider registries = NbtBridge.registries(this);
        CompoundTag tag = new CompoundTag();
        super.saveAdditional(output);
        tag.put("items", NbtBridge.save(items, registries));
        tag.putInt("energy", energy.getEnergyStored());
        // maxProgress and the cached recipe are not saved. Load sets recheck, and the next tick
        // restores both from the inventory.
        tag.putInt("progress", progress);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        HolderLookup.Provider registries = input.lookup();
        CompoundTag tag = NbtBridge.readAll(input);
        super.loadAdditional(input);
        if (tag.contains("items")) NbtBridge.load(items, registries, tag.getCompoundOrEmpty("items"));
        // A missing key loads as 0. set clamps values outside 0..capacity.
        energy.set(tag.getIntOr("energy", 0));
        progress = tag.getIntOr("progress", 0);
        recheck = true;
    }

    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return new MachineMenu(id, inv, this); }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Contents drop only while a level is attached.
        if (level != null) dropItems(level, pos);
    }
}
