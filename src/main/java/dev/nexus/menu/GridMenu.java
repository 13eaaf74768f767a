/*
 * Server-and-client menu for a network terminal. On the server, broadcastChanges runs a throttled
 * sync pass that diffs the network's cached item inventory and craftable set against what was last
 * sent, and pushes only the changes as GridUpdatePayloads. The open tab decides which extra views
 * are also pushed: fluids, chemicals, energy, diagnostics or access. On the client, the apply
 * methods store those payloads in the repo and in plain fields that the getters expose. Player
 * clicks arrive through handleAction, handleFluidAction, handleChemicalAction, editAccess and the
 * crafting calls. Each one changes the network or the carried stack, then calls syncSoon so the
 * next broadcastChanges syncs at once instead of waiting out the interval.
 */
package dev.nexus.menu;

import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.fluid.NetworkFluidHandler;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.security.NetworkAccess;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.net.AccessStatePayload;
import dev.nexus.net.ChemicalGridPayload;
import dev.nexus.net.DiagnosticsPayload;
import dev.nexus.net.EnergyStatusPayload;
import dev.nexus.net.FluidGridPayload;
import dev.nexus.net.GridEntry;
import dev.nexus.net.GridUpdatePayload;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The networked terminal: a virtual, scrollable view of every item in the network.
 * <ul>
 *   <li>Clicks are mapped to custom {@link Action}s.</li>
 *   <li>Contents are synced as <em>incremental</em> {@link GridUpdatePayload}s: each sync we diff
 *   the current view against what we last sent and only send what changed.</li>
 * </ul>
 */
public abstract class GridMenu extends NexusMenu implements JobsMenu {

    /** Base id for tab-switch menu buttons (one per {@link TerminalTab} ordinal). */
    public static final int BUTTON_TAB_BASE = 100;

    /**
     * Click kinds passed to handleAction. The first three pull from storage and pass the access
     * check; the last two only store.
     */
    public enum Action {
        /**
         * Takes up to one full stack of the key onto an empty cursor, or tops up a matching
         * carried stack.
         */
        PICKUP_STACK,
        /**
         * Takes half of what a one-stack probe finds, rounded up, so a single stored item is still
         * picked up.
         */
        PICKUP_HALF,
        /** Shift-click a grid row: pull up to one stack straight into the player's inventory,
         *  limited to the space it has for that item. */
        MOVE_TO_INVENTORY,
        /**
         * Stores the whole carried stack, or the packed amount of a carried capsule.
         */
        INSERT_CARRIED,
        /**
         * Stores a single item from the carried stack; a carried capsule is still handled as a
         * whole.
         */
        INSERT_ONE
    }

    /** Actions over the fluid terminal's carried container item (see {@link FluidGridPayload}). */
    public enum FluidAction {
        /** Fill the carried container from the stored fluid {@code key}. */
        FILL,
        /** Empty the carried container into the network (any fluid). */
        EMPTY,
        /** Build a bucket of fluid {@code key}: the bucket lands on the player's cursor. */
        TAKE_BUCKET,
        /** Build a bucket of fluid {@code key} straight into the player's inventory — shift-click
         *  on a fluid row, mirroring the item grid's move-to-inventory. */
        TAKE_BUCKET_TO_INVENTORY
    }

    /** Non-zero while the network has item storage to draw from. */
    private final DataSlot online = DataSlot.standalone();

    /** Mirrors {@link #online}: whether the network has a fluid tank to draw from. */
    private final DataSlot fluidOnline = DataSlot.standalone();
    /**
     * Counts sync passes down to the next energy payload. It is only decremented while the ENERGY
     * tab is open, and it starts at zero, so the first pass on that tab sends at once.
     */
    private int energyCountdown;
    /**
     * Same kind of cadence counter for diagnostics, reset to four passes after each send.
     */
    private int diagnosticsCountdown;
    @Nullable
    private DiagnosticsPayload diagnostics;
    /** Mirrors {@link #online}: whether the network has a chemical tank (gates the tab). */
    private final DataSlot chemicalOnline = DataSlot.standalone();
    /**
     * Last chemical snapshot sent, with craftable keys encoded as -1 minus their amount; it is
     * compared whole against the next snapshot.
     */
    private Map<ChemicalKey, Long> sentChemicals = Map.of();
    /**
     * False until the first chemical send and again after a tab switch, which forces the next pass
     * to send even an unchanged snapshot.
     */
    private boolean chemicalsSent;
    /**
     * Client copy of the last chemical payload's entries; it is replaced whole, never patched.
     */
    private List<ChemicalGridPayload.Entry> chemicals = List.of();
    /**
     * Bumped on every applied chemical payload, so a changed value marks a new list.
     */
    private int chemicalVersion;
    @Nullable
    private EnergyStatusPayload energy;
    /**
     * Immutable copy of the tabs this terminal offers; setTab refuses anything outside it.
     */
    private final List<TerminalTab> tabs;
    /** Current tab. */
    private TerminalTab tab;

    /**
     * Fluid counterparts of the chemical fields above: last snapshot, forced-send flag, client
     * list and version counter. syncFluids and applyFluids keep them the same way.
     */
    private Map<FluidKey, Long> sentFluids = Map.of();
    private boolean fluidsSent;
    private List<FluidGridPayload.Entry> fluids = List.of();
    private int fluidVersion;

