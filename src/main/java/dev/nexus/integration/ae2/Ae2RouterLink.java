package dev.nexus.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;

import dev.nexus.blockentity.RouterControllerBlockEntity;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.bridge.BridgeGuard;
import dev.nexus.core.bridge.RouterLink;
import dev.nexus.core.crafting.ExternalCrafter;
import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.fluid.IFluidStorage;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.registry.NexusItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * AppliedEnergistics2 bridge for a router controller.
 *
 * <p>The link runs in both directions, through AE2's public services:
 * <ul>
 *   <li><b>Nexus &rarr; AE2:</b> registers in-world as a normal node. AE2's
 *       storage service picks the node up through {@link
 *       IStorageProvider#mountInventories}, and the router's network appears
 *       in the terminal like any other storage.</li>
 *   <li><b>AE2 &rarr; Nexus:</b> the grid's storage ({@link Ae2Items} /
 *       {@link Ae2Fluids}) and its crafting CPUs are offered to the network,
 *       delegating straight back to the grid's own services.</li>
 * </ul>
 *
 * <p>As an {@link ICraftingProvider} the link also advertises the network's
 * native crafts as emitable items and serves AE2's requests for them.
 */
public final class Ae2RouterLink implements
        RouterLink, IInWorldGridNodeHost, IStorageProvider, IActionHost, ICraftingProvider {

    /** The node listener; every event is forwarded to the block entity. */
    private static final IGridNodeListener<RouterControllerBlockEntity> LISTENER =
            new IGridNodeListener<>() {
                @Override public void onSaveChanges(RouterControllerBlockEntity owner, IGridNode node) {
                    owner.setChanged();
                }
                @Override public void onGridChanged(RouterControllerBlockEntity owner, IGridNode node) {
                    owner.linkChanged();
                }
                @Override public void onStateChanged(RouterControllerBlockEntity owner,
                                                     IGridNode node,
                                                     IGridNodeListener.State state) {
                    // Any state change, such as power or channel, triggers the same relink as a
                    // grid change.
                    owner.linkChanged();
                }
            };

    private final RouterControllerBlockEntity be;
    private final IManagedGridNode node;
    private boolean created;

    public Ae2RouterLink(RouterControllerBlockEntity be) {
        this.be = be;
        this.node = GridHelper.createManagedNode(be, LISTENER)
                .setInWorldNode(true)
                .setTagName("nexus_systems_router")
                .setIdlePowerUsage(1.0)
                .setVisualRepresentation(NexusItems.ROUTER_CONTROLLER.get())
                .addService(IStorageProvider.class, this)
                .addService(ICraftingProvider.class, this);
    }

    /** The node is created on the block entity's first tick, once its level
     *  is available. */
    public void onLoad() {
        GridHelper.onFirstTick(be, b -> {
            // The flag keeps a repeated first-tick callback from creating the node twice. A tick
            // without a level simply does nothing.
            if (!created && b.getLevel() != null) {
                node.create(b.getLevel(), b.getBlockPos());
                created = true;
            }
        });
    }

    public void destroy() {
        node.destroy();
        // Clearing the flag lets a later onLoad create the node again.
        created = false;
    }

    public void save(CompoundTag tag) {
        // The node's data is merged into the caller's tag alongside its other keys.
        tag.merge(NbtBridge.save(node, NbtBridge.serverRegistries()));
    }

    public void load(CompoundTag tag) {
        NbtBridge.load(node, NbtBridge.serverRegistries(), tag);
    }

    // ---------- grid wiring ----------

    @Override
    public @Nullable IGridNode getGridNode(Direction dir) {
        // Every side returns the same node, so the router connects on all faces.
        return node.getNode();
    }

    /** Actions are made on behalf of this link's own node. */
    @Override
    public @Nullable IGridNode getActionableNode() {
        return node.getNode();
    }

    /** The source every bridge call is made under: this machine. */
    private IActionSource source() {
        return IActionSource.ofMachine(this);
    }

    private @Nullable IGrid grid() {
        IGridNode n = node.getNode();
        return n == null ? null : n.getGrid();
    }

    // ---------- nexus -> ae2: storage ----------

    /**
     * The network's storage as AE2 sees it. Items and fluids are translated to
     * the network's own keys and handled under {@code BridgeGuard}; while a
     * bridge call is already in progress nothing is moved or reported.
     */
    public final MEStorage nexusStorage = new MEStorage() {
        @Override public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            Network n = be.getNetwork();
            // AE2's combined inventory includes this storage. While a bridge call from the network
            // is running, answering 0 stops the network from being asked to store into, or take
            // from, itself.
            if (n == null || BridgeGuard.active()) return 0;
            boolean sim = mode == Actionable.SIMULATE;
            if (what instanceof AEItemKey ik) {
                return BridgeGuard.runLong(() -> n.storage().receiveNative(ItemKey.of(ik.toStack()), amount, sim));
            }
            if (what instanceof AEFluidKey fk) {
                // A stack of 1 is built only to form the key; the amount is passed on separately.
                return BridgeGuard.runLong(() -> n.fluids().insertNative(FluidKey.of(fk.toStack(1)), amount, sim));
            }
            return 0;
        }

        @Override public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            Network n = be.getNetwork();
            if (n == null || BridgeGuard.active()) return 0;
            boolean sim = mode == Actionable.SIMULATE;
            if (what instanceof AEItemKey ik) {
                return BridgeGuard.runLong(() -> n.storage().extractNative(ItemKey.of(ik.toStack()), amount, sim));
            }
            if (what instanceof AEFluidKey fk) {
                return BridgeGuard.runLong(() -> n.fluids().extractNative(FluidKey.of(fk.toStack(1)), amount, sim));
            }
            return 0;
        }

        /** What the network exposes, taken from the block entity's exposure
         *  ledger. */
        @Override public void getAvailableStacks(KeyCounter out) {
            // Returning nothing while a bridge call runs keeps AE2 snapshots taken by the network
            // free of the network's own contents.
            if (BridgeGuard.active()) return;
            Network n = be.getNetwork();
            if (n == null) return;
            for (var e : be.exposure().nativeItems().entries()) {
                // Entries AE2 cannot turn into a key are skipped instead of being added as null.
                AEItemKey k = AEItemKey.of(e.getKey().displayStack());
                if (k != null) out.add(k, e.getLongValue());
            }
            for (var e : be.exposure().nativeFluids().entries()) {
                AEFluidKey k = AEFluidKey.of(e.getKey().displayStack());
                if (k != null) out.add(k, e.getLongValue());
            }
        }

        @Override public Component getDescription() {
            return Component.translatable("block.nexus_systems.router_controller");
        }
    };

    @Override
    public void mountInventories(IStorageMounts mounts) {
        mounts.mount(nexusStorage);
    }

    /**
     * The whole AE2 grid as one bridge inventory: AE2 already combines every
     * storage on the grid, so wrapping the grid wraps all of them at once.
     * Reads are taken fresh from the grid under {@code BridgeGuard}.
     *
     * <p>Both views report {@code priority = -1} and are marked as bridges.
     */
    private static abstract class Ae2View {
        final IGrid grid;
        Ae2View(IGrid grid) { this.grid = grid; }

        MEStorage inv() {
            return grid.getStorageService().getInventory();
        }

        KeyCounter snapshot() {
            return BridgeGuard.run(() -> inv().getAvailableStacks());
        }
    }

    private static final class Ae2Items extends Ae2View implements IStorage {
        Ae2Items(IGrid grid) {
            super(grid);
        }

        @Override
        public long insert(ItemKey key, long amount, boolean simulate) {
            // An item with no AE2 key is refused: nothing is moved and 0 is returned.
            AEItemKey k = AEItemKey.of(key.displayStack());
            return k == null ? 0
                    : BridgeGuard.runLong(() -> inv().insert(k, amount,
                    simulate ? Actionable.SIMULATE : Actionable.MODULATE, IActionSource.empty()));
        }

        @Override
        public long extract(ItemKey key, long amount, boolean simulate) {
            AEItemKey k = AEItemKey.of(key.displayStack());
            return k == null ? 0
                    : BridgeGuard.runLong(() -> inv().extract(k, amount,
                    simulate ? Actionable.SIMULATE : Actionable.MODULATE, IActionSource.empty()));
        }

        @Override
        public void collect(dev.nexus.core.storage.KeyCounter out) {
            for (var e : snapshot()) {
                if (e.getKey() instanceof AEItemKey ik) out.add(ItemKey.of(ik.toStack()), e.getLongValue());
            }
        }

        @Override
        public int priority() {
            return -1;
        }

        @Override
        public Object identity() {
            // Both views over one grid report the same grid object as their identity.
            return grid;
        }

        @Override
        public boolean isBridge() {
            return true;
        }
    }

    private static final class Ae2Fluids extends Ae2View implements IFluidStorage {
        Ae2Fluids(IGrid grid) {
            super(grid);
        }

        @Override
        public long insert(FluidKey key, long amount, boolean simulate) {
            AEFluidKey k = AEFluidKey.of(key.displayStack());
            return k == null ? 0
                    : BridgeGuard.runLong(() -> inv().insert(k, amount,
                    simulate ? Actionable.SIMULATE : Actionable.MODULATE, IActionSource.empty()));
        }

        @Override
        public long extract(FluidKey key, long amount, boolean simulate) {
            AEFluidKey k = AEFluidKey.of(key.displayStack());
            return k == null ? 0
                    : BridgeGuard.runLong(() -> inv().extract(k, amount,
                    simulate ? Actionable.SIMULATE : Actionable.MODULATE, IActionSource.empty()));
        }

        @Override
        public void collect(FluidCounter out) {
            for (var e : snapshot()) {
                if (e.getKey() instanceof AEFluidKey fk) {
                    FluidKey k = FluidKey.of(fk.toStack(1));
                    // Fluids without a native key are left out of the count.
                    if (k != null) out.add(k, e.getLongValue());
                }
            }
        }

        @Override
        public int priority() {
            return -1;
        }

        @Override
        public Object identity() {
            return grid;
        }

        @Override
        public boolean isBridge() {
            return true;
        }
    }

    /**
     * Consumers over AE2's combined inventory. That inventory includes this
     * link's own {@link #nexusStorage}; since every call here runs under
     * {@code BridgeGuard}, that storage sees the bridge in progress and
     * answers nothing, so the network is never answered from itself.
     */
    @Override
    public void provideItems(Consumer<IStorage> sink) {
        IGrid g = grid();
        // A new view is made on each call, so it always wraps the grid the node currently belongs
        // to.
        if (g != null) sink.accept(new Ae2Items(g));
    }

    @Override
    public void provideFluids(Consumer<IFluidStorage> sink) {
        IGrid g = grid();
        if (g != null) sink.accept(new Ae2Fluids(g));
    }

    // ---------- ae2 -> nexus: crafting ----------

    /** A submitted request, waiting for its plan. The calculation runs
     *  asynchronously, so submission never blocks — the result is collected
     *  on a later tick. */
    private record PendingOrder(Future<ICraftingPlan> future, ItemKey key, long amount,
                                @Nullable UUID requester) {}

    private final List<PendingOrder> pending = new ArrayList<>();

    // ---------- the grid's crafting, offered to the network ----------

    /** The grid's craftable items, refreshed at most once every 20 ticks. */
    private Set<ItemKey> craftables = Set.of();
    /**
     * Long.MIN_VALUE marks "never computed". It is tested by equality before the subtraction,
     * because now - Long.MIN_VALUE would overflow to a negative value and the cache would never
     * refresh.
     */
    private long craftablesAt = Long.MIN_VALUE;

    /**
     * One {@link ExternalCrafter} over the whole grid: ask AE2 to plan the
     * craft and submit it only once the plan holds. The {@link Future} plan is
     * collected on a later tick in {@link #tick()}.
     */
    private final ExternalCrafter crafter = new ExternalCrafter() {
        @Override public Component name() {
            return Component.literal("AE2");
        }

        /** Everything craftable on the grid, except the items this link itself
         *  advertises as emitable. Cached for 20 ticks. */
        @Override public Set<ItemKey> craftables() {
            IGrid g = grid();
            // Without a level, time counts as 0. The cache is then only rebuilt once, until a real
            // game time is seen.
            long now = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
            if (g == null) return Set.of();
            // Items emitted by this link are the network's own crafts; they are
            // not offered back to it.
            if (craftablesAt == Long.MIN_VALUE || now - craftablesAt >= 20) {
                Set<ItemKey> out = new HashSet<>();
                for (AEKey k : g.getCraftingService().getCraftables(
                        k -> k instanceof AEItemKey && !emitable.contains(k))) {
                    out.add(ItemKey.of(((AEItemKey) k).toStack()));
                }
                craftables = Set.copyOf(out);
                craftablesAt = now;
            }
            return craftables;
        }

        @Override public boolean order(ItemKey key, long amount, @Nullable UUID requester) {
            IGrid g = grid();
            AEItemKey k = AEItemKey.of(key.displayStack());
            if (g == null || k == null || be.getLevel() == null) return false;
            if (!g.getCraftingService().isCraftable(k)) return false;
            // REPORT_MISSING_ITEMS: a failed plan comes back as a simulation
            // that lists the missing ingredients.
            var fut = g.getCraftingService().beginCraftingCalculation(
                    be.getLevel(), Ae2RouterLink.this::source, k,
                    amount, CalculationStrategy.REPORT_MISSING_ITEMS);
            // Returning true means the calculation was started, not that the craft will run. The
            // outcome is reported from tick().
            pending.add(new PendingOrder(fut, key, amount, requester));
            return true;
        }

        @Override public boolean isCrafting(ItemKey key) {
            // Orders still waiting for their plan count as crafting, so a second order for the
            // same item is seen as already running before any CPU holds it.
            for (var o : pending) if (o.key().equals(key)) return true;
            IGrid g = grid();
            if (g == null) return false;
            AEItemKey k = AEItemKey.of(key.displayStack());
            for (ICraftingCPU cpu : g.getCraftingService().getCpus()) {
                // Job status is only read from busy CPUs. A null key never matches, so an
                // unconvertible item reads as not crafting.
                var job = cpu.isBusy() ? cpu.getJobStatus() : null;
                if (job != null && job.crafting().what().equals(k)) return true;
            }
            return false;
        }
    };

    @Override
    public void provideCrafters(Consumer<dev.nexus.core.crafting.ExternalCrafter> sink) {
        // The crafter is offered only while the node sits in a grid.
        if (grid() != null) sink.accept(crafter);
    }

    // ---------- nexus -> ae2: emitable items ----------

    /**
     * Every native craft this link's network can run, advertised to AE2 as
     * emitable items so the grid may request them.
     */
    private Set<AEKey> emitable = Set.of();
    private int ticks;

    /** No patterns are provided; emitable items are served by
     *  {@link #serveRequests()} instead. */
    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return List.of();
    }

    /** Never accept a pattern. */
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputs) {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    /** The provider query: everything the network can craft itself. */
    public Set<AEKey> getEmitableItems() {
        return emitable;
    }

    /** Rebuilds the network's native craftables as AE2 keys and tells AE2
     *  when the set changes. Runs on the tick beat below. */
    private void refreshEmitable() {
        Network n = be.getNetwork();
        Set<AEKey> now = new HashSet<>();
        if (n != null) {
            for (ItemKey k : n.crafting().nativeCraftableKeys()) {
                AEItemKey ak = AEItemKey.of(k.displayStack());
                if (ak != null) now.add(ak);
            }
        }
        // AE2 is notified only when the set actually changes, not on every refresh.
        if (!now.equals(emitable)) {
            emitable = Set.copyOf(now);
            ICraftingProvider.requestUpdate(node);
        }
    }

    /** Answers outstanding AE2 requests for emitable items. Only what the grid
     *  asked for is taken from the network; whatever AE2 does not accept is put
     *  back, and any remainder is submitted as a craft on the network. */
    private void serveRequests() {
        IGrid g = grid();
        Network n = be.getNetwork();
        // Nothing is done on ticks when the grid has no open requests at all.
        if (g == null || n == null || !g.getCraftingService().isRequestingAny()) return;
        var cs = g.getCraftingService();
        MEStorage ae2 = g.getStorageService().getInventory();
        for (AEKey k : emitable) {
            long wanted = cs.getRequestedAmount(k);
            // Unrequested keys are skipped, and so is any key that is not an item.
            if (wanted <= 0 || !(k instanceof AEItemKey ik)) continue;
            ItemKey key = ItemKey.of(ik.toStack());
            long taken = n.storage().extractNative(key, wanted, false);
            if (taken > 0) {
                // Inserting under BridgeGuard makes this link's own mounted nexusStorage answer 0,
                // so the items cannot flow back into the network through AE2.
                long in = BridgeGuard.runLong(() -> ae2.insert(k, taken, Actionable.MODULATE, source()));
                if (in < taken) n.storage().insertNative(key, taken - in, false);
                // Example: wanted 10, taken 6, AE2 accepts 4. Then 2 go back to the network and 6
                // remain to be crafted.
                wanted -= in;
            }
            // serveRequests runs only on multiples of 10, so this gate lets just every fourth call
            // submit (ticks 40, 80…). A request that stays open is not resubmitted every 10 ticks,
            // and never while the network already crafts the item.
            if (wanted > 0 && ticks % 40 == 0 && !n.crafting().isCraftingHere(key)) {
                n.crafting().submit(key, wanted, null);
            }
        }
    }

    @Override
    public void tick() {
        // The pre-increment makes the first tick count as 1, so emitables are built on that tick
        // and then every 40 ticks (1, 41, 81…). Requests are served on ticks 10, 20, 30, 40…,
        // which always run against a set built earlier.
        if (++ticks % 40 == 1) refreshEmitable();
        if (ticks % 10 == 0) serveRequests();
        if (pending.isEmpty()) return;
        IGrid g = grid();
        for (Iterator<PendingOrder> it = pending.iterator(); it.hasNext(); ) {
            PendingOrder o = it.next();
            // Unfinished calculations stay queued; only finished ones are removed and reported.
            if (!o.future().isDone()) continue;
            it.remove();
            Component item = o.key().displayStack().getHoverName();
            ICraftingPlan plan;
            try {
                // The future is already done, so get() does not block. Cancellation and
                // calculation errors land in the catch.
                plan = o.future().get();
            } catch (Exception e) {
                tell(o, Component.translatable("nexus_systems.craft.ae2.failed",
                        o.amount(), item, e.getClass().getSimpleName()).withStyle(ChatFormatting.RED));
                continue;
            }
            // Under REPORT_MISSING_ITEMS an unsatisfiable plan still comes back, flagged as a
            // simulation, and is never submitted.
            if (plan.simulation()) {
                // The plan could not be satisfied: report up to three of the
                // missing ingredients.
                StringBuilder missing = new StringBuilder();
                int shown = 0;
                for (var e : plan.missingItems()) {
                    // The ellipsis is added only when a fourth entry exists. Example: five missing
                    // items show as "a, b, c, ...".
                    if (shown++ == 3) { missing.append(", ..."); break; }
                    if (missing.length() > 0) missing.append(", ");
                    missing.append(e.getLongValue()).append("x ").append(e.getKey().getDisplayName().getString());
                }
                tell(o, Component.translatable("nexus_systems.craft.ae2.missing",
                        o.amount(), item, missing.toString()).withStyle(ChatFormatting.YELLOW));
                continue;
            }
            // If the node has left its grid by now, the finished plan is discarded without a
            // message; the order is already out of pending.
            if (g == null) continue;
            ICraftingSubmitResult result =
                    g.getCraftingService().submitJob(plan, null, null, false, source());
            if (result.successful()) {
                tell(o, Component.translatable("nexus_systems.craft.ae2.started", o.amount(), item)
                        .withStyle(ChatFormatting.AQUA));
            } else {
                tell(o, Component.translatable("nexus_systems.craft.ae2.failed",
                        o.amount(), item, String.valueOf(result.errorCode())).withStyle(ChatFormatting.RED));
            }
        }
    }

    /** Debug compact form. */
    static String dump(appeng.api.stacks.KeyCounter c) {
        StringBuilder b = new StringBuilder("[");
        for (var e : c) b.append(e.getKey()).append('=').append(e.getLongValue()).append(' ');
        return b.append(']').toString();
    }

    private void tell(PendingOrder o, Component message) {
        // Messages reach only a requester who is online. Orders without a requester stay silent.
        if (o.requester() == null || be.getLevel() == null || be.getLevel().getServer() == null) return;
        ServerPlayer player = be.getLevel().getServer().getPlayerList().getPlayer(o.requester());
        if (player != null) player.sendSystemMessage(message);
    }

    @Override
    public void describe(Consumer<Component> lines) {
        lines.accept(status());
        IGrid g = grid();
        if (g == null || g.size() <= 1) return;
        var cs = g.getCraftingService();
        int busy = 0;
        for (ICraftingCPU cpu : cs.getCpus()) if (cpu.isBusy()) busy++;
        lines.accept(Component.translatable("nexus_systems.router.status.ae2_recipes_in",
                crafter.craftables().size()));
        lines.accept(Component.translatable("nexus_systems.router.status.ae2_recipes_out",
                emitable.size()));
        lines.accept(Component.translatable("nexus_systems.router.status.ae2_cpus",
                busy, cs.getCpus().size(), pending.size()));
        if (cs.getCpus().isEmpty()) {
            lines.accept(Component.translatable("nexus_systems.router.status.ae2_no_cpu")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    @Override
    public Component status() {
        IGrid g = grid();
        // A grid of size 1 holds only this link's node, so it is reported as off.
        if (g == null || g.size() <= 1) {
            return Component.translatable("nexus_systems.router.status.ae2_off")
                    .withStyle(ChatFormatting.YELLOW);
        }
        // The type count is taken under BridgeGuard, so the network's own entries are not
        // included.
        int types = BridgeGuard.run(() -> g.getStorageService().getInventory().getAvailableStacks()).size();
        // The node count excludes this link itself. Example: grid size 5 shows 4.
        return Component.translatable("nexus_systems.router.status.ae2_on", g.size() - 1, types)
                .withStyle(ChatFormatting.AQUA);
    }
}
