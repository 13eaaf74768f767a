/*
 * Runs a ten-slot cell inventory whose contents are offered to the grid as item, fluid and
 * chemical storages. Each provide method walks the slots, looks up each matching cell's record in
 * the server-wide CellSavedData by the cell's id, wraps it in a storage object and passes it to
 * the sink. Cells from other mods go to their integration bridges, and only after a check that the
 * owning mod is loaded. A change to any slot marks the drive dirty and notifies the network, so
 * the storages can be collected again after a swap. Storage callbacks re-read their slot on each
 * call, because the stack there may have changed since.
 */
package dev.nexus.blockentity;

import dev.nexus.core.NbtBridge;
import dev.nexus.core.cell.CellSavedData;
import dev.nexus.core.cell.CellStorage;
import dev.nexus.core.cell.ChemicalCellItem;
import dev.nexus.core.cell.ChemicalCellStorage;
import dev.nexus.core.cell.FluidCellItem;
import dev.nexus.core.cell.FluidCellStorage;
import dev.nexus.core.cell.StorageCellItem;
import dev.nexus.core.chemical.ChemicalStorageProvider;
import dev.nexus.core.chemical.IChemicalStorage;
import dev.nexus.core.fluid.FluidStorageProvider;
import dev.nexus.core.fluid.IFluidStorage;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.StorageProvider;
import dev.nexus.integration.ae2.Ae2Compat;
import dev.nexus.integration.mekanism.QioDrives;
import dev.nexus.integration.rs.RsCompat;
import dev.nexus.menu.DriveMenu;
import dev.nexus.registry.NexusBlockEntities;
import dev.nexus.registry.NexusComponents;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Holds 10 cell slots and exposes the item, fluid and chemical cells in them
 * (plus supported foreign cells) to the grid. Cells attach and detach live.
 */
