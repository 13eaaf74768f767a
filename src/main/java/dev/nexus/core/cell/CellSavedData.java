/*
 * Keeps the stored contents of every item, fluid and chemical cell in three maps keyed by the
 * cell's UUID, held as one saved-data object in the overworld's data storage. Storage wrappers
 * fetch a record with a getOrCreate method and change it only through that record's change method.
 * change moves the per-key counter and the running total together and marks this object dirty.
 * load rebuilds the maps from three NBT lists and then clears the dirty flag. save writes the maps
 * back, skips drained cells and re-emits item entries whose key could not be decoded.
 */
package dev.nexus.core.cell;

import dev.nexus.NexusMod;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.chemical.ChemicalCounter;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Overworld world data for cell contents — one shared bucket, partitioned by a
 * per-cell UUID.
 */
public final class CellSavedData extends SavedData {

    /**
     * Name of the saved-data entry under the default namespace; data saved under a different name
     * would not be found by get.
     */
    private static final String NAME = "nexus_systems_cells";

    /**
     * A world without this data gets an empty instance from the no-argument constructor; existing
     * data goes through load, and each save writes into a fresh CompoundTag.
     */
    private static final SavedDataType<CellSavedData> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace(NAME),
            CellSavedData::new,
            NbtBridge.savedData(CellSavedData::load, (d, r) -> d.save(new CompoundTag(), r)));

    /**
     * This is an inner (non-static) class so that change can mark the enclosing saved data dirty;
     * items and total are only ever moved together, by change or by load.
     */
    public final class CellData {

        private final KeyCounter items = new KeyCounter();
        /**
         * Entries whose key this build can't decode. Kept as raw tags and
         * rewritten untouched on save, and counted into {@link #total} so the
         * fill neither looks empty nor overcommits.
         */
        private final List<CompoundTag> unknown = new ArrayList<>();
        /** Total fill, kept in lockstep with {@link #items}. */
        private long total;

        /** Known-item fill. */
        public KeyCounter items() {
            return items;
        }

        /** Total fill including unknown entries. */
        public long total() {
            return total;
        }

        /**
         * Unknown entries count as types, so they use up slots against CellTier.MAX_TYPES in
         * CellStorage.insert, even though extract cannot reach them because they are not in items.
         */
        public int types() {
            return items.size() + unknown.size();
        }

        /**
         * A positive delta stores and a negative delta removes. CellStorage clamps delta against
         * capacity or the stored amount beforehand, so total stays equal to the known sum plus the
         * unknown amounts.
         */
        void change(ItemKey key, long delta) {
            items.add(key, delta);
            total += delta;
            setDirty();
        }
    }

    /**
     * There is one map per cell kind, so the fluid and chemical records are independent of the
     * item record even under the same UUID.
     */
    private final Map<UUID, CellData> cells = new HashMap<>();
    private final Map<UUID, FluidCellData> fluidCells = new HashMap<>();

    /** A fluid cell's stored amount per fluid — the parallel counter to {@link CellData}. */
    public final class FluidCellData {
        private final FluidCounter fluids = new FluidCounter();
        /** Total amount, kept in lockstep with {@link #fluids}. */
        private long total;

        public FluidCounter fluids() { return fluids; }
        public long total() { return total; }

        /**
         * Same contract as CellData.change: the counter and total move together and the saved data
         * is marked dirty.
         */
        void change(FluidKey key, long delta) {
            fluids.add(key, delta);
            total += delta;
            setDirty();
        }
    }

    /**
     * Creates an empty record on first use without marking the data dirty; an empty record is
     * dropped on the next save.
     */
    public FluidCellData getOrCreateFluid(UUID id) {
        return fluidCells.computeIfAbsent(id, ignored -> new FluidCellData());
    }

    private final Map<UUID, ChemicalCellData> chemicalCells = new HashMap<>();

    /** A chemical cell's stored amount per chemical — the parallel counter to {@link CellData}. */
    public final class ChemicalCellData {
        private final ChemicalCounter chemicals = new ChemicalCounter();
        /**
         * Running sum of all chemical amounts, kept in step with chemicals by change.
         */
        private long total;

        public ChemicalCounter chemicals() { return chemicals; }
        public long total() { return total; }

        void change(ChemicalKey key, long delta) {
            chemicals.add(key, delta);
            total += delta;
            setDirty();
        }
    }

    public ChemicalCellData getOrCreateChemical(UUID id) {
        return chemicalCells.computeIfAbsent(id, ignored -> new ChemicalCellData());
    }

    /**
     * The data is always resolved from the overworld, so cells used in any dimension share one
     * bucket keyed by UUID.
     */
    public static CellSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public CellData getOrCreate(UUID id) {
        return cells.computeIfAbsent(id, ignored -> new CellData());
    }

    private static CellSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        CellSavedData data = new CellSavedData();
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        for (Tag t : tag.getListOrEmpty("cells")) {
            CompoundTag cellTag = (CompoundTag) t;
            // getOrCreate merges list entries that repeat an id into one record; an id that fails
            // to read becomes a null map key.
            CellData cell = data.getOrCreate(cellTag.read("id", UUIDUtil.CODEC).orElse(null));
            for (Tag e : cellTag.getListOrEmpty("items")) {
                CompoundTag entry = (CompoundTag) e;
                // A missing amount reads as 0, and entries with zero or negative amounts are
                // dropped whether or not their key decodes.
                long amount = entry.getLongOr("amount", 0L);
                Optional<ItemKey> key = ItemKey.CODEC.parse(ops, entry.get("key")).result();
                // The fields are written directly instead of through change, so loading item
                // entries does not mark the data dirty.
                if (key.isPresent() && amount > 0) {
                    cell.items.add(key.get(), amount);
                    cell.total += amount;
                } else if (amount > 0) {
                    // An undecodable entry keeps its raw tag and counts toward
                    // the fill, so saving writes it back unchanged.
                    cell.unknown.add(entry.copy());
                    cell.total += amount;
                    NexusMod.LOG.warn("Cell {} contains an unknown item; preserved untouched: {}",
                            cellTag.read("id", UUIDUtil.CODEC).orElse(null), entry);
                }
            }
        }
        // Fluid and chemical cells store their whole counter under one key; if it fails to decode,
        // the record exists but stays empty and is skipped on the next save.
        for (Tag t : tag.getListOrEmpty("fluid_cells")) {
            CompoundTag cellTag = (CompoundTag) t;
            FluidCellData cell = data.getOrCreateFluid(cellTag.read("id", UUIDUtil.CODEC).orElse(null));
            Optional<FluidCounter> counter =
                    FluidCounter.CODEC.parse(ops, cellTag.get("fluids")).result();
            if (counter.isEmpty()) continue;
            for (Object2LongMap.Entry<FluidKey> e : counter.get().entries()) {
                // change marks the data dirty for every entry here, which is why the flag has to
                // be cleared before returning.
                cell.change(e.getKey(), e.getLongValue());
            }
        }
        for (Tag t : tag.getListOrEmpty("chemical_cells")) {
            CompoundTag cellTag = (CompoundTag) t;
            ChemicalCellData cell = data.getOrCreateChemical(cellTag.read("id", UUIDUtil.CODEC).orElse(null));
            Optional<ChemicalCounter> counter =
                    ChemicalCounter.CODEC.parse(ops, cellTag.get("chemicals")).result();
            if (counter.isEmpty()) continue;
            for (Object2LongMap.Entry<ChemicalKey> e : counter.get().entries()) {
                cell.change(e.getKey(), e.getLongValue());
            }
        }
        // Clears the dirty flag raised by the change calls in the fluid and chemical loops.
        data.setDirty(false); // freshly loaded, not dirty
        return data;
    }

    /**
     * Rebuilds all three lists from the current maps on every call, in HashMap iteration order.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        ListTag list = new ListTag();
        for (Map.Entry<UUID, CellData> cell : cells.entrySet()) {
            // Never persist a drained cell: `total` counts unknown amounts too, so this
            // keeps them while still pruning a genuinely empty cell.
            if (cell.getValue().total <= 0 && cell.getValue().unknown.isEmpty()) continue;
            CompoundTag cellTag = new CompoundTag();
            cellTag.store("id", UUIDUtil.CODEC, cell.getKey());
            ListTag items = new ListTag();
            for (Object2LongMap.Entry<ItemKey> e : cell.getValue().items.entries()) {
                // A key that fails to encode is left out of the list, so its amount is not
                // written.
                Optional<Tag> encoded = ItemKey.CODEC.encodeStart(ops, e.getKey()).result();
                if (encoded.isEmpty()) continue;
                CompoundTag entry = new CompoundTag();
                entry.put("key", encoded.get());
                entry.putLong("amount", e.getLongValue());
                items.add(entry);
            }
            // Re-emit unknown entries exactly as they were loaded.
            items.addAll(cell.getValue().unknown);
            cellTag.put("items", items);
            list.add(cellTag);
        }
        tag.put("cells", list);
        ListTag fluidList = new ListTag();
        for (Map.Entry<UUID, FluidCellData> cell : fluidCells.entrySet()) {
            if (cell.getValue().total <= 0) continue; // drained cells don't earn a record
            CompoundTag cellTag = new CompoundTag();
            cellTag.store("id", UUIDUtil.CODEC, cell.getKey());
            // If the counter fails to encode, the record is written with its id only.
            FluidCounter.CODEC.encodeStart(ops, cell.getValue().fluids).result()
                    .ifPresent(f -> cellTag.put("fluids", f));
            fluidList.add(cellTag);
        }
        tag.put("fluid_cells", fluidList);
        ListTag chemicalList = new ListTag();
        for (Map.Entry<UUID, ChemicalCellData> cell : chemicalCells.entrySet()) {
            if (cell.getValue().total <= 0) continue; // drained cells don't earn a record
            CompoundTag cellTag = new CompoundTag();
            cellTag.store("id", UUIDUtil.CODEC, cell.getKey());
            ChemicalCounter.CODEC.encodeStart(ops, cell.getValue().chemicals).result()
                    .ifPresent(f -> cellTag.put("chemicals", f));
            chemicalList.add(cellTag);
        }
        tag.put("chemical_cells", chemicalList);
        return tag;
    }
}