    /** Last-sent view, for diffing in {@link #broadcastChanges}. */
    private final Object2LongOpenHashMap<ItemKey> sentAmounts = new Object2LongOpenHashMap<>();
    /**
     * Non-virtual craftable keys last sent. They are diffed against the network's craftable set on
     * every sync pass.
     */
    private final Set<ItemKey> sentCraftable = new HashSet<>();
    /**
     * Identity of the cached counter last walked; a different object means storage is walked and
     * diffed again.
     */
    @Nullable private KeyCounter sentFrom;
    /**
     * Set by the first sync that sends; until then every pass is a full sync.
     */
    private boolean sentOnce;

    /**
     * Shared empty counter walked when there is no network, so the diff sees every sent key as
     * gone.
     */
    private static final KeyCounter EMPTY = new KeyCounter();

    /**
     * Decremented once per broadcastChanges call; the sync pass runs only when it reaches zero or
     * below.
     */
    private int syncCountdown;

    /**
     * Once running, a sync pass happens on every fifth broadcastChanges call.
     */
    private static final int SYNC_INTERVAL = 5;

    /** Max entries per update packet. */
    private static final int ENTRIES_PER_PACKET = 400;

    /** Client view of the network contents. */
    private final GridRepo repo = new GridRepo();

    /**
     * Client copy of the access screen state, null until the server first sends it.
     */
    @Nullable
    private AccessStatePayload access;
    /**
     * Sync passes left before the ACCESS tab resends its state; there are four passes between
     * sends.
     */
    private int accessCountdown;

    /**
     * Copies the tab list and opens on its first entry, so the list must be non-empty and hold no
     * nulls. The three data slots are registered in a fixed order, which client and server share
     * because slots sync by index.
     */
    protected GridMenu(@Nullable MenuType<?> type, int containerId, Inventory inventory,
                       BlockPos pos, @Nullable NetworkNodeBlockEntity be, List<TerminalTab> tabs) {
        super(type, containerId, inventory, pos, be);
        this.tabs = List.copyOf(tabs);
        this.tab = tabs.get(0);
        addDataSlot(online);
        addDataSlot(fluidOnline);
        addDataSlot(chemicalOnline);
    }

    /**
     * Reads the chemical flag the server sets each sync pass from its storage count.
     */
    public boolean isChemicalOnline() {
        return chemicalOnline.get() != 0;
    }

    public List<ChemicalGridPayload.Entry> chemicals() {
        return chemicals;
    }

    public int chemicalVersion() {
        return chemicalVersion;
    }

    /**
     * Stores a copy of the payload entries and bumps the version; a holder of the old list keeps
     * the old contents.
     */
    public void applyChemicals(ChemicalGridPayload p) {
        this.chemicals = List.copyOf(p.entries());
        chemicalVersion++;
    }

    /**
     * Builds the current view from the network's cached chemical inventory plus every craftable
     * key that maps to a chemical. A craftable chemical with nothing stored is added at zero. The
     * whole list is sent only when the encoded snapshot differs from the last one or a resend is
     * forced. With no network the view is empty, which still sends an empty list once after a
     * non-empty one.
     */
    private void syncChemicals(ServerPlayer sp, @Nullable Network network) {
        Map<dev.nexus.core.chemical.ChemicalKey, Long> now = new HashMap<>();
        Set<dev.nexus.core.chemical.ChemicalKey> craftable = new HashSet<>();
        if (network != null) {
            for (Object2LongMap.Entry<dev.nexus.core.chemical.ChemicalKey> e
                    : network.chemicals().cachedInventory(sp.level().getGameTime()).entries()) {
                now.put(e.getKey(), e.getLongValue());
            }
            for (ItemKey k : network.crafting().craftableKeys()) {
                var c = dev.nexus.core.virtual.VirtualKeys.chemicalOf(k);
                if (c != null) {
                    craftable.add(c);
                    now.putIfAbsent(c, 0L);
                }
            }
        }
        // Example: a craftable chemical with 0 stored becomes -1, and with 5 stored becomes -6.
        // These negative values keep a change in craftability visible even when the amounts stay
        // equal.
        Map<dev.nexus.core.chemical.ChemicalKey, Long> check = new HashMap<>(now);
        for (dev.nexus.core.chemical.ChemicalKey c : craftable) {
            check.put(c, -1L - now.get(c)); // a change in craftability alone still shows as a change
        }
        if (chemicalsSent && check.equals(sentChemicals)) return;
        chemicalsSent = true;
        sentChemicals = check;
        List<ChemicalGridPayload.Entry> list = new ArrayList<>();
        now.forEach((k, v) -> list.add(
                new ChemicalGridPayload.Entry(k, v, craftable.contains(k))));
        PacketDistributor.sendToPlayer(sp, new ChemicalGridPayload(containerId, list));
    }

