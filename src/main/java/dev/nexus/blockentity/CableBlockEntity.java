/*
 * Implements a cable block entity that holds at most one part per face, an optional cover block
 * and a bitmask of arms the player has switched off. Each part builds only the logic objects its
 * type needs and leaves the rest null. The entity fans network storage and pattern queries, server
 * ticks, menus and save/load out to whichever of those are present. Every mutation goes through
 * changed(), which saves, alerts storage and pattern listeners, syncs to clients and requests new
 * model data; adding or removing a part also re-derives the block state's arms. On the client, a
 * sync rebuilds model data and forces a re-mesh only when parts or facade really differ.
 */
package dev.nexus.blockentity;

import dev.nexus.config.NexusConfig;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.bus.BusContext;
import dev.nexus.core.bus.ChemicalStorageBusLogic;
import dev.nexus.core.bus.ChemicalTransferLogic;
import dev.nexus.core.bus.FluidStorageBusLogic;
import dev.nexus.core.bus.FluidTransferLogic;
import dev.nexus.core.bus.StorageBusLogic;
import dev.nexus.core.bus.TransferLogic;
import dev.nexus.core.bus.WorldPartLogic;
import dev.nexus.core.chemical.ChemicalStorageProvider;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.crafting.PatternHost;
import dev.nexus.core.fluid.FluidStorageProvider;
import dev.nexus.core.fluid.IFluidStorage;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.StorageProvider;
import dev.nexus.core.transfer.Caps;
import dev.nexus.menu.InterfaceTerminalMenu;
import dev.nexus.menu.PatternProviderMenu;
import dev.nexus.menu.StorageBusMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.menu.TerminalPartState;
import dev.nexus.menu.TransferBusMenu;
import dev.nexus.part.OrderPanelLogic;
import dev.nexus.part.PartType;
import dev.nexus.part.StockMonitorLogic;
import dev.nexus.registry.NexusBlockEntities;

import java.util.EnumMap;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

