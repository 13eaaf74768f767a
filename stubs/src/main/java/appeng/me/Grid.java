// Stand-in for AE2's grid: the nodes of adjacent AE2 blocks as one, with the storage they mount; AE2's autocrafting stays plain (no CPUs).
package appeng.me;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The nodes of AE2 blocks standing side by side (each found through its block's in-world node host
 * capability) are one grid; a node that joins merges the grids around it, a node that leaves may
 * split its grid. The storage service is every storage the nodes' {@link IStorageProvider} services
 * mount. AE2's autocrafting is a plain stand-in: no crafting CPUs exist here, so the craftables are
 * what the nodes' {@link ICraftingProvider} services emit, nothing can be planned and no job runs.
 */
final class Grid implements IGrid, IStorageService, ICraftingService {
    private final Set<ManagedGridNode<?>> nodes = new LinkedHashSet<>();

    /** Puts a newly created node in one grid with the grids of the nodes beside it. */
    static void join(ManagedGridNode<?> node) {
        Grid grid = new Grid();
        grid.take(node);
        for (Direction d : Direction.values()) {
            IInWorldGridNodeHost host = node.level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST,
                    node.pos.relative(d), d.getOpposite());
            IGridNode other = host == null ? null : host.getGridNode(d.getOpposite());
            if (other != null && other.getGrid() instanceof Grid old && old != grid) {
                for (ManagedGridNode<?> n : List.copyOf(old.nodes)) grid.take(n);
            }
        }
    }

    /** Takes the node out of its grid; the nodes left form one grid per group still side by side. */
    static void leave(ManagedGridNode<?> node) {
        Set<ManagedGridNode<?>> left = new LinkedHashSet<>(node.grid.nodes);
        left.remove(node);
        while (!left.isEmpty()) {
            Grid grid = new Grid();
            List<ManagedGridNode<?>> todo = new ArrayList<>(List.of(left.iterator().next()));
            while (!todo.isEmpty()) {
                ManagedGridNode<?> n = todo.remove(todo.size() - 1);
                if (!left.remove(n)) continue;
                grid.take(n);
                for (ManagedGridNode<?> m : left) {
                    if (m.level == n.level && m.pos.distSqr(n.pos) == 1) todo.add(m);
                }
            }
        }
    }

    private void take(ManagedGridNode<?> node) {
        nodes.add(node);
        node.grid = this;
        node.gridChanged();
    }

    private <S> List<S> services(Class<S> type) {
        List<S> out = new ArrayList<>();
        for (ManagedGridNode<?> n : nodes) out.addAll(n.services(type));
        return out;
    }

    @Override public IStorageService getStorageService() { return this; }

    @Override public ICraftingService getCraftingService() { return this; }

    @Override public int size() { return nodes.size(); }

    /** Every mounted storage as one: inserts fill them in mount order, extracts drain them in order. */
    @Override
    public MEStorage getInventory() {
        // Mounted storages are used in mount order here, while AE2's network storage orders them
        // by priority.
        List<MEStorage> mounted = new ArrayList<>();
        for (IStorageProvider p : services(IStorageProvider.class)) p.mountInventories(mounted::add);
        return new MEStorage() {
            @Override
            public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
                long done = 0;
                for (MEStorage s : mounted) if (done < amount) done += s.insert(what, amount - done, mode, source);
                return done;
            }

            @Override
            public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
                long done = 0;
                for (MEStorage s : mounted) if (done < amount) done += s.extract(what, amount - done, mode, source);
                return done;
            }

            @Override
            public void getAvailableStacks(KeyCounter out) {
                for (MEStorage s : mounted) s.getAvailableStacks(out);
            }

            @Override
            public Component getDescription() {
                return Component.literal("ME network");
            }
        };
    }

    @Override
    public Set<AEKey> getCraftables(Predicate<AEKey> filter) {
        Set<AEKey> out = new HashSet<>();
        for (ICraftingProvider p : services(ICraftingProvider.class)) {
            for (AEKey k : p.getEmitableItems()) if (filter.test(k)) out.add(k);
        }
        return out;
    }

    @Override
    public boolean isCraftable(AEKey what) {
        return getCraftables(k -> true).contains(what);
    }

    /** Without patterns nothing can be planned: the plan is a simulation missing all it was asked. */
    @Override
    public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester requester,
            AEKey what, long amount, CalculationStrategy strategy) {
        // Every calculation here finishes at once as a simulation that lacks the whole amount,
        // while AE2 plans from patterns on a separate thread.
        KeyCounter missing = new KeyCounter();
        missing.add(what, amount);
        return CompletableFuture.completedFuture(new ICraftingPlan() {
            @Override public boolean simulation() { return true; }

            @Override public KeyCounter missingItems() { return missing; }
        });
    }

    @Override
    public ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requester,
            @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource source) {
        // Every submission fails here, with INCOMPLETE_PLAN for a simulation and NO_CPU_FOUND
        // otherwise, while AE2 can start the job on a crafting CPU.
        return new ICraftingSubmitResult() {
            @Override public boolean successful() { return false; }

            @Override public CraftingSubmitErrorCode errorCode() {
                return job.simulation() ? CraftingSubmitErrorCode.INCOMPLETE_PLAN : CraftingSubmitErrorCode.NO_CPU_FOUND;
            }
        };
    }

    @Override
    public Collection<ICraftingCPU> getCpus() {
        // This stub never has crafting CPUs, while in AE2 crafting units form them.
        return List.of();
    }

    @Override
    public boolean isRequestingAny() {
        return false;
    }

    @Override
    public long getRequestedAmount(AEKey what) {
        return 0;
    }
}