    /**
     * Chemical terminal click over the carried tank item: action 0 fills it with {@code key}
     * from the network, action 1 empties everything it holds into the network.
     */
    public void handleChemicalAction(Player sp, int action,
                                     @Nullable dev.nexus.core.chemical.ChemicalKey key) {
        // Needs a network and a cursor holding exactly one item that has a chemical tank;
        // otherwise nothing happens and no sync is requested.
        var network = network();
        var carried = getCarried();
        if (network == null || carried.isEmpty() || carried.getCount() != 1) return;
        var tank = dev.nexus.core.chemical.ChemicalBridge.item(carried);
        if (tank == null) return;
        if (action == 0 && key != null && NetworkAccess.check(network, sp, 2)) {
            // Fill path: probe what the network could give, then how much of that the tank
            // accepts, and move only that agreed amount for real.
            long pull = network.chemicals().extract(key, 2305843009213693951L, true);
            long moved = tank.insert(key, pull, true);
            if (moved > 0L) {
                long taken = network.chemicals().extract(key, moved, false);
                long put = tank.insert(key, taken, false);
                // Whatever the tank refuses after the real extract goes back into the network, so
                // nothing is lost.
                if (put < taken) network.chemicals().insert(key, taken - put, false);
            }
        } else if (action == 1) {
            // The loop below walks this collected copy, not the tank itself, while chemicals leave
            // the tank.
            var inside = new dev.nexus.core.chemical.ChemicalCounter();
            tank.collect(inside);
            for (Object2LongMap.Entry<dev.nexus.core.chemical.ChemicalKey> e : inside.entries()) {
                // For each chemical, a simulated tank extract feeds a simulated network insert,
                // which gives the amount both sides accept.
                long moved = network.chemicals().insert(e.getKey(),
                        tank.extract(e.getKey(), e.getLongValue(), true), true);
                if (moved <= 0L) continue;
                long taken = tank.extract(e.getKey(), moved, false);
                long stored = network.chemicals().insert(e.getKey(), taken, false);
                // Anything the network refuses after the real extract is returned to the tank.
                if (stored < taken) tank.insert(e.getKey(), taken - stored, false);
            }
        }
        // The carried stack is set again on every path that passed the early checks, even when
        // nothing moved.
        setCarried(carried);
        syncSoon();
    }

    /** Client-side energy status for the ENERGY tab; {@code null} until first payload. */
    @Nullable
    public EnergyStatusPayload energy() {
        return energy;
    }

    public void applyEnergy(EnergyStatusPayload p) {
        this.energy = p;
    }

    @Nullable
    public DiagnosticsPayload diagnostics() {
        return diagnostics;
    }

    public void applyDiagnostics(DiagnosticsPayload p) {
        this.diagnostics = p;
    }

    @Nullable
    public AccessStatePayload access() {
        return access;
    }

    public void applyAccess(AccessStatePayload p) {
        this.access = p;
    }

    /**
     * With no owner it sends an empty owner name, an everyone value of 7 and no player entries.
     * Otherwise it reads the owner's saved name, everyone flags and per-player flags, using "?"
     * for players with no stored name.
     */
    private void sendAccess(ServerPlayer sp, @Nullable Network network) {
        var owner = dev.nexus.core.security.NetworkAccess.ownerOf(network);
        String ownerName = "";
        int everyone = 7;
        List<AccessStatePayload.Entry> players = new ArrayList<>();
        if (owner != null) {
            var data = dev.nexus.core.security.NetworkAccess.get(
                    sp.level().getServer());
            ownerName = data.ownerName(owner);
            var rules = data.rules(owner);
            everyone = rules.everyone;
            rules.players.forEach((id, flags) -> players.add(new AccessStatePayload.Entry(
                    id, rules.names.getOrDefault(id, "?"), flags)));
        }
        // Unclaimed: anyone viewing a live network may edit, which here means claim. Claimed: only
        // the owner or a player with the gamemaster permission.
        boolean canEdit = owner == null
                ? network != null // pre-claim: any member may claim
                : owner.equals(sp.getUUID())
                        || sp.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        PacketDistributor.sendToPlayer(sp,
                new AccessStatePayload(containerId, ownerName, canEdit, everyone, players));
    }