public final class CableBlockEntity extends NetworkNodeBlockEntity implements
    StorageProvider, FluidStorageProvider, ChemicalStorageProvider, ServerTicking, PatternHost.Provider {

    /** Energy input: accepts energy, pushing it into the network's energy buffer. */
    public final IEnergyStorage energyInput = new IEnergyStorage() {
        // Passes the amount and simulate flag straight to the network buffer's insert. With no
        // network attached it accepts nothing, so energy offered to a detached cable is refused
        // rather than lost.
        @Override public int receiveEnergy(int max, boolean sim) {
            Network n = getNetwork();
            return n == null ? 0 : (int) n.energy().insert(max, sim);
        }
        // Extraction is refused outright, matching canExtract() returning false, so neighbours can
        // fill the network through this capability but never drain it.
        @Override public int extractEnergy(int max, boolean sim) { return 0; }
        @Override public int getEnergyStored() {
            Network n = getNetwork();
            // The buffer total is clamped to Integer.MAX_VALUE before the narrowing cast, so a
            // large buffer reports the int maximum instead of a wrapped value.
            return n == null ? 0 : (int) Math.min(Integer.MAX_VALUE, n.energy().stored());
        }
        @Override public int getMaxEnergyStored() {
            Network n = getNetwork();
            return n == null ? 0 : (int) Math.min(Integer.MAX_VALUE, n.energy().capacity());
        }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    // Energy exporter/importer parts: push energy from the network's buffer into the
    // neighbouring block's energy capability (export) or pull it out of it (import).
    private void exportEnergy(Part part) {
        // Works in three steps: simulate an extract to learn what the buffer can give up to the
        // configured rate, offer that much to the neighbour for real, then really extract only
        // what was accepted. For example, with a rate of 1000 and 400 stored, the offer is 400; if
        // the target takes 250, the buffer loses exactly 250.
        Network n = getNetwork();
        if (n == null || level == null) return;
        // The neighbour is queried on the side facing back toward this cable, hence the opposite
        // face.
        IEnergyStorage target = Caps.energy(level,
            worldPosition.relative(part.face), part.face.getOpposite());
        if (target == null || !target.canReceive()) return;
        int offer = (int) n.energy().extract(NexusConfig.energyExporterRate(), true);
        if (offer <= 0) return;
        int accepted = target.receiveEnergy(offer, false);
        if (accepted > 0) n.energy().extract(accepted, false);
    }

    /**
     * Mirrors exportEnergy: simulate an insert to find free room up to the importer rate, pull
     * that much from the neighbour, then insert only what was actually taken. For example, with a
     * rate of 500 and 200 free, at most 200 is requested; if the source yields 120, exactly 120
     * enters the buffer.
     */
    private void importEnergy(Part part) {
        Network n = getNetwork();
        if (n == null || level == null) return;
        BlockPos at = worldPosition.relative(part.face);
        // A neighbour on this node's own network would only loop energy back; skip it.
        if (level.getBlockEntity(at) instanceof NetworkNodeBlockEntity node && node.getNetwork() == n) return;
        IEnergyStorage source = Caps.energy(level, at, part.face.getOpposite());
        if (source == null || !source.canExtract()) return;
        int room = (int) n.energy().insert(NexusConfig.energyImporterRate(), true);
        if (room <= 0) return;
        int taken = source.extractEnergy(room, false);
        if (taken > 0) n.energy().insert(taken, false);
    }

    /**
     * One attached part on one face. Its type decides which logic field is non-null. It serves as
     * the BusContext those logic objects use to reach the level, position, face and network. The
     * alive flag lets logic that still holds a reference notice that the part is gone.
     */
    public final class Part implements BusContext {
        public final PartType type;
        public final Direction face;

        @Nullable public final StorageBusLogic storage;
        @Nullable public final TransferLogic transfer;
        @Nullable public final FluidStorageBusLogic fluidStorage;
        @Nullable public final FluidTransferLogic fluidTransfer;
        @Nullable public final ChemicalStorageBusLogic chemicalStorage;
        @Nullable public final ChemicalTransferLogic chemicalTransfer;
        @Nullable public final MachineFeederLogic feeder;
        @Nullable public final WorldPartLogic world;
        @Nullable public final TerminalPartState terminal;
        @Nullable public final StockMonitorLogic monitor;
        /** Order Panel: scheduled autocrafting orders; null for other parts. */
        @Nullable public final OrderPanelLogic orders;
        /** Flipped false when the part is removed or replaced. */
        private boolean alive = true;

        Part(PartType type, Direction face) {
            this.type = type;
            this.face = face;
            // Each field is set only for its matching type(s) and null otherwise. Types not named
            // here, such as the energy importer and exporter, end up with every logic field null
            // and are handled directly by the entity.
            this.storage = type == PartType.INVENTORY_CONNECTOR ? new StorageBusLogic(this) : null;
            this.transfer = (type == PartType.IMPORTER || type == PartType.EXPORTER)
                ? new TransferLogic(this, type == PartType.EXPORTER) : null;
            this.fluidStorage = type == PartType.FLUID_CONNECTOR ? new FluidStorageBusLogic(this) : null;
            this.chemicalStorage = type == PartType.CHEMICAL_CONNECTOR
                ? new ChemicalStorageBusLogic(this) : null;
            this.chemicalTransfer = (type == PartType.CHEMICAL_IMPORTER
                    || type == PartType.CHEMICAL_EXPORTER)
                ? new ChemicalTransferLogic(this, type == PartType.CHEMICAL_EXPORTER) : null;
            this.fluidTransfer = (type == PartType.FLUID_IMPORTER || type == PartType.FLUID_EXPORTER)
                ? new FluidTransferLogic(this, type == PartType.FLUID_EXPORTER) : null;
            this.world = (type == PartType.BLOCK_BREAKER || type == PartType.BLOCK_PLACER)
                ? new WorldPartLogic(this, type == PartType.BLOCK_PLACER) : null;
            this.terminal = type == PartType.TERMINAL_PANEL
                ? new TerminalPartState(CableBlockEntity.this::setChanged) : null;
            this.monitor = type == PartType.STOCK_MONITOR
                ? new StockMonitorLogic(this, CableBlockEntity.this::syncToClient) : null;
            this.orders = type == PartType.ORDER_PANEL
                ? new OrderPanelLogic(this, CableBlockEntity.this::syncToClient) : null;
            // The machine feeder uses its own Host adapter instead of this BusContext. It answers
            // from the same entity and face, and routes pattern changes to notifyPatternsChanged.
            this.feeder = type == PartType.MACHINE_FEEDER ? new MachineFeederLogic(new MachineFeederLogic.Host() {
                @Override public @Nullable Level level() { return CableBlockEntity.this.level; }
                @Override public BlockPos pos() { return CableBlockEntity.this.worldPosition; }
                @Override public Direction facing() { return face; }
                @Override public @Nullable dev.nexus.core.grid.Network network() { return getNetwork(); }
                @Override public void markDirty() { setChanged(); }
                @Override public void patternsChanged() { notifyPatternsChanged(); }
                @Override public boolean isRemoved() {
                    // Reports removed once this part has been detached or replaced, or once the
                    // whole cable entity is removed.
                    return !alive || CableBlockEntity.this.isRemoved();
                }
                @Override public net.minecraft.world.item.ItemStack icon() {
                    // Builds a fresh single item of the part's type on each call.
                    return new net.minecraft.world.item.ItemStack(type.item());
                }
            }) : null;
        }

        // BusContext (parts mutate state inside one of our BEs).
        @Override public @Nullable Level level() { return CableBlockEntity.this.level; }
        @Override public BlockPos pos() { return CableBlockEntity.this.worldPosition; }
        @Override public Direction face() { return face; }
        @Override public @Nullable Network network() { return getNetwork(); }
        @Override public void markDirty() { CableBlockEntity.this.setChanged(); }
        @Override public void storageLayoutChanged() { CableBlockEntity.this.notifyStorageLayoutChanged(); }
        /**
         * False as soon as either the part is marked dead or the owning entity is removed.
         */
        @Override public boolean isAlive() { return alive && !CableBlockEntity.this.isRemoved(); }

        @Nullable
        public MenuProvider menu() {
            if (type == PartType.ENERGY_EXPORTER || type == PartType.ENERGY_IMPORTER
                    || monitor != null || orders != null) return null; // these parts have no menu
            return new MenuProvider() {
                @Override public Component getDisplayName() {
                    // The title is the translation of the part item's description id.
                    return Component.translatable(type.item().getDescriptionId());
                }
                @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                    if (terminal != null)
                        return TerminalMenu.panel(id, inv, CableBlockEntity.this, face, terminal);
                    if (type == PartType.MACHINE_TERMINAL)
                        return new InterfaceTerminalMenu(id, inv, CableBlockEntity.this, face);
                    if (storage != null)
                        return new StorageBusMenu(id, inv, storage, CableBlockEntity.this);
                    if (fluidStorage != null)
                        return new StorageBusMenu(id, inv, fluidStorage, CableBlockEntity.this);
                    if (chemicalStorage != null)
                        return new StorageBusMenu(id, inv, chemicalStorage, CableBlockEntity.this);
                    if (chemicalTransfer != null)
                        return new TransferBusMenu(id, inv, chemicalTransfer, CableBlockEntity.this);
                    if (feeder != null)
                        return new PatternProviderMenu(id, inv, feeder, CableBlockEntity.this);
                    if (world != null)
                        return new TransferBusMenu(id, inv, world, CableBlockEntity.this);
                    // The remaining case serves the item and fluid importers/exporters, passing
                    // whichever of the two transfer logics this part holds.
                    return new TransferBusMenu(id, inv,
                        transfer != null ? transfer : fluidTransfer, CableBlockEntity.this);
                }
            };
        }

        /**
         * Writes the type id and the face's 3D data value, then lets each present logic object add
         * its own keys into the same compound. loadPart reads them back from that single compound
         * after rebuilding the part from its type.
         */
        CompoundTag save(HolderLookup.Provider r) {
            CompoundTag t = new CompoundTag();
            t.putString("type", type.id());
            t.putInt("face", face.get3DDataValue());
            if (storage != null) storage.save(t, r);
            if (transfer != null) transfer.save(t, r);
            if (fluidStorage != null) fluidStorage.save(t, r);
            if (fluidTransfer != null) fluidTransfer.save(t, r);
            if (chemicalStorage != null) chemicalStorage.save(t, r);
            if (chemicalTransfer != null) chemicalTransfer.save(t, r);
            if (feeder != null) feeder.save(t, r);
            if (world != null) world.save(t, r);
            if (terminal != null) terminal.save(t, r);
            if (monitor != null) monitor.save(t, r);
            if (orders != null) orders.save(t, r);
            return t;
        }
    }

    /**
     * Keyed by face, so each direction holds at most one part, and iteration (ticks, saving,
     * storage queries) follows Direction's declaration order.
     */
    private final EnumMap<Direction, Part> parts = new EnumMap<>(Direction.class);

    /** Cover block (null = none). */
    @Nullable private net.minecraft.world.level.block.Block facade;

    /** The exact cover item the facade was applied with, preserved round-trip. */
    private ItemStack facadeSource = ItemStack.EMPTY;

    /** Bitmask of side arms the player toggled off (bit = Direction ordinal). */
    private int sidesOff;

    /**
     * Binds the entity to the registered cable block entity type.
     */
    public CableBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.CABLE.get(), pos, state);
    }

    @Nullable public Part part(Direction face) { return parts.get(face); }

    public boolean hasParts() { return !parts.isEmpty(); }

    /**
     * A read-only view; callers must use addPart/removePart so that changed() and the arm
     * reconcile run.
     */
    public java.util.Map<Direction, Part> parts() { return java.util.Collections.unmodifiableMap(parts); }

    @Nullable public net.minecraft.world.level.block.Block facade() { return facade; }

    /** Whether the given side's arm was toggled off. */
    public boolean isSideOff(Direction side) {
        // Each direction owns one bit at its ordinal. For example, NORTH has ordinal 2, so it is
        // off when bit value 4 is set; sidesOff = 4 means only the north arm is disabled.
        return (sidesOff & (1 << side.ordinal())) != 0;
    }

    /** Toggles a side arm; returns whether it is now off. */
    public boolean toggleSide(Direction side) {
        // XOR flips just that side's bit, so two toggles restore the original state. changed()
        // then persists and syncs the new mask.
        sidesOff ^= 1 << side.ordinal();
        changed();
        return isSideOff(side);
    }

    /** Applies a cover (unknown origin): dropping it reconstructs the default facade item. */
    public boolean setFacade(net.minecraft.world.level.block.Block block) {
        // With an empty source, removeFacade later builds a fresh facade item from the block
        // instead.
        return setFacade(block, ItemStack.EMPTY);
    }

    /**
     * Applies a cover, remembering the exact item it came from ({@code source}) so
     * breaking the cable returns that same item rather than a reconstruction. The
     * stack is stored with count 1. Returns false if a cover is already applied.
     */
    public boolean setFacade(net.minecraft.world.level.block.Block block, ItemStack source) {
        // An existing cover is left untouched, and the call reports failure.
        if (facade != null) return false;
        facade = block;
        // Keeps a one-item copy of a non-empty source, so a stack of 16 is remembered as 1. An
        // empty source stays empty, which marks "no exact item saved".
        this.facadeSource = source.copyWithCount(source.isEmpty() ? 0 : 1);
        changed();
        return true;
    }

    /**
     * Removes the cover; returns the exact original item (or a reconstructed facade
     * item when no source was saved), or empty when there was none.
     */
    public ItemStack removeFacade() {
        if (facade == null) return ItemStack.EMPTY;
        // Prefers the saved exact item and falls back to a newly built facade item for the cover
        // block.
        ItemStack item = facadeSource.isEmpty()
            ? dev.nexus.part.FacadeItem.of(facade, 1) : facadeSource;
        // Both fields are cleared, so a second call finds no facade and returns empty.
        facade = null;
        facadeSource = ItemStack.EMPTY;
        changed();
        return item;
    }

    /** Adds a part on a free face; false if occupied. */
    public boolean addPart(Direction face, PartType type) {
        // An occupied face is rejected without any change; otherwise the new part is stored, the
        // change is broadcast, and the block state's arms are recomputed.
        if (parts.containsKey(face)) return false;
        parts.put(face, new Part(type, face));
        changed();
        refreshArms();
        return true;
    }

    /** Re-derives the block state's arms for this cable (server side only). */
    public void refreshArms() {
        // Bails out without a level, on the client, after removal, or when the chunk at this
        // position is not loaded.
        if (level == null || level.isClientSide() || isRemoved()
                || !level.isLoaded(worldPosition)) return;
        BlockState state = level.getBlockState(worldPosition);
        // Does nothing unless the block here is still a cable block.
        if (!(state.getBlock() instanceof dev.nexus.block.CableBlock cable)) return;
        if (level.getBlockEntity(worldPosition) != this) return; // stale detached BE
        BlockState fixed = cable.withArms(state, level, worldPosition);
        // Block states are shared canonical instances, so the reference comparison detects "no
        // change" and avoids a needless setBlock and neighbour update.
        if (fixed != state) level.setBlock(worldPosition, fixed, Block.UPDATE_ALL);
    }

    @Override
    public void onLoad() {
        // Runs refreshArms as a later server task rather than during load. refreshArms repeats its
        // own guards at that point, so a cable that was unloaded or replaced meanwhile is skipped.
        super.onLoad();
        // Defer the arm reconcile to the server's next main-thread task; cables
        // without parts skip it.
        if (level instanceof net.minecraft.server.level.ServerLevel server
                && !parts.isEmpty())
            server.getServer().execute(this::refreshArms);
    }

    /** Removes a part and returns the item to drop (empty if none). */
    public ItemStack removePart(Direction face, Level level) {
        // The public form always re-derives the arms after removal.
        return removePart(face, level, true);
    }

    /** {@code refresh} false skips the arm reconcile. */
    private ItemStack removePart(Direction face, Level level, boolean refresh) {
        // The part leaves the map before any cleanup, so a face with no part just yields an empty
        // stack.
        Part part = parts.remove(face);
        if (part == null) return ItemStack.EMPTY;
        // Flagging it dead makes isAlive() and the feeder host's isRemoved() report the detachment
        // to any logic still holding this part.
        part.alive = false;
        // Installed upgrades and, for the feeder, held contents are dropped at the cable's
        // position instead of vanishing with the part.
        if (part.transfer != null) part.transfer.dropUpgrades(level, worldPosition);
        if (part.fluidTransfer != null) part.fluidTransfer.dropUpgrades(level, worldPosition);
        if (part.chemicalTransfer != null) part.chemicalTransfer.dropUpgrades(level, worldPosition);
        if (part.world != null) part.world.dropUpgrades(level, worldPosition);
        if (part.feeder != null) {
            part.feeder.dropContents(level, worldPosition); // don't silently destroy inventory
            // Removing a feeder removes a pattern host, so pattern listeners are told to refresh.
            notifyPatternsChanged();
        }
        changed();
        if (refresh) refreshArms();
        // The returned drop is one item of the removed part's type.
        return new ItemStack(part.type.item());
    }

    /** Drops the cover and every part in the world. */
    public void dropParts(Level level) {
        // The cover drops first, then each occupied face in Direction order, all at the cable's
        // block coordinates.
        ItemStack cover = removeFacade();
        if (!cover.isEmpty()) Containers.dropItemStack(level,
            worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), cover);
        for (Direction face : Direction.values()) {
            if (!parts.containsKey(face)) continue;
            // The arm reconcile is skipped for each part; when reached from preRemoveSideEffects
            // the cable block is being removed anyway.
            ItemStack drop = removePart(face, level, false); // no arm refresh
            Containers.dropItemStack(level,
                worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), drop);
        }
    }

    /**
     * Shared change path: persist, tell the network its storage and pattern sources may differ,
     * push data to clients, then ask for new model data.
     */
    private void changed() {
        setChanged();
        notifyStorageLayoutChanged();
        notifyPatternsChanged();
        syncToClient();
        requestModelDataUpdate();
    }

    // StorageProvider.

    @Override
    public void provideStorages(Consumer<IStorage> sink) {
        // Only inventory connector parts contribute, each delegating to its storage logic. The
        // fluid and chemical versions below follow the same scheme.
        for (Part p : parts.values()) {
            if (p.storage != null) p.storage.provideStorages(sink);
        }
    }

    @Override
    public void provideFluidStorages(Consumer<IFluidStorage> sink) {
        for (Part p : parts.values()) {
            if (p.fluidStorage != null) p.fluidStorage.provideFluidStorages(sink);
        }
    }

    @Override
    public void provideChemicalStorages(Consumer<dev.nexus.core.chemical.IChemicalStorage> sink) {
        for (Part p : parts.values()) {
            if (p.chemicalStorage != null) p.chemicalStorage.provideChemicalStorages(sink);
        }
    }

    @Override
    public void providePatternHosts(Consumer<PatternHost> sink) {
        for (Part p : parts.values()) {
            // The feeder logic object is itself the pattern host handed to the network.
            if (p.feeder != null) sink.accept(p.feeder);
        }
    }

    // ServerTicking.

    @Override
    public void serverTick() {
        // Cables without parts return here and do no per-tick work.
        if (parts.isEmpty()) return; // skip the iterator for part-less cable spans
        // Each part ticks whichever logic it owns. Energy parts have no logic object and are
        // served by the entity's own export/import methods.
        for (Part p : parts.values()) {
            if (p.transfer != null) p.transfer.tick();
            if (p.fluidTransfer != null) p.fluidTransfer.tick();
            if (p.chemicalTransfer != null) p.chemicalTransfer.tick();
            if (p.feeder != null) p.feeder.tick();
            if (p.world != null) p.world.tick();
            if (p.monitor != null) p.monitor.tick();
            if (p.orders != null) p.orders.tick();
            if (p.type == PartType.ENERGY_EXPORTER) exportEnergy(p);
            else if (p.type == PartType.ENERGY_IMPORTER) importEnergy(p);
        }
    }

    // Save / load.

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Everything is gathered into one compound tag and handed to the output in a single store
        // call, using the registry lookup for item serialization.
        HolderLookup.Provider r = NbtBridge.registries(this);
        CompoundTag t = new CompoundTag();
        super.saveAdditional(output);
        ListTag list = new ListTag();
        for (Part p : parts.values()) list.add(p.save(r));
        t.put("parts", list);
        // The cover is stored as its block registry id string, which loadAdditional parses back.
        if (facade != null)
            t.putString("facade", BuiltInRegistries.BLOCK.getKey(facade).toString());
        // A zero mask is omitted; loading defaults a missing key to 0, so the round trip is
        // unchanged.
        if (sidesOff != 0) t.putInt("sidesOff", sidesOff);
        if (!facadeSource.isEmpty()) t.put("facadeSource", NbtBridge.saveStack(facadeSource, r));
        output.store(t);
    }

    /** Instantiates and loads one part from its NBT. */
    private Part loadPart(PartType type, Direction face, CompoundTag c,
                          HolderLookup.Provider r) {
        // A fresh Part is built from the type so exactly the right logic objects exist, then each
        // present one reads its keys from the shared compound.
        Part part = new Part(type, face);
        if (part.storage != null) part.storage.load(c, r);
        if (part.transfer != null) part.transfer.load(c, r);
        if (part.fluidStorage != null) part.fluidStorage.load(c, r);
        if (part.fluidTransfer != null) part.fluidTransfer.load(c, r);
        if (part.chemicalStorage != null) part.chemicalStorage.load(c, r);
        if (part.chemicalTransfer != null) part.chemicalTransfer.load(c, r);
        if (part.world != null) part.world.load(c, r);
        if (part.feeder != null) part.feeder.load(c, r);
        if (part.terminal != null) part.terminal.load(c, r);
        if (part.monitor != null) part.monitor.load(c, r);
        if (part.orders != null) part.orders.load(c, r);
        return part;
    }

    /** Adopts one legacy part on a face, replacing any part already there. */
    public void adoptLegacy(Direction face, PartType type, CompoundTag data,
                            HolderLookup.Provider registries) {
        // The map returns any part previously on that face, which is then flagged dead.
        Part old = parts.put(face, loadPart(type, face, data, registries));
        if (old != null) old.alive = false; // mark the replaced part dead
        changed(); // same save/sync/modeldata contract as addPart
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        HolderLookup.Provider r = input.lookup();
        // The whole tag is read up front, and every field below is rebuilt from it, replacing the
        // current state.
        CompoundTag t = NbtBridge.readAll(input);
        super.loadAdditional(input);
        // Mark the previous parts dead before replacing them.
        for (Part old : parts.values()) old.alive = false;
        parts.clear();
        for (Tag e : t.getListOrEmpty("parts")) {
            CompoundTag c = (CompoundTag) e;
            PartType type = PartType.byId(c.getStringOr("type", ""));
            // An entry whose type id is not recognised is dropped without error.
            if (type == null) continue;
            // A missing face key defaults to data value 0. Two entries for the same face leave
            // only the later one in the map.
            Direction face = Direction.from3DDataValue(c.getIntOr("face", 0));
            parts.put(face, loadPart(type, face, c, r));
        }
        sidesOff = t.getIntOr("sidesOff", 0);
        facadeSource = t.contains("facadeSource")
            ? NbtBridge.parseStack(r, t.getCompoundOrEmpty("facadeSource")) : ItemStack.EMPTY;
        // The facade is reset first, so a missing or unreadable id leaves the cable uncovered.
        facade = null;
        String id = t.getStringOr("facade", "");
        // Older data kept covers in a "facades" list; only the first entry's "block" id is used.
        if (id.isEmpty() && !t.getListOrEmpty("facades").isEmpty()) // legacy list format
            id = t.getListOrEmpty("facades").getCompoundOrEmpty(0).getStringOr("block", "");
        // An id that fails to parse, or that names no registered block, results in no facade.
        Identifier rl = Identifier.tryParse(id);
        if (rl != null) facade = BuiltInRegistries.BLOCK.getOptional(rl).orElse(null);
    }

    /** Client: refreshes the model when a sync packet changes parts or facade. */
    @Override
    public void onDataPacket(Connection net, ValueInput input) {
        // Model data is rebuilt from the current parts on each call, so this snapshot keeps the
        // pre-update values for comparison.
        ModelData before = getModelData();
        super.onDataPacket(net, input); // loadAdditional clears this.parts before refilling it
        refreshClientModel(before);
    }

    /** Client: the full update tag can change parts/facade too. */
    @Override
    public void handleUpdateTag(ValueInput input) {
        // Same snapshot-and-compare approach as onDataPacket, for the full update tag.
        ModelData before = getModelData();
        super.handleUpdateTag(input);
        refreshClientModel(before);
    }

    /**
     * When the parts or facade in the model data actually changed, asks for a
     * model-data refresh and nudges the block so its section re-meshes.
     */
    private void refreshClientModel(ModelData before) {
        // The part maps are compared by equality, face by face. The facade is compared by
        // identity, which works because registered blocks are single instances.
        ModelData now = getModelData();
        if (Objects.equals(before.get(PARTS), now.get(PARTS))
                && before.get(FACADE) == now.get(FACADE)) return;
        // The update flags are passed on the client so the section containing this block is
        // re-meshed.
        requestModelDataUpdate();
        if (level != null && level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(),
                Block.UPDATE_IMMEDIATE);
    }

    // Model data (client rendering of parts/facade).

    /** Model property carrying the part type on each face. */
    public static final ModelProperty<java.util.Map<Direction, PartType>> PARTS =
        new ModelProperty<>();

    /**
     * Carries the cover block to the model, or null when there is none.
     */
    public static final ModelProperty<Block> FACADE = new ModelProperty<>();

    @Override
    public ModelData getModelData() {
        // Builds a fresh, unmodifiable face-to-type map on each call from the live parts, and adds
        // the facade, which may be null.
        EnumMap<Direction, PartType> types = new EnumMap<>(Direction.class);
        for (Part p : parts.values()) types.put(p.face, p.type);
        return ModelData.builder()
            .with(PARTS, java.util.Collections.unmodifiableMap(types))
            .with(FACADE, facade)
            .build();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops the cover and all parts into the world when the block goes away, so their items
        // and contents are not lost.
        super.preRemoveSideEffects(pos, state);
        if (level != null) dropParts(level);
    }
}
