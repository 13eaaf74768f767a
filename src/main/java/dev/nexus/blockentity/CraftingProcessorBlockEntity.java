package dev.nexus.blockentity;

import dev.nexus.block.CraftingProcessorBlock;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.crafting.CraftingJob;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.ExternalCrafter;
import dev.nexus.core.crafting.JobRef;
import dev.nexus.core.crafting.JobSummary;
import dev.nexus.core.crafting.PatternDetails;
import dev.nexus.core.crafting.PatternHost;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.menu.ProcessorMenu;
import dev.nexus.net.JobFinishedPayload;
import dev.nexus.registry.NexusBlockEntities;
import dev.nexus.registry.NexusTriggers;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Network node that runs up to tier().jobs crafting jobs at once. Each job buffers its items here
 * until they are returned to the grid or dropped.
 */
public final class CraftingProcessorBlockEntity extends NetworkNodeBlockEntity
        implements ServerTicking, MenuProvider, DropsContents {

    /** Result of pushing a crafted stack back to the CPU. */
    public enum Delivery {
        /** Buffered into the job. */
        ACCEPTED,
        /** The job (or the CPU) is gone; the caller keeps the items. */
        JOB_GONE,
        /** The CPU could not be read yet (chunk unloaded); retry later. */
        UNREACHABLE
    }

    /**
     * The live job list, in start order. flush() removes entries from it, so the tick loop
     * iterates a copy.
     */
    private final List<CraftingJob> jobs = new ArrayList<>();

    public CraftingProcessorBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.CRAFTING_PROCESSOR.get(), pos, state);
    }

    /**
     * Falls back to BASIC when the block state no longer holds a CraftingProcessorBlock.
     */
    public CraftingProcessorBlock.Tier tier() {
        return getBlockState().getBlock() instanceof CraftingProcessorBlock b
                ? b.tier() : CraftingProcessorBlock.Tier.BASIC;
    }

    /** True when no jobs are running on this CPU. */
    public boolean isIdle() {
        return jobs.isEmpty();
    }

    /** True when the CPU can accept another concurrent order. */
    public boolean hasFreeSlot() {
        return jobs.size() < tier().jobs;
    }

    public List<CraftingJob> jobs() {
        return Collections.unmodifiableList(jobs);
    }

    private @Nullable CraftingJob find(UUID id) {
        for (CraftingJob j : jobs) {
            if (j.id.equals(id)) return j;
        }
        return null;
    }

    /**
     * Does not check hasFreeSlot(); callers must do that before starting a job.
     */
    public void startJob(CraftingJob newJob) {
        jobs.add(newJob);
        setChanged();
    }

    /** Cancel a job: stop dispatching and drain its buffer back to the grid. */
    public boolean cancel(UUID jobId) {
        CraftingJob job = find(jobId);
        if (job == null) return false;
        // Clearing awaiting makes credit() ignore late processing returns. Clearing fromLinked
        // stops further pulls and orders. inflight is kept, so crafts already pushed still land
        // and are drained.
        job.state = CraftingJob.State.CANCELLING;
        job.awaiting.clear();
        job.fromLinked.clear();
        setChanged();
        return true;
    }

    /**
     * Resolve the CPU a machine reported against and buffer its output stacks. The
     * static entry point machine-completion callbacks call: it tolerates an unloaded
     * chunk (returns {@link Delivery#UNREACHABLE} so the caller keeps the items and
     * retries) — unlike a bare {@code getBlockEntity}, which would return null and
     * conflate "gone" with "not loaded yet".
     */
    public static Delivery deliverCraft(Level level, JobRef ref, List<ItemStack> outputs) {
        // Checked before getBlockEntity so an unloaded CPU is not mistaken for a removed one.
        if (!level.isLoaded(ref.cpuPos())) return Delivery.UNREACHABLE;
        if (!(level.getBlockEntity(ref.cpuPos()) instanceof CraftingProcessorBlockEntity cpu)) {
            return Delivery.JOB_GONE;
        }
        CraftingJob job = cpu.find(ref.jobId());
        if (job == null) return Delivery.JOB_GONE;
        for (ItemStack s : outputs) {
            if (!s.isEmpty()) job.buffer.add(ItemKey.of(s), s.getCount());
        }
        // Each delivery counts as one craft, however many stacks it carries. The clamp keeps an
        // extra or late delivery from driving inflight below zero.
        job.inflight = Math.max(0, job.inflight - 1);
        cpu.setChanged();
        return Delivery.ACCEPTED;
    }

    /**
     * A watched processing output was inserted into the grid: credit it against the
     * job's remaining deficit. Amounts that exceed the deficit are ignored — we never
     * over-credit a job.
     */
    public void credit(CraftingJob job, ItemKey key, long amount) {
        // Only jobs still in the live list are credited; the tick loop iterates a copy.
        final long take = Math.min(amount, job.awaiting.get(key));
        // take <= 0 covers a key this job is not awaiting and a non-positive amount.
        if (take <= 0 || !jobs.contains(job)) return;
        job.awaiting.remove(key, take);
        job.buffer.add(key, take);
        job.received.add(key, take); // monotonic progress for the plan view
        setChanged();
    }

    @Override
    public void serverTick() {
        // An idle CPU returns before any network lookup.
        if (jobs.isEmpty()) return;
        Network network = getNetwork();
        if (network == null) return;
        boolean changed = false;
        // Refresh return watches before any job touches them.
        network.crafting().watchReturns(level.getGameTime());
        // The budget applies to each job separately: run() counts from zero, so three jobs may
        // push up to three times this per tick.
        int pushes = tier().pushesPerTick;
        for (CraftingJob job : List.copyOf(jobs)) { // copy: flush may remove from the live list
            // The switch expression must cover every State constant, so a new state needs a branch
            // here.
            changed |= switch (job.state) {
                case RUNNING -> run(network, job, pushes);
                case COMPLETING, CANCELLING -> flush(network, job);
            };
        }
        if (changed) {
            setChanged();
        }
    }

    /** Pull satisfied external (non-pattern) deficits into the buffer; order unclaimed ones. */
    private boolean pullLinked(Network network, CraftingJob job) {
        if (job.fromLinked.isEmpty()) return false;
        boolean changed = false;
        // Keys are copied because remove() may shrink fromLinked during the loop.
        for (ItemKey key : new ArrayList<>(job.fromLinked.keys())) {
            long got = network.storage().extract(key, job.fromLinked.get(key), false);
            if (got > 0) {
                job.fromLinked.remove(key, got);
                job.buffer.add(key, got);
                changed = true;
            }
        }
        // Re-order the unclaimed remainder at most every 400 ticks, skipping keys
        // the external crafter is already working on.
        long now = level.getGameTime();
        // Long.MIN_VALUE means never ordered. It is tested explicitly because now - Long.MIN_VALUE
        // overflows to a negative value and would never reach 400.
        if (!job.fromLinked.isEmpty() && (job.linkedOrderedAt == Long.MIN_VALUE
                || now - job.linkedOrderedAt >= 400L)) {
            job.linkedOrderedAt = now;
            for (ItemKey key : job.fromLinked.keys()) {
                ExternalCrafter crafter = network.crafting().externalFor(key);
                // With no external crafter for a key, the job just waits for the item to show up
                // in storage.
                if (crafter != null && !crafter.isCrafting(key)) {
                    crafter.order(key, job.fromLinked.get(key), job.requester);
                }
            }
        }
        return changed;
    }

    /** Dispatch pushable crafting steps to idle hosts. */
    private boolean run(Network network, CraftingJob job, int maxPushes) {
        CraftingService service = network.crafting();
        // Pulling first lets items taken from storage feed pushes in the same tick.
        boolean changed = pullLinked(network, job);

        int pushes = 0;
        for (CraftingJob.Task task : job.tasks) {
            if (task.remaining <= 0) continue;
            PatternDetails details = service.resolve(task.pattern);
            // A pattern that does not resolve is skipped for this tick and tried again on the
            // next.
            if (details == null) continue;

            while (task.remaining > 0 && pushes < maxPushes && details.hasInputs(job.buffer)) {
                PatternHost host = service.findIdleHost(details);
                // The inputs removed from the buffer come from exec, not from details.
                PatternDetails exec = details.concrete(job.buffer);
                if (host == null || exec == null) break; // no machine or inputs for this step; wait

                // Start watching a processing output BEFORE pushing so even a
                // same-tick return is seen.
                if (!details.isCrafting()) {
                    for (PatternDetails.Amount out : details.outputs()) {
                        service.startWatching(out.key());
                    }
                }

                // The JobRef carries this CPU's position and the job id; deliverCraft uses it to
                // find the job again.
                if (!host.pushPattern(exec, new JobRef(worldPosition, job.id))) {
                    break; // busy or rejected; re-select next tick
                }
                // Inputs leave the buffer only after the host accepted the push, so a rejected
                // push costs nothing.
                for (PatternDetails.Amount in : exec.inputs()) {
                    job.buffer.remove(in.key(), in.amount());
                }
                task.remaining -= 1;
                pushes++;
                changed = true;

                if (details.isCrafting()) {
                    // Crafting results come back through deliverCraft.
                    job.inflight++;
                } else {
                    for (PatternDetails.Amount out : details.outputs()) {
                        // Example: a pattern yielding 4 per push, pushed 3 times, leaves 12
                        // awaited.
                        job.awaiting.add(out.key(), out.amount());
                    }
                }
            }
        }

        // All work dispatched, every craft delivered, and everything pulled →
        // start returning the output to the grid.
        if (job.allDispatched() && job.inflight == 0 && job.awaiting.isEmpty()
                && job.fromLinked.isEmpty()) {
            job.state = CraftingJob.State.COMPLETING;
            changed = true;
        }
        return changed;
    }

    /**
     * Insert buffered items back into the grid (COMPLETING), or drain a cancelled
     * job's buffer back to storage (CANCELLING).
     */
    private boolean flush(Network network, CraftingJob job) {
        boolean changed = false;
        // Keys are copied because remove() may drop entries while iterating.
        List<ItemKey> keys = new ArrayList<>(job.buffer.keys());
        for (ItemKey key : keys) {
            // A partial insert leaves the rest buffered; it is retried next tick and the job stays
            // until the buffer is empty.
            long inserted = network.storage().insert(key, job.buffer.get(key), false);
            if (inserted > 0) {
                job.buffer.remove(key, inserted);
                changed = true;
            }
        }
        // A cancelled job must also wait for in-flight crafts to land back before
        // it is retired, so no late stack is stranded.
        boolean waiting = job.state == CraftingJob.State.CANCELLING && job.inflight > 0;
        if (job.buffer.isEmpty() && !waiting) {
            // Only a COMPLETING job reports done; a cancelled one reports not done.
            notifyRequester(job, job.state == CraftingJob.State.COMPLETING);
            // This removal from the live list is why serverTick iterates a copy.
            jobs.remove(job);
            changed = true;
        }
        return changed;
    }

    /** Tell the requester their order either finished or was cancelled. */
    private void notifyRequester(CraftingJob job, boolean done) {
        // There is no retry: the job is removed right after, so an absent or offline requester is
        // never told.
        if (job.requester == null || level == null || level.getServer() == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(job.requester);
        if (player == null) return; // offline
        PacketDistributor.sendToPlayer(player, new JobFinishedPayload(
                job.target.displayStack(), job.amount, done));
        if (done) {
            NexusTriggers.ORDER_COMPLETED.get().trigger(player);
        }
    }

    // --- spec screen data --------------------------------------------------------

    /** A lightweight job description for the CPU spec screen. */
    public List<JobSummary> summaries() {
        List<JobSummary> out = new ArrayList<>();
        for (CraftingJob job : jobs) {
            out.add(summary(job));
        }
        return out;
    }

    private JobSummary summary(CraftingJob job) {
        List<JobSummary.Step> steps = new ArrayList<>();
        for (CraftingJob.Task t : job.tasks) {
            ItemKey out = t.pattern.primaryOutput();
            // Tasks whose pattern has no primary output are left off the screen.
            if (out == null) continue;
            if (t.pattern.processing()) {
                // Processing progress comes from the received outputs, which only
                // grow: remaining = expected - received, still busy while awaited.
                long perCraft = 0;
                for (EncodedPattern.Entry e : t.pattern.outputs()) {
                    if (e.key().equals(out)) perCraft += e.count();
                }
                // Example: total 5 with 2 per craft gives expected 10. max(1, …) keeps expected at
                // least total when no output entry matches.
                long expected = t.total * Math.max(1, perCraft);
                // received is counted per item key across the whole job, so the clamp keeps the
                // remaining count from going negative.
                long received = Math.min(expected, job.received.get(out));
                steps.add(new JobSummary.Step(out, expected - received, expected,
                        job.awaiting.get(out) > 0));
            } else {
                steps.add(new JobSummary.Step(out, t.remaining, t.total, false));
            }
        }
        for (Object2LongMap.Entry<ItemKey> e : job.fromLinked.entries()) {
            // Linked deficits show their remaining amount as both remaining and total, always
            // marked busy.
            steps.add(new JobSummary.Step(e.getKey(), e.getLongValue(), e.getLongValue(), true));
        }
        return new JobSummary(job.id, worldPosition, job.target, job.amount,
                job.state.ordinal(), job.doneCrafts(), job.totalCrafts(), steps);
    }

    // --- screen + container ------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ProcessorMenu(id, inv, this);
    }

    @Override
    public void dropContents(Level level, BlockPos pos) {
        for (CraftingJob job : jobs) {
            // Virtual keys go back into the network; whatever doesn't fit drops as a capsule.
            KeyCounter buffer = job.buffer;
            for (Object2LongMap.Entry<ItemKey> e : buffer.entries()) {
                if (VirtualKeys.isVirtual(e.getKey())) {
                    Network network = getNetwork();
                    // With no network the whole virtual amount drops as a capsule.
                    long back = network == null ? 0
                            : network.storage().insert(e.getKey(), e.getLongValue(), false);
                    if (back < e.getLongValue()) {
                        Containers.dropItemStack(level,
                                pos.getX(), pos.getY(), pos.getZ(),
                                VirtualKeys.capsule(e.getKey(),
                                        e.getLongValue() - back));
                    }
                    continue;
                }
                long left = e.getLongValue();
                while (left > 0) {
                    // Example: 150 of an item that stacks to 64 drops as 64, 64 and 22. The int
                    // cast is bounded by maxStackSize.
                    int n = (int) Math.min(left, e.getKey().maxStackSize());
                    Containers.dropItemStack(level,
                            pos.getX(), pos.getY(), pos.getZ(), e.getKey().toStack(n));
                    left -= n;
                }
            }
        }
        // Jobs are dropped without notifying requesters. Later deliveries for them get JOB_GONE.
        jobs.clear();
    }

    // --- persistence -------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        HolderLookup.Provider registries = NbtBridge.registries(this);
        CompoundTag tag = new CompoundTag();
        super.saveAdditional(output);
        ListTag list = new ListTag();
        for (CraftingJob job : jobs) {
            list.add(job.save(registries));
        }
        // Read back under the same "jobs" key by loadAdditional.
        tag.put("jobs", list);
        output.store(tag);
    }

    private void addLoaded(@Nullable CraftingJob job) {
        // Jobs that failed to decode are skipped.
        if (job != null) jobs.add(job);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        HolderLookup.Provider registries = input.lookup();
        CompoundTag tag = NbtBridge.readAll(input);
        super.loadAdditional(input);
        // Cleared so a reload replaces the jobs instead of appending to them.
        jobs.clear();
        // Migrate a legacy single-"job" save into the list. A payload that cannot be
        // decoded yields null and is dropped instead of failing the whole load.
        if (tag.contains("job")) {
            addLoaded(CraftingJob.load(tag.getCompoundOrEmpty("job"), registries));
        }
        // When both the legacy "job" and the "jobs" list are present, both are loaded.
        for (Tag t : tag.getListOrEmpty("jobs")) {
            // Every list entry must be a compound tag.
            addLoaded(CraftingJob.load((CompoundTag) t, registries));
        }
    }
}