    /** Apply a client access edit (server re-checks ownership itself). */
    public void editAccess(ServerPlayer sp, dev.nexus.net.AccessEditPayload p) {
        // Ops: 4 claims, 0 sets a listed player's flags, 1 removes a player, 2 adds a player by
        // name and 3 sets the everyone flags; other values do nothing. Rejected callers and an
        // unknown name return without resending the state.
        var network = network();
        if (network == null) return;
        var owner = dev.nexus.core.security.NetworkAccess.ownerOf(network);
        var data = dev.nexus.core.security.NetworkAccess.get(sp.level().getServer());
        // Claiming works only on an unclaimed network and needs no further right. It stamps the
        // caller's id on every node without an owner and leaves owned nodes as they are.
        if (p.op() == 4) { // claim
            if (owner != null) return; // already claimed — no taking over from the terminal
            // Manual claim retrofits the whole cluster so node-based ownership covers everything.
            for (var be : network.nodes()) {
                if (be instanceof NetworkNodeBlockEntity node && node.owner() == null) {
                    node.setOwner(sp.getUUID(), 0L);
                }
            }
            // Stores the claimer's display name, which sendAccess later reads as the owner name.
            data.rememberName(sp.getUUID(), sp.getGameProfile().name());
        } else if (owner != null && (owner.equals(sp.getUUID())
                || sp.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))) {
            switch (p.op()) {
                case 0 -> p.player().ifPresent(id -> { // set flags
                    // Setting flags never adds — adding goes through the name lookup (op 2).
                    // Otherwise an unknown id would get a nameless "?" entry.
                    if (data.rules(owner).players.containsKey(id)) {
                        data.set(owner, id, data.rules(owner).names.getOrDefault(id, "?"), p.flags());
                    }
                });
                case 1 -> // remove
                        p.player().ifPresent(id -> data.remove(owner, id));
                case 2 -> { // add by name
                    var server = sp.level().getServer();
                    // Cache first, then an online player that isn't in the cache yet.
                    var profile = server.services().nameToIdCache().get(p.name().trim());
                    // An online player with that name overrides the cache result.
                    var online = server.getPlayerList().getPlayerByName(p.name().trim());
                    if (online != null) profile = java.util.Optional.of(
                            new net.minecraft.server.players.NameAndId(online.getGameProfile()));
                    if (profile.isEmpty()) {
                        sp.sendOverlayMessage(Component.translatable(
                                "nexus_systems.access.unknown_player", p.name())
                                .withStyle(ChatFormatting.RED));
                        return;
                    }
                    // The owner can't be added as an entry in their own rules.
                    if (profile.get().id().equals(owner)) return;
                    // Don't clobber an existing entry's flags.
                    if (!data.rules(owner).players.containsKey(profile.get().id())) {
                        // New entries start with flags 1; changing them is a separate op 0.
                        data.set(owner, profile.get().id(), profile.get().name(), 1);
                    }
                }
                case 3 -> // everyone
                        data.setEveryone(owner, p.flags());
                default -> {
                }
            }
        } else {
            return;
        }
        sendAccess(sp, network);
    }

    public List<TerminalTab> tabs() {
        return tabs;
    }

    public TerminalTab tab() {
        return tab;
    }

    public void setTab(TerminalTab value) {
        // Tabs this terminal doesn't offer, and reselecting the current tab, are ignored. A real
        // switch clears both sent flags, so the next pass sends the new tab's fluid or chemical
        // list in full.
        if (tabs.contains(value) && value != tab) {
            this.tab = value;
            this.fluidsSent = false; // resync the newly-opened tab from scratch
            this.chemicalsSent = false;
            syncSoon();
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Ids from 100 map to TerminalTab ordinals, so id 102 selects the third constant. Any id
        // in range returns true, even when setTab then ignores a tab this terminal lacks.
        int index = id - BUTTON_TAB_BASE;
        if (index >= 0 && index < dev.nexus.menu.TerminalTab.values().length) {
            setTab(dev.nexus.menu.TerminalTab.values()[index]);
            return true;
        }
        return false;
    }

    public boolean isFluidOnline() {
        return fluidOnline.get() != 0;
    }

    public List<FluidGridPayload.Entry> fluids() {
        return fluids;
    }

    public int fluidVersion() {
        return fluidVersion;
    }

    public GridRepo repo() {
        return repo;
    }

    public boolean isOnline() {
        // Reads the item-storage flag the server sets each sync pass.
        return online.get() != 0;
    }

    /** The node's live network ({@code null} on the client or when not part of one). */
    @Nullable
    protected Network network() {
        return blockEntity instanceof NetworkNodeBlockEntity node ? node.getNetwork() : null;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs only for a server player and only when the countdown runs out. The countdown starts
        // at zero, so the first call syncs at once.
        if (!(player instanceof ServerPlayer sp) || --syncCountdown > 0) return;
        syncCountdown = SYNC_INTERVAL;

        var network = network();
        // The online flags are refreshed on every sync pass whatever the tab, and reach the client
        // through the data slots.
        online.set(network != null && network.storage().storageCount() > 0 ? 1 : 0);
        fluidOnline.set(network != null && network.fluids().storageCount() > 0 ? 1 : 0);
        if (tab == dev.nexus.menu.TerminalTab.ENERGY && --energyCountdown <= 0) {
            // An energy payload goes out every second pass, which is one per ten broadcastChanges
            // calls at the five-call interval. A missing network or energy store reports zeros.
            energyCountdown = 2; // half a second
            var e = network == null ? null : network.energy();
            PacketDistributor.sendToPlayer(sp, new EnergyStatusPayload(
                    containerId, e == null ? 0 : e.stored(),
                    e == null ? 0 : e.capacity(), e == null ? 0 : e.inputPerTick()));
        }
        // Diagnostics go out every fourth pass on that tab. With no network, a single offline line
        // with a barrier icon replaces the collected lines.
        if (tab == dev.nexus.menu.TerminalTab.DIAGNOSTICS && --diagnosticsCountdown <= 0) {
            diagnosticsCountdown = 4;
            PacketDistributor.sendToPlayer(sp, new DiagnosticsPayload(containerId, network == null
                    ? List.of(new dev.nexus.core.grid.NetworkDiagnostics.Line(0,
                            new ItemStack(net.minecraft.world.item.Items.BARRIER),
                            Component.translatable("nexus_systems.diag.offline"), Optional.empty()))
                    : dev.nexus.core.grid.NetworkDiagnostics.collect(
                            network, sp.level().getGameTime())));
        }
        if (tab == dev.nexus.menu.TerminalTab.FLUIDS) syncFluids(sp, network);
        if (tab == dev.nexus.menu.TerminalTab.ACCESS && --accessCountdown <= 0) {
            accessCountdown = 4;
            sendAccess(sp, network);
        }
        chemicalOnline.set(network != null && network.chemicals().storageCount() > 0 ? 1 : 0);
        if (tab == dev.nexus.menu.TerminalTab.CHEMICALS) syncChemicals(sp, network);
        // Item sync runs on every tab. The identity check below treats the same counter object as
        // unchanged contents.
        KeyCounter inv = network == null ? EMPTY : network.storage().cachedInventory(sp.level().getGameTime());
        Set<ItemKey> craftable = network == null ? Set.of() : network.crafting().craftableKeys();

        // On the first pass the sent maps are emptied, and the amount map returns -1 for missing
        // keys. Every amount put below then differs from its old value and is marked dirty.
        boolean full = !sentOnce;
        if (full) {
            sentAmounts.clear();
            sentCraftable.clear();
            sentAmounts.defaultReturnValue(-1);
        }
        Set<ItemKey> dirty = new HashSet<>();
        // Re-walk storage only when its contents changed (pointer-equality of the cached
        // counter) — quiet terminals cost nothing per sync tick.
        //
        // Virtual (crafting-symbol) keys are skipped from the grid view.
        if (full || inv != sentFrom) {
            int stored = 0;
            for (Object2LongMap.Entry<ItemKey> e : inv.entries()) {
                ItemKey k = e.getKey();
                long amount = e.getLongValue();
                if (amount <= 0 || dev.nexus.core.virtual.VirtualKeys.isVirtual(k)) continue;
                stored++;
                // put returns the old amount, or -1 for a new key, so new and changed amounts both
                // land in dirty.
                if (sentAmounts.put(k, amount) != amount) dirty.add(k);
            }
            // After the walk every stored key has been put, so any extra entries are keys that are
            // no longer stored. They are removed and marked dirty, which tells the client they
            // dropped to zero.
            if (sentAmounts.size() > stored) { // something left the network
                var it = sentAmounts.object2LongEntrySet().fastIterator();
                while (it.hasNext()) {
                    ItemKey k = it.next().getKey();
                    if (inv.get(k) <= 0) { it.remove(); dirty.add(k); }
                }
            }
            sentFrom = inv;
        }
        // Craftable set changes independently of storage contents — diff it unconditionally
        // (virtual keys excluded from the view, as above).
        int craftableCount = 0;
        for (ItemKey k : craftable) {
            if (dev.nexus.core.virtual.VirtualKeys.isVirtual(k)) continue;
            craftableCount++;
            if (sentCraftable.add(k)) dirty.add(k);
        }
        // The same size test for craftables: extra entries are keys that stopped being craftable,
        // and they are dropped and marked dirty.
        if (sentCraftable.size() > craftableCount) {
            var it = sentCraftable.iterator();
            while (it.hasNext()) {
                ItemKey k = it.next();
                if (!craftable.contains(k)) { it.remove(); dirty.add(k); }
            }
        }
        if (full) { // initial / repopulating sync: send the whole universe
            dirty.addAll(sentAmounts.keySet());
            dirty.addAll(sentCraftable);
        }
        // If nothing changed and this is not a full sync, no packet is sent. A full sync always
        // sends, even for an empty network.
        if (dirty.isEmpty() && !full) return;
        sentOnce = true;

        List<GridEntry> changes = new ArrayList<>(dirty.size());
        for (ItemKey k : dirty) {
            // Keys removed from sentAmounts read back as -1 and are clamped to 0; a craftable key
            // that was never stored also reads 0.
            changes.add(new GridEntry(k, Math.max(0, sentAmounts.getLong(k)), sentCraftable.contains(k)));
        }
        // Chunk across packets so a huge full sync never exceeds the custom-payload cap.
        for (int i = 0; i < Math.max(1, changes.size()); i += ENTRIES_PER_PACKET) {
            List<GridEntry> part = changes.isEmpty()
                    ? List.of()
                    : changes.subList(i, Math.min(changes.size(), i + ENTRIES_PER_PACKET));
            PacketDistributor.sendToPlayer(sp,
                    new GridUpdatePayload(containerId, full && i == 0, List.copyOf(part)));
        }
    }

    /** Diff and push the fluid view (FLUIDS tab only; full resend on every change). */
    private void syncFluids(ServerPlayer sp, @Nullable Network network) {
        Map<dev.nexus.core.fluid.FluidKey, Long> now = new HashMap<>();
        Map<dev.nexus.core.fluid.FluidKey, Long> craftable = new HashMap<>();
        if (network != null) {
            for (Object2LongMap.Entry<dev.nexus.core.fluid.FluidKey> e
                    : network.fluids().cachedInventory(sp.level().getGameTime()).entries()) {
                now.put(e.getKey(), e.getLongValue());
            }
            for (ItemKey k : network.crafting().craftableKeys()) {
                dev.nexus.core.fluid.FluidKey f = dev.nexus.core.virtual.VirtualKeys.fluidOf(k);
                // Craftable fluids show up even when none is stored.
                if (f != null) {
                    craftable.put(f, 0L);
                    now.putIfAbsent(f, 0L);
                }
            }
        }
        // craftable keys are also in `now` — offset them by one "impossible" value so a change
        // in craftability alone is still detectable as changed.
        Map<dev.nexus.core.fluid.FluidKey, Long> check = new HashMap<>(now);
        for (dev.nexus.core.fluid.FluidKey f : craftable.keySet()) {
            check.put(f, -1L - now.get(f));
        }
        // A tab switch clears fluidsSent, which skips this comparison once and forces a resend.
        if (fluidsSent && check.equals(sentFluids)) return;
        fluidsSent = true;
        sentFluids = check;
        List<FluidGridPayload.Entry> list = new ArrayList<>();
        now.forEach((k, v) -> list.add(new FluidGridPayload.Entry(k, v, craftable.containsKey(k))));
        PacketDistributor.sendToPlayer(sp, new FluidGridPayload(containerId, list));
    }

    public void applyFluids(FluidGridPayload p) {
        this.fluids = List.copyOf(p.entries());
        fluidVersion++;
    }

    /**
     * Zeroing the countdown makes the next broadcastChanges call run its sync pass; nothing is
     * sent from here.
     */
    protected void syncSoon() {
        syncCountdown = 0;
    }

    /** Apply a content delta sent by the server. */
    public void applyUpdate(GridUpdatePayload payload) {
        // Passes both the full flag and the entries to the repo; the server sets full only on the
        // first packet of its first sync.
        repo.apply(payload.full(), payload.entries());
    }

    /** Handle a click from the client terminal. */
    public void handleAction(ServerPlayer sp, Action action, @Nullable ItemKey key) {
        // With no network there is no action and no sync request. Only the three extracting
        // actions pass the access check; inserting is open to anyone using the menu.
        var network = network();
        if (network == null) return;
        // Client can label optimistically, but the server re-checks every extraction.
        boolean extractionAction = action == Action.PICKUP_STACK
                || action == Action.PICKUP_HALF || action == Action.MOVE_TO_INVENTORY;
        if (extractionAction && !NetworkAccess.check(network, sp, 2)) return;
        ItemStack carried = getCarried();
        switch (action) {
            case PICKUP_STACK, PICKUP_HALF -> {
                // A carried stack of a different item blocks the pickup.
                if (key == null || (!carried.isEmpty() && !key.matches(carried))) return;
                // Probe first so the pickup is sized by what is really available.
                int max = key.maxStackSize();
                // The simulated extract is capped at one stack, so available never exceeds max.
                long available = network.storage().extract(key, max, true);
                if (available <= 0) return;
                // Example: 64 available gives 32 for half, 7 gives 4, and 1 gives 1.
                int want = action == Action.PICKUP_HALF
                        ? (int) Math.max(1, (available + 1) / 2)
                        : max;
                // Topping up is limited to the room left in the carried stack: carrying 60 of a
                // 64-stack item allows 4 more.
                if (!carried.isEmpty()) want = Math.min(want, max - carried.getCount());
                if (want <= 0) return;
                // The real extract may return less than was asked; only what came out reaches the
                // cursor.
                long got = network.storage().extract(key, want, false);
                if (got <= 0) return;
                if (carried.isEmpty()) {
                    setCarried(key.toStack((int) got));
                } else {
                    carried.grow((int) got);
                }
            }
            case MOVE_TO_INVENTORY -> {
                if (key == null) return;
                // Only what fits: clamp to the player's actual free space for this item (and the
                // item's max stack size).
                int space = Math.min(key.maxStackSize(), freeSpaceFor(sp.getInventory(), key));
                if (space <= 0) return;
                long got = network.storage().extract(key, space, false);
                if (got <= 0) return;
                var stack = key.toStack((int) got);
                sp.getInventory().add(stack); // leaves whatever didn't fit in the stack
                // Anything that still didn't fit goes back to the network; the rest is dropped.
                if (!stack.isEmpty()) {
                    // The amount insert reports as stored is subtracted, so a partial return
                    // leaves the remainder for the drop.
                    long back = network.storage().insert(key, stack.getCount(), false);
                    stack.shrink((int) back);
                    if (!stack.isEmpty()) sp.drop(stack, false);
                }
            }
            case INSERT_CARRIED, INSERT_ONE -> {
                if (carried.isEmpty()) return;
                // A capsule you hold: insert its packed amount, remainder stays on the cursor.
                var portion = dev.nexus.core.virtual.VirtualKeys.portionOfCapsule(carried);
                // The capsule path ends here and skips the normal insert. A fully stored packed
                // amount uses up one capsule, a partial store lowers the packed amount on the
                // carried stack, and storing nothing leaves it untouched.
                if (portion != null) {
                    long packed = carried.getOrDefault(
                            dev.nexus.registry.NexusComponents.PACKED_AMOUNT.get(), 0L);
                    long in = network.storage().insert(portion, packed, false);
                    if (in >= packed) carried.shrink(1);
                    else if (in > 0) carried.set(
                            dev.nexus.registry.NexusComponents.PACKED_AMOUNT.get(), packed - in);
                    setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
                    syncSoon();
                    return;
                }
                // INSERT_ONE offers a single item; the stack shrinks only by what receive reports
                // as taken.
                int count = action == Action.INSERT_ONE ? 1 : carried.getCount();
                long in = network.storage().receive(ItemKey.of(carried), count, false);
                carried.shrink((int) in);
                setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
            }
        }
        syncSoon();
    }

    /** How many items matching {@code key} the inventory can still hold (stack-size aware). */
    private static int freeSpaceFor(Inventory inv, ItemKey key) {
        // Walks the non-equipment slots, counting a full stack of the key's size for each empty
        // slot. The max(0, …) keeps an over-full matching stack from reducing the total.
        int space = 0;
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack s = inv.getNonEquipmentItems().get(i);
            if (s.isEmpty()) {
                space += key.maxStackSize();
            } else if (key.matches(s)) {
                // The room left in an existing stack is its max stack size minus its count.
                space += Math.max(0,
                        Math.min(s.getMaxStackSize(), key.maxStackSize()) - s.getCount());
            }
        }
        return space;
    }

    /** Handle a fluid-terminal click against the carried container / the fluid view. */
    public void handleFluidAction(Player sp, FluidAction action, @Nullable FluidKey key) {
        // FILL and EMPTY act on the carried container. The TAKE_BUCKET variants need an empty
        // cursor and build a bucket from network stock.
        var network = network();
        if (network == null) return;
        ItemStack carried = getCarried();
        switch (action) {
            case FILL, EMPTY -> {
                if (carried.isEmpty()) return;
                net.neoforged.neoforge.fluids.FluidActionResult r =
                        net.neoforged.neoforge.fluids.FluidActionResult.FAILURE;
                // Fill needs the extract right.
                if (action == FluidAction.FILL && key != null
                        && NetworkAccess.check(network, sp, 2)) {
                    // The fill is sized by the container, through a handler bound to key, with no
                    // limit of its own.
                    r = net.neoforged.neoforge.fluids.FluidUtil.tryFillContainer(
                            carried, new NetworkFluidHandler(network.fluids(), key),
                            Integer.MAX_VALUE, sp, true);
                }
                // Empty (just storing) needs no key and no right, like the item insert path.
                if (!r.isSuccess()) {
                    // A FILL that fails, or is refused by the access check, also falls through to
                    // this empty attempt.
                    r = net.neoforged.neoforge.fluids.FluidUtil.tryEmptyContainer(
                            carried, new NetworkFluidHandler(network.fluids(), null),
                            Integer.MAX_VALUE, sp, true);
                }
                // On success, one carried item is swapped for the filled or emptied result.
                if (r.isSuccess()) replaceCarried(sp, carried, r.getResult());
            }
            case TAKE_BUCKET, TAKE_BUCKET_TO_INVENTORY -> {
                if (key == null || !carried.isEmpty()) return;
                // It extracts from the network — gate it by hand.
                if (!NetworkAccess.check(network, sp, 2)) return;
                // The inventory variant needs a free slot up front, so no bucket is built only to
                // be dropped.
                if (action == FluidAction.TAKE_BUCKET_TO_INVENTORY
                        && sp.getInventory().getFreeSlot() < 0) return;
                ItemStack filled = fillBucketFromNetwork(sp, network, key);
                if (filled.isEmpty()) return;
                if (action == FluidAction.TAKE_BUCKET) {
                    setCarried(filled);
                } else if (!sp.getInventory().add(filled)) {
                    sp.drop(filled, false); // fallback; a free slot was checked above
                }
            }
        }
        syncSoon();
    }

    /**
     * Build one bucket of {@code key} out of the network: extract an empty bucket and fill it with
     * the fluid — each step verified before the next mutates anything. Returns the filled bucket,
     * or an empty stack when nothing came out.
     */
    private ItemStack fillBucketFromNetwork(Player sp, Network network, FluidKey key) {
        // Each failed check returns before anything is extracted, with an overlay message for a
        // missing bucket or a fill that can't work.
        ItemKey bucket = ItemKey.of(Items.BUCKET);
        var handler = new NetworkFluidHandler(network.fluids(), key);
        // Only the vanilla empty bucket is taken from storage.
        if (network.storage().extract(bucket, 1, true) < 1) {
            sp.sendOverlayMessage(Component.translatable("nexus_systems.gui.fluid.no_bucket"));
            return ItemStack.EMPTY;
        }
        // Simulate the whole fill first.
        if (!net.neoforged.neoforge.fluids.FluidUtil.tryFillContainer(new ItemStack(Items.BUCKET),
                handler, Integer.MAX_VALUE, sp, false).isSuccess()) {
            sp.sendOverlayMessage(Component.translatable("nexus_systems.gui.fluid.no_fill"));
            return ItemStack.EMPTY;
        }
        // The real bucket extract can still come up short; that returns empty without touching the
        // fluid.
        if (network.storage().extract(bucket, 1, false) < 1) return ItemStack.EMPTY;
        var r = net.neoforged.neoforge.fluids.FluidUtil.tryFillContainer(new ItemStack(Items.BUCKET),
                handler, Integer.MAX_VALUE, sp, true);
        if (r.isSuccess()) return r.getResult();
        // If the real fill fails after the bucket was taken, the bucket goes back so storage ends
        // as it began.
        network.storage().insert(bucket, 1, false); // put the bucket back
        return ItemStack.EMPTY;
    }

    /** Put {@code result} in for one consumed {@code carried} item (bucket -> water bucket). */
    private void replaceCarried(Player sp, ItemStack carried, ItemStack result) {
        // A single carried item is swapped outright. Example: three empty buckets become two on
        // the cursor, and the filled one goes to the inventory or drops.
        if (carried.getCount() <= 1) {
            setCarried(result);
            return;
        }
        carried.shrink(1);
        setCarried(carried);
        if (!sp.getInventory().add(result)) sp.drop(result, false); // drops when full
    }

    /**
     * Empty a slot item's fluid into the network (any fluid). Transactional: the result only
     * lands in the inventory when the fluid really arrived.
     */
    private boolean emptySlotIntoNetwork(ServerPlayer sp, Network network, net.minecraft.world.inventory.Slot slot) {
        // The empty runs for real at once. On success a lone item is replaced in the slot, while a
        // larger stack loses one item and the result goes to the inventory or drops. With nothing
        // emptied it returns false and leaves the slot untouched.
        ItemStack stack = slot.getItem();
        var r = net.neoforged.neoforge.fluids.FluidUtil.tryEmptyContainer(stack,
                new NetworkFluidHandler(network.fluids(), null), Integer.MAX_VALUE, sp, true);
        if (!r.isSuccess()) return false;
        if (stack.getCount() <= 1) {
            slot.set(r.getResult());
        } else {
            stack.shrink(1);
            slot.setChanged();
            ItemStack result = r.getResult();
            if (!sp.getInventory().add(result)) sp.drop(result, false);
        }
        syncSoon();
        return true;
    }

    /**
     * Shift-clicking an inventory slot pulls the stack into the network. On the fluid tab, items
     * with a tank are emptied into the network first.
     */
    protected ItemStack insertSlotIntoNetwork(int index) {
        var slot = slots.get(index);
        // Client calls and empty slots do nothing. Every path returns an empty stack, so the
        // caller never gets a remainder back.
        if (!slot.hasItem() || player.level().isClientSide()) return ItemStack.EMPTY;
        var network = network();
        if (network == null) return ItemStack.EMPTY;
        // Fluid terminal only: a tank item's fluid goes in as fluid.
        if (tab == dev.nexus.menu.TerminalTab.FLUIDS && player instanceof ServerPlayer sp
                && emptySlotIntoNetwork(sp, network, slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // Stores as much of the stack as receive accepts. A partial store shrinks the slot and
        // marks it changed; a full one clears it.
        long in = network.storage().receive(ItemKey.of(stack), stack.getCount(), false);
        if (in <= 0) return ItemStack.EMPTY;
        stack.shrink((int) in);
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        syncSoon();
        return ItemStack.EMPTY;
    }

    /** Ask the crafting system for a plan (sent back to the client). */
    public void requestPlan(ServerPlayer sp, ItemKey key, long amount) {
        var network = network();
        if (network == null) return;
        if (amount <= 0) return; // fail closed on a malformed quantity
        // Amounts above one billion are also refused without a reply, so no plan is sent at either
        // bound.
        if (amount > 1000000000L) return;
        var plan = network.crafting().plan(key, amount);
        dev.nexus.net.ClientboundPayloads.sendPlan(sp, plan);
    }

    /** Start an async craft on behalf of {@code sp} (gated by the network access check). */
    public void submitCraft(ServerPlayer sp, ItemKey key, long amount) {
        var network = network();
        if (network == null) return;
        if (amount <= 0) return; // fail closed on a malformed quantity
        if (amount > 1000000000L) return;
        // Unlike requestPlan, submitting needs the access check; the same range of 1 to
        // 1,000,000,000 applies.
        if (!NetworkAccess.check(network, sp, 2)) return;
        var result = network.crafting().submit(key, amount, sp.getUUID());
        // Started builds its own message from the amount and item name, while Delegated and Failed
        // carry theirs. Any other result sends no reply, though a sync is still requested.
        if (result instanceof dev.nexus.core.crafting.CraftingService.SubmitResult.Started) {
            dev.nexus.net.ClientboundPayloads.sendSubmitResult(sp, true,
                    net.minecraft.network.chat.Component.translatable(
                            "nexus_systems.craft.started", amount,
                            key.displayStack().getHoverName()));
        } else if (result instanceof dev.nexus.core.crafting.CraftingService.SubmitResult.Delegated d) {
            dev.nexus.net.ClientboundPayloads.sendSubmitResult(sp, true, d.message());
        } else if (result instanceof dev.nexus.core.crafting.CraftingService.SubmitResult.Failed f) {
            dev.nexus.net.ClientboundPayloads.sendSubmitResult(sp, false, f.reason());
        }
        syncSoon();
    }

    @Override
    public void sendJobs(ServerPlayer sp) {
        // Sends an empty job list when there is no network.
        var network = network();
        dev.nexus.net.ClientboundPayloads.sendJobs(sp,
                network == null ? List.of() : network.crafting().jobSummaries());
    }

    @Override
    public void cancelJob(ServerPlayer sp, BlockPos processor, java.util.UUID jobId) {
        var network = network();
        if (network == null) return;
        // Cancels the job on every processor at that position, then resends the job list so the
        // client sees the outcome.
        for (var cpu : network.crafting().processors()) {
            if (cpu.getBlockPos().equals(processor)) cpu.cancel(jobId);
        }
        sendJobs(sp);
    }

    @Override
    public boolean stillValid(Player player) {
        // Adds no condition beyond the parent's check.
        return super.stillValid(player);
    }
}
