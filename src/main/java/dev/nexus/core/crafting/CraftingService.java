package dev.nexus.core.crafting;

import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Per-{@link Network} crafting: a lazily-built index of every craftable item to the patterns that produce it.
 * {@link #invalidatePatterns()} drops the index so it is rebuilt on next use.
 */
public final class CraftingService {
    private final Network network;
    /**
     * Both maps are built together by ensureIndex and cleared together, so they are either both
     * null or both built.
     */
    private @Nullable Map<ItemKey, List<PatternRef>> byOutput;
    private @Nullable Map<EncodedPattern, List<PatternRef>> byPattern;
    /** Crafting CPUs sorted by position, built once on first use. */
    private @Nullable List<CraftingProcessorBlockEntity> processorsInOrder;

    public record PatternRef(PatternDetails details, PatternHost host) {
    }

    public CraftingService(Network network) {
        this.network = network;
    }

    /** Drops the pattern index so the crafter list and the craftable set are rebuilt next time. */
    public void invalidatePatterns() {
        this.byOutput = null;
        this.byPattern = null;
    }

    private void ensureIndex() {
        // Only byOutput is checked because byPattern is always set in the same call.
        if (this.byOutput != null) return;
        this.byOutput = new HashMap<>();
        this.byPattern = new HashMap<>();
        for (PatternHost host : PatternHost.all(this.network)) {
            for (PatternDetails p : host.getPatterns()) {
                PatternRef ref = new PatternRef(p, host);
                // byPattern keeps every host of a pattern, duplicates included, so findIdleHost
                // can try each host in turn.
                this.byPattern.computeIfAbsent(p.encoded(), k -> new ArrayList<>()).add(ref);
                // A pattern with no outputs has a null primary output, and HashMap accepts it as a
                // key, so such patterns are indexed under null.
                List<PatternRef> list = this.byOutput.computeIfAbsent(p.primaryOutput(), k -> new ArrayList<>());
                // byOutput keeps one entry per distinct PatternDetails, so the same pattern on two
                // hosts is listed once by patternsFor.
                if (list.stream().noneMatch(r -> r.details().equals(p))) list.add(ref); // skip duplicate patterns
            }
        }
    }

    /** Keys this network's patterns can craft themselves (ignores external crafters). */
    public Set<ItemKey> nativeCraftableKeys() {
        ensureIndex();
        // This view is over the current map; after invalidatePatterns it keeps showing the old
        // index, not the rebuilt one.
        return Collections.unmodifiableSet(this.byOutput.keySet());
    }

    /**
     * Keys the network can craft: native patterns plus whatever attached external systems know how to
     * craft. The native index is cached; the external crafters are asked each call.
     */
    public Set<ItemKey> craftableKeys() {
        ensureIndex();
        List<ExternalCrafter> external = externalCrafters();
        // With no external crafters, the native key set is returned directly without copying.
        if (external.isEmpty()) return Collections.unmodifiableSet(this.byOutput.keySet());

        // Copy first so that adding external keys never writes into the cached index.
        Set<ItemKey> all = new HashSet<>(this.byOutput.keySet());
        for (ExternalCrafter c : external) all.addAll(c.craftables());
        return Collections.unmodifiableSet(all);
    }

    /** Every external crafter currently attached (recomputed per call). */
    public List<ExternalCrafter> externalCrafters() {
        List<ExternalCrafter> out = new ArrayList<>();
        for (ExternalCrafter.Provider p : this.network.nodesOf(ExternalCrafter.Provider.class)) p.provideCrafters(out::add);
        return out;
    }

    /**
     * The external crafter that can produce {@code target}, or {@code null} when native patterns craft it
     * or no external system claims it. Native always wins, so this returns {@code null} whenever
     * {@link #patternsFor} is non-empty.
     */
    public @Nullable ExternalCrafter externalFor(ItemKey target) {
        // Native patterns win, so external crafters are only asked when none exists.
        if (!patternsFor(target).isEmpty()) return null;
        // When several crafters claim the target, the first in node order wins.
        for (ExternalCrafter c : externalCrafters()) if (c.craftables().contains(target)) return c;
        return null;
    }

    public boolean canCraft(ItemKey key) {
        return !patternsFor(key).isEmpty() || externalFor(key) != null;
    }

    /** Patterns that produce {@code key}, highest priority first (index order breaks ties). */
    public List<PatternDetails> patternsFor(ItemKey key) {
        ensureIndex();
        List<PatternRef> refs = this.byOutput.get(key);
        if (refs == null) return List.of();
        List<PatternDetails> out = new ArrayList<>(refs.size());
        for (PatternRef r : refs) out.add(r.details());
        // List.sort is stable, so ties keep index order. For example, priorities 5, 0, 5 come out
        // as the first 5, then the second 5, then 0.
        out.sort(Comparator.comparingInt((PatternDetails d) -> d.encoded().priority()).reversed());
        return out;
    }

    /** Resolves an encoded pattern to a live {@link PatternDetails}. Null if gone. */
    public @Nullable PatternDetails resolve(EncodedPattern pattern) {
        ensureIndex();
        List<PatternRef> refs = this.byPattern.get(pattern);
        // Every ref under one key holds the same encoded pattern, so the first host's details
        // serve for all.
        return refs == null || refs.isEmpty() ? null : refs.get(0).details();
    }

    /** The first idle {@link PatternHost} that can run {@code pattern}, in index order, or null if none free. */
    public @Nullable PatternHost findIdleHost(PatternDetails pattern) {
        ensureIndex();
        List<PatternRef> refs = this.byPattern.get(pattern.encoded());
        if (refs == null) return null;
        // Hosts are tried in index order, so the earliest idle one is picked even when later ones
        // are idle too.
        for (PatternRef r : refs) if (!r.host().isBusy()) return r.host();
        return null;
    }

    /** All crafting processors on this network. */
    public List<CraftingProcessorBlockEntity> processors() {
        return this.network.nodesOf(CraftingProcessorBlockEntity.class);
    }

    /** Plans (without committing) how to craft {@code amount} of {@code target}, against current stock. */
    public CraftingPlan plan(ItemKey target, long amount) {
        // An external target skips native planning entirely. The predicate lets the planner see
        // which other keys an external crafter claims.
        ExternalCrafter external = externalFor(target);
        if (external != null) return CraftingPlan.external(target, amount, external.name().getString());
        return new CraftingPlanner(this::patternsFor, this.network.storage().computeInventory(),
                k -> externalFor(k) != null).plan(target, amount);
    }

    /** Result of {@link #submit}. The message is a translatable component, safe to send to the client. */
    public sealed interface SubmitResult permits SubmitResult.Started, SubmitResult.Failed, SubmitResult.Delegated {
        record Started(UUID jobId) implements SubmitResult {
        }

        /** The order was handed to an external crafter; no native job was started. */
        record Delegated(Component message) implements SubmitResult {
        }

        record Failed(Component reason) implements SubmitResult {
        }
    }

    /**
     * Starts crafting {@code amount} of {@code target} on the processor with the most free slots. Items
     * consumed up-front are recorded on the job so they refund if cancelled.
     */
    public SubmitResult submit(ItemKey target, long amount, @Nullable UUID requester) {
        // Zero or negative amounts are rejected before any external order or extraction happens.
        if (amount <= 0) return new SubmitResult.Failed(Component.translatable("nexus_systems.craft.error.amount"));

        // An external crafter claims the target: hand the order off and don't touch Nexus's own
        // processors. Native patterns always win (see externalFor).
        ExternalCrafter external = externalFor(target);
        if (external != null) {
            if (!external.order(target, amount, requester)) {
                return new SubmitResult.Failed(Component.translatable("nexus_systems.craft.error.external", external.name()));
            }
            // Not a job we track, so there's no id.
            return new SubmitResult.Delegated(Component.translatable("nexus_systems.craft.external.sent",
                    external.name(), amount, target.displayStack().getHoverName()));
        }

        CraftingProcessorBlockEntity cpu = null;
        // Starting at 0 means a processor with no free slots is never chosen. On a tie, the first
        // one in processors() order is kept.
        int bestFree = 0;
        for (CraftingProcessorBlockEntity p : processors()) {
            // For example, a tier allowing 4 jobs with 3 already running leaves 1 free.
            int free = p.tier().jobs - p.jobs().size();
            if (free > bestFree) {
                bestFree = free;
                cpu = p;
            }
        }
        if (cpu == null) return new SubmitResult.Failed(Component.translatable("nexus_systems.craft.error.no_processor"));

        // The plan is made only after a processor is found, against stock as it stands now.
        CraftingPlan plan = plan(target, amount);
        if (!plan.success()) {
            return new SubmitResult.Failed(Component.translatable(plan.tooComplex()
                    ? "nexus_systems.craft.error.complex" : "nexus_systems.craft.error.missing"));
        }

        KeyCounter extracted = new KeyCounter();
        boolean complete = true;
        // Extraction stops at the first shortfall. Whatever was already pulled stays in the
        // extracted counter.
        for (Object2LongMap.Entry<ItemKey> e : plan.used().entries()) {
            long got = this.network.storage().extract(e.getKey(), e.getLongValue(), false);
            extracted.add(e.getKey(), got);
            if (got < e.getLongValue()) { complete = false; break; }
        }

        // The job records what was actually extracted, so any refund matches what left storage.
        CraftingJob job = CraftingJob.fromPlan(plan, requester, extracted, this.network.level().getGameTime());
        // The job is still started, so a partial extraction is refunded through the processor.
        if (!complete) job.state = CraftingJob.State.CANCELLING; // ingredients vanished mid-submit: refund then cancel
        cpu.startJob(job);
        return complete ? new SubmitResult.Started(job.id)
                : new SubmitResult.Failed(Component.translatable("nexus_systems.craft.error.changed"));
    }

    /**
     * Accepts returned items: whatever running jobs still await of {@code key} is credited to them first,
     * the rest goes into network storage. Returns how much was accepted in total.
     */
    public long acceptReturn(ItemKey key, long amount, boolean simulate) {
        long taken = claimReturn(key, amount, simulate);
        // Only what jobs did not take goes to storage. The total can be less than amount if
        // storage refuses some of it.
        return taken + this.network.storage().insert(key, amount - taken, simulate);
    }

    /** Offers {@code amount} of {@code key} to the oldest running jobs still awaiting it; returns how much was taken. */
    public long claimReturn(ItemKey key, long amount, boolean simulate) {
        if (amount <= 0) return 0;
        long left = amount;
        for (Waiting w : waitingFor(key)) {
            // Each job takes no more than it still awaits and no more than is left.
            long take = Math.min(w.job().awaiting.get(key), left);
            if (take <= 0) continue;
            if (!simulate) w.cpu().credit(w.job(), key, take);
            left -= take;
            // Jobs later in the list get nothing once the amount is used up.
            if (left <= 0) break;
        }
        return amount - left;
    }

    /**
     * The running jobs currently waiting on {@code key}, oldest first. Processors are walked in position
     * order; that order is cached on first use.
     */
    private record Waiting(CraftingProcessorBlockEntity cpu, CraftingJob job) {
    }

    private List<Waiting> waitingFor(ItemKey key) {
        if (processorsInOrder == null) {
            // The position-sorted list is built once. Processors removed since then are skipped
            // below.
            processorsInOrder = processors();
            processorsInOrder.sort(Comparator.comparing(BlockEntity::getBlockPos));
        }
        List<Waiting> out = new ArrayList<>();
        for (CraftingProcessorBlockEntity cpu : processorsInOrder) {
            if (cpu.isRemoved()) continue;
            for (CraftingJob job : cpu.jobs()) {
                if (job.state == CraftingJob.State.RUNNING && job.awaiting.get(key) > 0) {
                    out.add(new Waiting(cpu, job));
                }
            }
        }
        // The sort is stable, so jobs created in the same tick keep processor position order.
        out.sort(Comparator.comparingLong(w -> w.job().createdAt));
        return out;
    }

    // ------------------------------------------------------------------------
    // Delivery watching. {@link #acceptReturn} only sees items handed back directly; items that reach
    // storage by other routes would never be credited to the job waiting on them.
    //
    // So the counts of every item a running job awaits are watched, and growth not explained by noted
    // movement is claimed for the waiting jobs. Throttled, and skipped while nothing is awaited.
    // ------------------------------------------------------------------------

    /** One materials scan per this many ticks at most. */
    private static final int WATCH_TICKS = 20;
    /** Counting is capped so a huge stockpile doesn't have to be summed exactly. */
    private static final long COUNT_LIMIT = Integer.MAX_VALUE;

    /** Item -> count we expect to find when nothing has moved. */
    private final Object2LongOpenHashMap<ItemKey> watchedCount = new Object2LongOpenHashMap<>();
    /**
     * Item -> movement noted since the last scan via {@link #noteMoved}. Subtracted from the delta, so
     * none of it is mistaken for a return.
     */
    private final Object2LongOpenHashMap<ItemKey> watchedMoved = new Object2LongOpenHashMap<>();
    /**
     * MIN_VALUE marks "never scanned" and is tested explicitly. Subtracting it from a game time
     * would overflow.
     */
    private long watchedAt = Long.MIN_VALUE;
    /** Storage layout version, so the baseline is re-taken whenever the layout changes. */
    private int watchedLayout = -1;

    private long countInStorage(ItemKey key) {
        // A simulated extract capped at COUNT_LIMIT. Any stock above the cap reads as the cap, so
        // growth beyond it goes unseen.
        return this.network.storage().extract(key, COUNT_LIMIT, true);
    }

    /** Opens the watch on {@code key} at its current count. */
    public void startWatching(ItemKey key) {
        syncLayout();
        // A key already watched keeps its existing baseline.
        if (this.watchedCount.containsKey(key)) return;
        this.watchedCount.put(key, countInStorage(key));
        this.watchedMoved.put(key, 0L);
    }

    private void syncLayout() {
        int layout = this.network.storage().layoutVersion();
        // The initial -1 makes the first call adopt the current layout.
        if (layout == this.watchedLayout) return;
        this.watchedLayout = layout;
        // The layout changed: every count is stale at once. Watch again rather than diff.
        this.watchedCount.clear();
        this.watchedMoved.clear();
    }

    /** Records movement of a watched {@code key}, so it isn't mistaken for a return on the next scan. */
    public void noteMoved(ItemKey key, long delta) {
        // Movement of unwatched keys is ignored, so watchedMoved never holds a key without a
        // baseline.
        if (this.watchedCount.containsKey(key)) this.watchedMoved.addTo(key, delta);
    }

    /** Scans for machine returns and credits them back to their jobs. Cheap to call; throttled internally. */
    public void watchReturns(long gameTime) {
        // At most one pass per WATCH_TICKS. For example, after a scan at tick 100 the next runs at
        // tick 120 or later.
        if (this.watchedAt != Long.MIN_VALUE && gameTime - this.watchedAt < WATCH_TICKS) return;
        this.watchedAt = gameTime;

        Set<ItemKey> awaited = new HashSet<>();
        for (CraftingProcessorBlockEntity cpu : processors()) {
            for (CraftingJob job : cpu.jobs()) {
                if (job.state == CraftingJob.State.RUNNING) awaited.addAll(job.awaiting.keys());
            }
        }
        // Watches are pruned before the empty check, so they close as soon as no running job
        // awaits the item.
        this.watchedCount.keySet().retainAll(awaited);
        this.watchedMoved.keySet().retainAll(awaited);
        if (awaited.isEmpty()) return; // no workload open: nothing to watch, no storage pass

        // If the layout changed, every key is re-baselined in this pass instead of diffed.
        syncLayout();
        for (ItemKey key : awaited) {
            // A new watch only takes a baseline. Its growth is measured from the next pass.
            if (!this.watchedCount.containsKey(key)) { startWatching(key); continue; }

            long now = countInStorage(key);
            // For example, a baseline of 10, a count now of 25 and 5 noted as moved give a growth
            // of 10.
            long grown = now - this.watchedCount.getLong(key) - this.watchedMoved.getLong(key);
            // The baseline and noted movement are reset on every pass, even when nothing grew.
            this.watchedCount.put(key, now);
            this.watchedMoved.put(key, 0L);
            if (grown <= 0) continue;

            // Only what a job is genuinely still waiting on; any surplus stays in storage.
            long wanted = claimReturn(key, grown, true);
            if (wanted <= 0) continue;
            // Storage may yield less than wanted. Only what was actually extracted is credited.
            long got = this.network.storage().extract(key, wanted, false);
            long taken = claimReturn(key, got, false);
            if (taken < got) network.storage().insert(key, got - taken, false); // the gap closed meanwhile
        }
    }

    /** True when an external crafter or one of this network's crafting CPUs is currently producing {@code key}. */
    public boolean isCrafting(ItemKey key) {
        for (ExternalCrafter c : externalCrafters()) if (c.isCrafting(key)) return true;
        return isCraftingHere(key);
    }

    /** True when this network's own crafting CPUs are producing {@code key} (ignoring external crafters). */
    public boolean isCraftingHere(ItemKey key) {
        for (CraftingProcessorBlockEntity cpu : processors()) {
            for (CraftingJob job : cpu.jobs()) {
                // Only RUNNING jobs count as producing the item.
                if (job.state == CraftingJob.State.RUNNING && job.target.equals(key)) return true;
            }
        }
        return false;
    }

    /** Total units of {@code key} still awaited by this network's own running jobs. */
    public long awaitedAmount(ItemKey key) {
        long sum = 0;
        for (CraftingProcessorBlockEntity cpu : processors()) {
            for (CraftingJob job : cpu.jobs()) {
                if (job.state == CraftingJob.State.RUNNING) sum += job.awaiting.get(key);
            }
        }
        return sum;
    }

    /** Summaries of every job across all processors, for the client job list. */
    public List<JobSummary> jobSummaries() {
        List<JobSummary> out = new ArrayList<>();
        for (CraftingProcessorBlockEntity cpu : processors()) out.addAll(cpu.summaries());
        return out;
    }
}
