package dev.nexus.blockentity;

import dev.nexus.NexusMod;
import dev.nexus.core.chemical.ChemicalStorageProvider;
import dev.nexus.core.crafting.ExternalCrafter;
import dev.nexus.core.fluid.FluidStorageProvider;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.grid.WirelessLinks;
import dev.nexus.core.storage.StorageProvider;
import dev.nexus.core.wireless.QuantumLink;
import dev.nexus.menu.AntennaMenu;
import dev.nexus.registry.NexusBlockEntities;
import dev.nexus.registry.NexusItems;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The Antenna: a network node that links wirelessly to other antennas sharing its link key
 * (owner or public, plus frequency). With a Quantum Module it has unlimited range, links across
 * dimensions and keeps its own chunk and its network's member chunks force-loaded.
 */
public final class AntennaBlockEntity extends NetworkNodeBlockEntity implements ServerTicking, MenuProvider,
        DropsContents, StorageProvider, FluidStorageProvider, ChemicalStorageProvider, ExternalCrafter.Provider {
    public static final int SLOTS = 4;

    /**
     * The loading callback does nothing, so tickets restored with the world are left as they are;
     * each antenna reconciles its own tickets on its next chunk pass.
     */
    public static final TicketController TICKETS = new TicketController(NexusMod.id("antenna"), (level, helper) -> {});

    /**
     * Ticks between chunk-ticket passes: 100 ticks is 5 seconds at 20 ticks per second.
     */
    private static final int CHUNK_INTERVAL = 100;

    /** 4 slots of one item each: Range Amplifiers, and at most one Quantum Module. */
    private final ItemStackHandler upgrades = new ItemStackHandler(SLOTS) {
        @Override
        public boolean isItemValid(int slot, net.minecraft.world.item.ItemStack stack) {
            // Range Amplifiers may fill any number of slots.
            if (stack.is(NexusItems.RANGE_AMPLIFIER.get())) return true;
            if (!stack.is(NexusItems.QUANTUM_MODULE.get())) return false;
            // A Quantum Module is refused if another slot already holds one; its own slot is
            // skipped so a module can be re-inserted where it sits.
            for (int i = 0; i < SLOTS; i++) {
                if (i != slot && getStackInSlot(i).is(NexusItems.QUANTUM_MODULE.get())) return false;
            }
            return true;
        }

        @Override
        public int getSlotLimit(int slot) {
            // One item per slot, so the amplifier count equals the number of slots holding one, at
            // most 4.
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
            chunkCooldown = 0; // re-reconcile chunks now (quantum on/off, member set maybe changed)
            // Range and quantum decide which peers link: drop the networks of this antenna and its peers.
            if (level instanceof ServerLevel server && linkActive()) {
                for (BlockPos peer : WirelessLinks.peers(server, linkKey())) NetworkManager.get(server).invalidate(peer);
            }
        }
    };

    /**
     * Packed chunk positions this antenna currently holds force tickets for. It is saved so a
     * removal after a reload still releases them.
     */
    private final LongSet forced = new LongOpenHashSet();
    private int chunkCooldown;
    private int energyCooldown;
    /** The link's shared storages, built on demand for the current link key. */
    @Nullable private QuantumLink quantumLink;
    /** Set when the chunk unloads, so the following removal keeps the chunk tickets. */
    private boolean unloading;

    // --- Link (set via menu / item, persisted) ---
    public static final int MAX_FREQUENCY = 9999;
    public static final int MAX_NAME = 24;
    private boolean linkEnabled;
    private int frequency = 1;
    private String linkName = "";
    private boolean publicLink;
    /** Who placed it — null = unowned: anyone may edit. */
    @Nullable private UUID owner;
    private String ownerName = "";

    // Set once the block has been oriented after placement.
    private boolean oriented;

    public AntennaBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.ANTENNA.get(), pos, state);
    }

    public ItemStackHandler upgrades() {
        return upgrades;
    }

    public boolean isQuantum() {
        for (int i = 0; i < SLOTS; i++) {
            if (upgrades.getStackInSlot(i).is(NexusItems.QUANTUM_MODULE.get())) return true;
        }
        return false;
    }

    /** Range radius in blocks; a Quantum Module removes the limit. */
    public int range() {
        // Callers that square the range must test for quantum first, as reaches() does.
        if (isQuantum()) return Integer.MAX_VALUE;
        int amplifiers = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (upgrades.getStackInSlot(i).is(NexusItems.RANGE_AMPLIFIER.get())) amplifiers++;
        }
        // Example: with a base range of 64 and 32 per amplifier, two amplifiers give 64 + 2 × 32 =
        // 128 blocks.
        return dev.nexus.config.NexusConfig.antennaRange() + amplifiers * dev.nexus.config.NexusConfig.rangePerAmplifier();
    }

    public boolean linkEnabled() {
        return linkEnabled;
    }

    /** The link is live: enabled AND placed. */
    public boolean linkActive() {
        return linkEnabled && !isRemoved() && level != null;
    }

    public int frequency() {
        return frequency;
    }

    public String linkName() {
        return linkName;
    }

    public boolean isPublic() {
        return publicLink;
    }

    public String ownerName() {
        return ownerName;
    }

    public String linkKey() {
        // Example: a public link on frequency 7 gives "public#7". A private link uses the owner
        // UUID, and an unowned private antenna gives "null#7".
        return (publicLink ? "public" : String.valueOf(owner)) + "#" + frequency;
    }

    /** One-way reach: true when EITHER antenna's radius covers the other. Quantum wins outright. */
    public boolean reaches(AntennaBlockEntity other) {
        // Quantum on either side skips the distance test, so Integer.MAX_VALUE is never squared.
        if (isQuantum() || other.isQuantum()) return true;
        double radius = Math.max(range(), other.range());
        // Squared distance is compared to avoid a square root. Example: ranges 16 and 32 give
        // radius 32, so a peer 30 blocks away is reached from both ends.
        return worldPosition.distSqr(other.worldPosition) <= radius * radius;
    }

    public boolean hasOwner() {
        return owner != null;
    }

    /** May this player configure the link? Unowned = anyone; owned = owner or operators. */
    public boolean canEdit(net.minecraft.world.entity.player.Player player) {
        // Operators are those with the gamemaster command permission.
        return owner == null
                || owner.equals(player.getUUID())
                || player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);
    }

    public void setOwner(net.minecraft.world.entity.player.Player player) {
        this.owner = player.getUUID();
        this.ownerName = player.getGameProfile().name();
        setChanged();
        // The owner is part of a private link key, so the wireless index must be updated.
        relink();
    }

    public void setLinkEnabled(boolean value) {
        linkEnabled = value;
        setChanged();
        relink();
    }

    public void setPublic(boolean value) {
        publicLink = value;
        setChanged();
        relink();
    }

    public void setFrequency(int value) {
        // Clamped to 0..MAX_FREQUENCY. Example: 12000 becomes 9999 and -5 becomes 0.
        frequency = Math.max(0, Math.min(MAX_FREQUENCY, value));
        setChanged();
        relink();
    }

    public void setLinkName(String value) {
        // Cut to 24 characters. There is no relink, because the name is not part of the link key.
        linkName = value.length() > MAX_NAME ? value.substring(0, MAX_NAME) : value;
        setChanged();
    }

    /**
     * The link's shared storages, rebuilt whenever the link key changes. Null off the server or
     * while the link is inactive.
     */
    @Nullable
    private QuantumLink quantumLink() {
        if (level instanceof ServerLevel server && linkActive()) {
            String key = linkKey();
            // A key change (owner, public flag or frequency) replaces the link object; the old one
            // is dropped.
            if (quantumLink == null || !quantumLink.key().equals(key)) {
                quantumLink = new QuantumLink(server, worldPosition, key);
            }
            return quantumLink;
        }
        return null;
    }

    @Override
    public void provideStorages(java.util.function.Consumer<dev.nexus.core.storage.IStorage> sink) {
        QuantumLink link = quantumLink();
        if (link != null) sink.accept(link.items);
    }

    @Override
    public void provideFluidStorages(java.util.function.Consumer<dev.nexus.core.fluid.IFluidStorage> sink) {
        QuantumLink link = quantumLink();
        if (link != null) sink.accept(link.fluids);
    }

    @Override
    public void provideChemicalStorages(java.util.function.Consumer<dev.nexus.core.chemical.IChemicalStorage> sink) {
        QuantumLink link = quantumLink();
        if (link != null) sink.accept(link.chemicals);
    }

    @Override
    public void provideCrafters(java.util.function.Consumer<ExternalCrafter> sink) {
        QuantumLink link = quantumLink();
        if (link != null && link.offersCrafter()) sink.accept(link.crafter);
    }

    /**
     * Registers this antenna's link key with the wireless index, or removes it while the link is
     * inactive. Call whenever link-relevant state changes.
     */
    private void relink() {
        if (level instanceof ServerLevel server) {
            // A null key removes this position from the index.
            WirelessLinks.update(server, worldPosition, linkActive() ? linkKey() : null);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        relink(); // level is known now — (re)register on the wireless index
    }

    /** Peer count for the menu LINKS panel, taken from the first line of {@link #linkStatus}. */
    public int linkedCount() {
        java.util.List<net.minecraft.network.chat.Component> lines = linkStatus();
        // Builds the full status list and reads the Integer argument of its first line. A disabled
        // link (the "off" line has no arguments) or a client level gives 0.
        return (!lines.isEmpty() && lines.get(0).getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t && t.getArgs().length != 0 && t.getArgs()[0] instanceof Integer n) ? n : 0;
    }

    /** Live per-peer lines for the menu LINKS panel, honouring the one-way range test. */
    public java.util.List<net.minecraft.network.chat.Component> linkStatus() {
        java.util.List<net.minecraft.network.chat.Component> out = new java.util.ArrayList<>();
        if (!(level instanceof ServerLevel server)) return out;
        if (!linkEnabled) {
            out.add(net.minecraft.network.chat.Component.translatable("nexus_systems.gui.link.off"));
            return out;
        }
        int linked = 0;
        for (net.minecraft.core.BlockPos peer : WirelessLinks.peers(server, linkKey())) {
            // Self, unloaded positions and positions no longer holding an antenna are neither
            // listed nor counted.
            if (peer.equals(worldPosition) || !server.isLoaded(peer)
                    || !(server.getBlockEntity(peer) instanceof AntennaBlockEntity other)) continue;
            String name = other.linkName().isEmpty()
                    ? net.minecraft.network.chat.Component.translatable("nexus_systems.gui.link.unnamed").getString()
                    : other.linkName();
            // Whole blocks, truncated.
            int distance = (int) Math.sqrt(worldPosition.distSqr(peer));
            boolean ok = reaches(other);
            if (ok) linked++;
            out.add(net.minecraft.network.chat.Component.translatable(ok
                            ? "nexus_systems.gui.link.peer" : "nexus_systems.gui.link.peer_far",
                    name, peer.getX(), peer.getY(), peer.getZ(), distance));
        }
        // Other dimensions: shown without distance; they only link when both antennas are quantum.
        for (java.util.Map.Entry<ServerLevel, java.util.Set<net.minecraft.core.BlockPos>> e : WirelessLinks.elsewhere(server, linkKey()).entrySet()) {
            for (net.minecraft.core.BlockPos peer : e.getValue()) {
                if (!e.getKey().isLoaded(peer) || !(e.getKey().getBlockEntity(peer) instanceof AntennaBlockEntity other)) continue;
                String name = other.linkName().isEmpty()
                        ? net.minecraft.network.chat.Component.translatable("nexus_systems.gui.link.unnamed").getString()
                        : other.linkName();
                boolean ok = this.isQuantum() && other.isQuantum(); // only quantum pairs cross dimensions
                if (ok) linked++;
                out.add(net.minecraft.network.chat.Component.translatable(ok
                                ? "nexus_systems.gui.link.peer_dim" : "nexus_systems.gui.link.peer_dim_off",
                        name, dimensionName(e.getKey())));
            }
        }
        // Inserted at the front after the loops so it carries the final count; linkedCount()
        // depends on this position.
        out.add(0, net.minecraft.network.chat.Component.translatable("nexus_systems.gui.link.count", linked));
        return out;
    }

    private static net.minecraft.network.chat.Component dimensionName(ServerLevel level) {
        return dev.nexus.core.wireless.WirelessAccess.dimensionName(level.dimension());
    }

    @Override
    public void serverTick() {
        // Once per placement, as soon as the level exists: orient the block.
        if (!oriented && level != null) {
            // Set before orienting so it runs once per load. The flag is not saved, so it runs
            // again after every reload.
            oriented = true;
            dev.nexus.block.MountedDeviceBlock.orientOnce(level, worldPosition);
        }
        if (--energyCooldown <= 0) {
            // 20 ticks, so once a second.
            energyCooldown = 20;
            // Once a second a quantum antenna balances energy across its link.
            QuantumLink link = quantumLink();
            if (link != null && isQuantum()) link.balanceEnergy();
        }
        // A cooldown reset to 0 by an upgrade change triggers a pass on the next server tick.
        if (--chunkCooldown > 0 || !(level instanceof ServerLevel server)) return;
        chunkCooldown = CHUNK_INTERVAL;
        LongSet wanted = new LongOpenHashSet();
        // Only a quantum antenna keeps chunks loaded: its own chunk and its network's member chunks.
        if (isQuantum()) {
            wanted.add(net.minecraft.world.level.ChunkPos.pack(worldPosition));
            Network network = getNetwork();
            if (network != null) {
                // A non-quantum antenna leaves wanted empty, which releases every ticket it holds.
                wanted.addAll(network.memberChunks());
            }
        }
        updateTickets(server, wanted);
    }

    /**
     * Bring OUR forced chunks in line with {@code wanted}: unforce every chunk we hold and no
     * longer want, force every wanted chunk we don't hold yet.
     */
    private void updateTickets(ServerLevel server, LongSet wanted) {
        // Iterates a copy because entries are removed from forced inside the loop.
        for (var it = new LongOpenHashSet(forced).iterator(); it.hasNext(); ) {
            long c = it.next();
            if (!wanted.contains(c)) {
                // Tickets are owned by this antenna's position, so release only affects chunks
                // this antenna forced.
                TICKETS.forceChunk(server, worldPosition, net.minecraft.world.level.ChunkPos.getX(c),
                        net.minecraft.world.level.ChunkPos.getZ(c), false, true);
                forced.remove(c);
                setChanged();
            }
        }
        for (var it = wanted.iterator(); it.hasNext(); ) {
            long c = it.next();
            if (!forced.contains(c)) {
                TICKETS.forceChunk(server, worldPosition, net.minecraft.world.level.ChunkPos.getX(c),
                        net.minecraft.world.level.ChunkPos.getZ(c), true, true);
                forced.add(c);
                setChanged();
            }
        }
    }

    @Override
    public void onChunkUnloaded() {
        // Flagged before super so setRemoved(), which follows an unload, keeps the tickets.
        unloading = true;
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        // Free the chunk tickets on a real removal; an unload keeps them.
        if (!unloading && level instanceof ServerLevel server) {
            // An empty wanted set releases every ticket this antenna holds.
            updateTickets(server, new LongOpenHashSet());
        }
        super.setRemoved();
        // Drop the wireless registration so peers no longer see this position.
        if (level instanceof ServerLevel server) {
            // Runs on unload as well as on real removal.
            dev.nexus.core.grid.WirelessLinks.update(server, worldPosition, null);
        }
    }

    @Override
    public void dropContents(net.minecraft.world.level.Level level, BlockPos pos) {
        for (int i = 0; i < SLOTS; i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), upgrades.getStackInSlot(i));
            // Cleared after dropping so the upgrades cannot be dropped twice.
            upgrades.setStackInSlot(i, net.minecraft.world.item.ItemStack.EMPTY);
        }
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        var registries = dev.nexus.core.NbtBridge.registries(this);
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        super.saveAdditional(output);
        tag.put("upgrades", dev.nexus.core.NbtBridge.save(upgrades, registries));
        // Saves the held tickets so they can be released or reconciled after a reload.
        tag.putLongArray("forced", forced.toLongArray());
        tag.putBoolean("link", linkEnabled);
        tag.putInt("frequency", frequency);
        tag.putString("linkName", linkName);
        tag.putBoolean("public", publicLink);
        // Left out when unowned; loading then reads back null.
        if (owner != null) tag.store("owner", net.minecraft.core.UUIDUtil.CODEC, owner);
        tag.putString("ownerName", ownerName);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        var registries = input.lookup();
        net.minecraft.nbt.CompoundTag tag = dev.nexus.core.NbtBridge.readAll(input);
        super.loadAdditional(input);
        if (tag.contains("upgrades")) {
            dev.nexus.core.NbtBridge.load(upgrades, registries, tag.getCompoundOrEmpty("upgrades"));
        }
        // Cleared first so the loaded set replaces, rather than merges with, the current one.
        forced.clear();
        for (long c : tag.getLongArray("forced").orElse(new long[0])) {
            forced.add(c);
        }
        linkEnabled = tag.getBooleanOr("link", false);
        // A missing tag gives the default frequency 1. A stored value is taken as is, without
        // clamping.
        frequency = tag.contains("frequency") ? tag.getIntOr("frequency", 0) : 1;
        linkName = tag.getStringOr("linkName", "");
        publicLink = tag.getBooleanOr("public", false);
        owner = tag.read("owner", net.minecraft.core.UUIDUtil.CODEC).isPresent() ? tag.read("owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null) : null;
        ownerName = tag.getStringOr("ownerName", "");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.nexus_systems.antenna");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new AntennaMenu(id, inv, this);
    }
}
