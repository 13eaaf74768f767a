// Stand-in for AE2's managed grid node: a node of its own grid, whose services are the ones its owner added.
package appeng.me;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The node an owner configures, then creates once it is in a level. There are no other AE2 devices
 * here to connect to, so the node forms a grid of its own: the grid's storage is what the node's
 * {@link IStorageProvider} services mount, its craftables are what its {@link ICraftingProvider}
 * services emit, and it has no crafting CPUs. The node keeps no saved state of its own.
 */
public final class ManagedGridNode<T> implements IManagedGridNode {
    private final T owner;
    private final IGridNodeListener<T> listener;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    @Nullable
    private Node node;

    public ManagedGridNode(T owner, IGridNodeListener<T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override public IManagedGridNode setInWorldNode(boolean inWorld) { return this; }

    @Override public IManagedGridNode setTagName(String tagName) { return this; }

    @Override public IManagedGridNode setIdlePowerUsage(double usagePerTick) { return this; }

    @Override public IManagedGridNode setVisualRepresentation(ItemLike item) { return this; }

    @Override
    public <S> IManagedGridNode addService(Class<S> serviceClass, S service) {
        services.put(serviceClass, service);
        return this;
    }

    @Override
    public void create(Level level, @Nullable BlockPos pos) {
        if (node != null) return;
        node = new Node();
        listener.onGridChanged(owner, node);
    }

    @Override
    public void destroy() {
        if (node == null) return;
        Node gone = node;
        node = null;
        listener.onGridChanged(owner, gone);
    }

    @Override
    @Nullable
    public IGridNode getNode() {
        return node;
    }

    @Override
    public void serialize(ValueOutput output) {
    }

    @Override
    public void deserialize(ValueInput input) {
    }

    private <S> List<S> services(Class<S> type) {
        Object s = services.get(type);
        return s == null ? List.of() : List.of(type.cast(s));
    }

    private final class Node implements IGridNode, IGrid, IStorageService, ICraftingService {
        @Override public IGrid getGrid() { return this; }

        @Override public IStorageService getStorageService() { return this; }

        @Override public ICraftingService getCraftingService() { return this; }

        @Override public int size() { return 1; }

        /** Every mounted storage as one: inserts fill them in mount order, extracts drain them in order. */
        @Override
        public MEStorage getInventory() {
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
            return new ICraftingSubmitResult() {
                @Override public boolean successful() { return false; }

                @Override public CraftingSubmitErrorCode errorCode() {
                    return job.simulation() ? CraftingSubmitErrorCode.INCOMPLETE_PLAN : CraftingSubmitErrorCode.NO_CPU_FOUND;
                }
            };
        }

        @Override
        public Collection<ICraftingCPU> getCpus() {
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
}
