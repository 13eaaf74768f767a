/*
 * Connects the router controller to Applied Energistics 2 and adapts AE2 storage cells to Nexus
 * storage views. registerCapabilities exposes the controller as a grid node host and as ME
 * storage, both resolved through the first AE2 link among its links at each capability query.
 * ae2Amount reads an item count from the network behind that same link. provideCell wraps one cell
 * as item and fluid views that convert Nexus keys to AE2 keys, map the simulate flag to SIMULATE
 * or MODULATE, stop working once stillThere turns false, and call changed after each real nonzero
 * transfer.
 */
package dev.nexus.integration.ae2;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;

import dev.nexus.blockentity.RouterControllerBlockEntity;
import dev.nexus.core.bridge.RouterLink;
import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.fluid.IFluidStorage;
import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.registry.NexusBlockEntities;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/** AE2 integration: controller capabilities and storage cell access. */
public final class Ae2Compat {
    /**
     * Only static members; never instantiated.
     */
    private Ae2Compat() {}

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The controller's AE2 link acts as its in-world grid node host.
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST,
                NexusBlockEntities.ROUTER_CONTROLLER.get(),
                (be, ctx) -> link(be));
        // The controller's ME storage: the link's Nexus storage view, if linked.
        event.registerBlockEntity(AECapabilities.ME_STORAGE, NexusBlockEntities.ROUTER_CONTROLLER.get(),
                (be, side) -> {
                    // Without an AE2 link the controller offers no ME storage capability at all.
                    Ae2RouterLink link = link(be);
                    return link == null ? null : link.nexusStorage;
                });
    }

    /**
     * The first AE2 link in the controller's link order wins; any further AE2 links are ignored.
     */
    private static @Nullable Ae2RouterLink link(RouterControllerBlockEntity be) {
        for (RouterLink link : be.links()) {
            if (link instanceof Ae2RouterLink ae2) {
                return ae2;
            }
        }
        return null;
    }

    /**
     * The amount of {@code item} the ME network on the controller's AE2 link reports, or {@code -1}
     * if there is no AE2 link or grid node.
     */
    public static long ae2Amount(RouterControllerBlockEntity be, ItemStack item) {
        Ae2RouterLink link = link(be);
        // -1 separates "not connected" from a connected network that holds none of the item.
        if (link == null) {
            return -1;
        }
        // The node is requested without a side.
        IGridNode node = link.getGridNode(null);
        if (node == null) {
            return -1;
        }
        AEItemKey k = AEItemKey.of(item);
        // Reads the grid's live inventory snapshot for this one key.
        return node.getGrid().getStorageService().getInventory().getAvailableStacks().get(k);
    }

    // ---- AE2 storage cells --------------------------------------------------
    public static boolean isCell(ItemStack stack) {
        // Delegates to AE2's cell handler lookup, which decides whether the stack is a cell.
        return StorageCells.isCellHandled(stack);
    }

    /**
     * Hands item and/or fluid views of the AE2 cell in {@code stack} to the given consumers. The
     * views do nothing once {@code stillThere} is false, and call {@code changed} after a real
     * transfer.
     */
    public static void provideCell(ItemStack stack, BooleanSupplier stillThere, Runnable changed,
            @Nullable Consumer<IStorage> items, @Nullable Consumer<IFluidStorage> fluids) {
        StorageCell cell = StorageCells.getCellInventory(stack, null);
        // When AE2 has no cell inventory for the stack, neither consumer is called.
        if (cell == null) {
            return;
        }
        if (items != null) {
            items.accept(new IStorage() {
                @Override
                public long insert(ItemKey key, long amount, boolean simulate) {
                    // Keys are converted through their display stack; an item with no AE2 key
                    // moves nothing.
                    AEItemKey k = AEItemKey.of(key.displayStack());
                    // The check runs before the cell is touched, so a view kept after its cell is
                    // taken out moves 0 instead of editing a stack that is gone.
                    if (k == null || !stillThere.getAsBoolean()) return 0;
                    long in = cell.insert(k, amount,
                            simulate ? Actionable.SIMULATE : Actionable.MODULATE, IActionSource.empty());
                    // Simulated or zero transfers leave the cell unchanged, so changed fires only
                    // when something really moved.
                    if (!simulate && in > 0) changed.run();
                    return in;
                }

                @Override
                public long extract(ItemKey key, long amount, boolean simulate) {
                    AEItemKey k = AEItemKey.of(key.displayStack());
                    if (k == null || !stillThere.getAsBoolean()) return 0;
                    long out = cell.extract(k, amount,
                            simulate ? Actionable.SIMULATE : Actionable.MODULATE, IActionSource.empty());
                    // Same rule as insert: only a real extraction of at least one unit signals a
                    // change.
                    if (!simulate && out > 0) changed.run();
                    return out;
                }

                @Override
                public void collect(KeyCounter out) {
                    if (!stillThere.getAsBoolean()) return; // removed cell: show nothing
                    // The cell lists every key type it holds; for example, a cell with 64 iron
                    // ingots and 1000 units of water reports only the 64 ingots here and the water
                    // through the fluid view.
                    for (Object2LongMap.Entry<AEKey> e : cell.getAvailableStacks()) {
                        if (e.getKey() instanceof AEItemKey i) out.add(ItemKey.of(i.toStack()), e.getLongValue());
                    }
                }

                @Override
                public Object identity() {
                    // Both views return the same stack object as their identity.
                    return stack;
                }
            });
        }
        if (fluids != null) {
            // Fluid view of the same cell.
            fluids.accept(new IFluidStorage() {
                @Override
                public long insert(FluidKey key, long amount, boolean simulate) {
                    AEFluidKey k = AEFluidKey.of(key.displayStack());
                    // Fluids without an AE2 fluid key, or a cell no longer present, move 0, as for
                    // items.
                    if (k == null || !stillThere.getAsBoolean()) return 0;
                    long in = cell.insert(k, amount,
                            simulate ? Actionable.SIMULATE : Actionable.MODULATE, IActionSource.empty());
                    if (!simulate && in > 0) changed.run();
                    return in;
                }

                @Override
                public long extract(FluidKey key, long amount, boolean simulate) {
                    AEFluidKey k = AEFluidKey.of(key.displayStack());
                    if (k == null || !stillThere.getAsBoolean()) return 0;
                    long out = cell.extract(k, amount,
                            simulate ? Actionable.SIMULATE : Actionable.MODULATE, IActionSource.empty());
                    // changed runs only after a real nonzero fluid extraction.
                    if (!simulate && out > 0) changed.run();
                    return out;
                }

                @Override
                public void collect(FluidCounter out) {
                    // A removed cell reports no fluids.
                    if (!stillThere.getAsBoolean()) return;
                    for (Object2LongMap.Entry<AEKey> e : cell.getAvailableStacks()) {
                        if (e.getKey() instanceof AEFluidKey f) {
                            // The stack of amount 1 only builds the key; the real amount comes
                            // from the cell's entry, and a fluid with no Nexus key is skipped.
                            FluidKey k = FluidKey.of(f.toStack(1));
                            if (k != null) out.add(k, e.getLongValue());
                        }
                    }
                }

                @Override
                public Object identity() {
                    return stack;
                }
            });
        }
    }
}