public final class DriveBlockEntity extends NetworkNodeBlockEntity
        implements StorageProvider, FluidStorageProvider, ChemicalStorageProvider,
        MenuProvider, DropsContents {

    public static final int SLOTS = 10;

    /**
     * Only stacks accepted by isCell may enter a slot. Every content change calls
     * notifyStorageLayoutChanged, so the grid stops using storages from a cell that has been
     * removed.
     */
    private final ItemStackHandler cells = new ItemStackHandler(SLOTS) {
        @Override public boolean isItemValid(int slot, ItemStack stack) { return isCell(stack); }
        // With one item per slot, a slot index names a single cell stack, which lets the callbacks
        // below find their cell again by index alone.
        @Override public int getSlotLimit(int slot) { return 1; }
        @Override protected void onContentsChanged(int slot) {
            setChanged();
            // Live swap: let the network pick up the changed storages.
            notifyStorageLayoutChanged();
        }
    };

    public DriveBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.DRIVE.get(), pos, state);
    }

    public ItemStackHandler cells() {
        return cells;
    }

    /** Whether an item can be mounted in a drive slot: Nexus item, fluid and
     *  chemical cells, plus AE2 cells, QIO drives and Refined Storage disks when
     *  those mods are loaded. */
    public static boolean isCell(ItemStack stack) {
        if (stack.getItem() instanceof StorageCellItem
                || stack.getItem() instanceof FluidCellItem
                || stack.getItem() instanceof ChemicalCellItem) return true;
        // The ModList check comes first, and && short-circuits, so the bridge class is only
        // touched when that mod is present.
        if (ModList.get().isLoaded("ae2") && Ae2.isCell(stack)) return true;
        if (ModList.get().isLoaded("mekanism") && Qio.isDrive(stack)) return true;
        return ModList.get().isLoaded("refinedstorage") && Rs.isDisk(stack);
    }

    // Bridges to the integration layer. They are only reached after the matching
    // mod is known to be loaded, so the foreign API classes are resolved lazily.
    private static final class Ae2 {
        static boolean isCell(ItemStack stack) {
            return Ae2Compat.isCell(stack);
        }
        static void provide(ItemStack stack,
                BooleanSupplier there, Runnable changed,
                @Nullable Consumer<IStorage> items,
                @Nullable Consumer<IFluidStorage> fluids) {
            Ae2Compat.provideCell(stack, there, changed, items, fluids);
        }
    }

    /** QIO drives expose only items. */
    private static final class Qio {
        static boolean isDrive(ItemStack stack) {
            return QioDrives.isDrive(stack);
        }
        static IStorage storage(ItemStack stack,
                BooleanSupplier there, Runnable changed) {
            return QioDrives.storage(stack, there, changed);
        }
    }

    /** Refined Storage disks. */
    private static final class Rs {
        static boolean isDisk(ItemStack stack) {
            return RsCompat.isDisk(stack);
        }
        static void provide(Level level,
                ItemStack stack,
                BooleanSupplier there, Runnable changed,
                @Nullable Consumer<IStorage> items,
                @Nullable Consumer<IFluidStorage> fluids) {
            RsCompat.provideDisk(level, stack, there, changed, items, fluids);
        }
    }

    /** Hands a foreign cell to the integration of the mod it belongs to. */
    private void provideForeign(ItemStack stack, int slot,
            @Nullable Consumer<IStorage> items,
            @Nullable Consumer<IFluidStorage> fluids) {
        // This uses identity (==), not equality. The supplier stays true only while this exact
        // ItemStack object sits in the slot; an equal copy put back in counts as gone.
        BooleanSupplier there = () -> cells.getStackInSlot(slot) == stack;
        // The checks run in this order and the first match wins. A stack that matches no loaded
        // mod is offered nowhere.
        if (ModList.get().isLoaded("ae2") && Ae2.isCell(stack)) {
            Ae2.provide(stack, there, this::setChanged, items, fluids);
        } else if (ModList.get().isLoaded("mekanism") && Qio.isDrive(stack)) {
            // QIO gives only an item storage. In a fluid-only call, where items is null, it
            // contributes nothing.
            if (items != null) items.accept(Qio.storage(stack, there, this::setChanged));
        } else if (ModList.get().isLoaded("refinedstorage") && Rs.isDisk(stack)) {
            Rs.provide(level, stack, there, this::setChanged, items, fluids);
        }
    }

    /** A supported foreign-mod cell (AE2/QIO/RS) that is not one of the Nexus cell items. */
    private boolean isForeignCell(ItemStack stack) {
        // Empty slots are never foreign, so the provide loops skip them through the type checks
        // below.
        if (stack.isEmpty()) return false;
        // Nexus cells are excluded first, so a true result from isCell after this can only mean a
        // supported foreign cell.
        if (stack.getItem() instanceof StorageCellItem
                || stack.getItem() instanceof FluidCellItem
                || stack.getItem() instanceof ChemicalCellItem) return false;
        return isCell(stack);
    }

    /** One {@link IStorage} per occupied slot, backed by that slot's stack. */
    @Override
    public void provideStorages(Consumer<IStorage> sink) {
        // No storages are offered on the client, or before the level and server exist, because the
        // cell data lives in server saved data.
        if (level == null || level.isClientSide() || level.getServer() == null) return;
        CellSavedData saved = CellSavedData.get(level.getServer());

        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack stack = cells.getStackInSlot(slot);
            // The sink goes in as the item consumer and fluids is null, so this pass collects only
            // the items of a foreign cell.
            if (isForeignCell(stack)) { // AE2/QIO/RS disks
                provideForeign(stack, slot, sink, null);
                continue;
            }
            if (!(stack.getItem() instanceof StorageCellItem cell)) continue;
            // The id returned by ensureId keys the cell's record in CellSavedData. The record
            // holds the contents, while the stack itself carries only the id and a summary.
            UUID id = StorageCellItem.ensureId(stack);
            var data = saved.getOrCreate(id);
            // The slot index is copied into a final local so the callback can capture it.
            final int index = slot;
            sink.accept(new CellStorage(id, data, cell.tier(), 0, () -> {
                // Look the stack up again each time: the slot may hold a different
                // stack by now, so only write the summary if it is still this cell.
                var current = cells.getStackInSlot(index);
                // The summary is written only if the slot still holds a stack with the same
                // CELL_ID. After a swap, the callback leaves the new stack untouched but still
                // marks the drive dirty.
                if (id.equals(current.get(NexusComponents.CELL_ID.get()))) {
                    current.set(NexusComponents.CELL_SUMMARY.get(),
                            new NexusComponents.CellSummary(
                                    data.total(), data.types()));
                }
                setChanged();
            }, StorageCellItem.filterOf(stack)));
        }
        // The drive is marked dirty once after the pass, whether or not any cell was found.
        setChanged();
    }

    @Override
    public void provideFluidStorages(Consumer<IFluidStorage> sink) {
        if (level == null || level.isClientSide() || level.getServer() == null) return;
        CellSavedData saved = CellSavedData.get(level.getServer());

        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack stack = cells.getStackInSlot(slot);
            // This is the fluid-side twin of the item pass: the same foreign stack is offered
            // again, with only the fluid consumer set.
            if (isForeignCell(stack)) { // foreign disks with fluid contents
                provideForeign(stack, slot, null, sink);
                continue;
            }
            if (!(stack.getItem() instanceof FluidCellItem cell)) continue;
            UUID id = StorageCellItem.ensureId(stack);
            var data = saved.getOrCreateFluid(id);
            final int index = slot;
            sink.accept(new FluidCellStorage(
                    id, data, cell.capacity(), 0, () -> {
                // Same guarded summary update as for item cells.
                var current = cells.getStackInSlot(index);
                if (id.equals(current.get(NexusComponents.CELL_ID.get()))) {
                    current.set(NexusComponents.CELL_SUMMARY.get(),
                            new NexusComponents.CellSummary(
                                    data.total(), data.fluids().size()));
                }
                setChanged();
            }));
        }
    }

    @Override
    public void provideChemicalStorages(Consumer<IChemicalStorage> sink) {
        if (level == null || level.isClientSide() || level.getServer() == null) return;
        CellSavedData saved = CellSavedData.get(level.getServer());

        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack stack = cells.getStackInSlot(slot);
            // Only Nexus chemical cells take part. Foreign cells are not checked here and yield no
            // chemical storage.
            if (!(stack.getItem() instanceof ChemicalCellItem cell)) continue;
            UUID id = StorageCellItem.ensureId(stack);
            var data = saved.getOrCreateChemical(id);
            final int index = slot;
            sink.accept(new ChemicalCellStorage(
                    id, data, cell.capacity(), 0, () -> {
                var current = cells.getStackInSlot(index);
                // The summary counts the distinct chemicals, using chemicals().size(), the same
                // way the fluid summary counts fluids.
                if (id.equals(current.get(NexusComponents.CELL_ID.get()))) {
                    current.set(NexusComponents.CELL_SUMMARY.get(),
                            new NexusComponents.CellSummary(
                                    data.total(), data.chemicals().size()));
                }
                setChanged();
            }));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        HolderLookup.Provider registries = NbtBridge.registries(this);
        CompoundTag tag = new CompoundTag();
        // The base class writes its own values to the output directly. The slot inventory travels
        // in a separate tag stored after it.
        super.saveAdditional(output);
        tag.put("cells", NbtBridge.save(cells, registries));
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        HolderLookup.Provider registries = input.lookup();
        // The whole input is read as a tag before the base class loads its part.
        CompoundTag tag = NbtBridge.readAll(input);
        super.loadAdditional(input);
        // A save without a "cells" entry leaves the current slot contents as they are instead of
        // clearing them.
        if (tag.contains("cells")) NbtBridge.load(cells, registries, tag.getCompoundOrEmpty("cells"));
    }

    @Override
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < SLOTS; i++) {
            // Each stack is spilled at the block's corner position.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), cells.getStackInSlot(i));
            // Clearing the slot fires onContentsChanged, so the network drops the storages and the
            // cells cannot be dropped twice.
            cells.setStackInSlot(i, ItemStack.EMPTY);
        }
    }

    // --- screen + container ------------------------------------------------------
    @Override public Component getDisplayName() {
        // The name is a fixed translation key, whatever block variant holds this entity.
        return Component.translatable("block.nexus_systems.drive");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu is given this drive, so it can work with the cells handler directly.
        return new DriveMenu(id, inv, this);
    }
}
