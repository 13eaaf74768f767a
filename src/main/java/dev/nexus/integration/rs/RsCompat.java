/*
 * Adapts a Refined Storage disk stack into the mod's own item or fluid storage interfaces. resolve
 * looks up the disk's SerializableStorage through the level's storage repository, and on a server
 * level it retries once after ticking the item with a fake player. provideDisk then compares the
 * storage's type with the RS item and fluid types and passes an anonymous adapter to the matching
 * non-null consumer. Both adapters turn keys into RS resources through item or fluid, and map the
 * simulate flag to an Action. They share one callback that marks the repository changed and runs
 * the caller's hook, and both report the disk stack as their identity.
 */
package dev.nexus.integration.rs;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import dev.nexus.core.fluid.FluidCounter;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.fluid.IFluidStorage;
import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Bridges Refined Storage storage disks into Nexus Systems: a disk's contents are offered as an item
 * or fluid storage, so the rest of the mod works with its own storage interfaces instead of RS types.
 */
public final class RsCompat {

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private RsCompat() { }

    /** @return whether {@code stack} is a Refined Storage storage disk. */
    public static boolean isDisk(ItemStack stack) {
        // Callers should check this before provideDisk, because resolve casts the item to
        // StorageContainerItem and would throw ClassCastException otherwise.
        return stack.getItem() instanceof StorageContainerItem;
    }

    /**
     * Only the display stack's item and component patch carry over, so its count never reaches RS;
     * amounts travel separately as the long passed to insert or extract.
     */
    private static ItemResource item(ItemKey k) {
        ItemStack s = k.displayStack();
        return new ItemResource(s.getItem(), s.getComponentsPatch());
    }

    /**
     * The same conversion for fluids: the fluid type plus its component patch, with the display
     * stack's amount left out.
     */
    private static FluidResource fluid(FluidKey k) {
        FluidStack s = k.displayStack();
        return new FluidResource(s.getFluid(), s.getComponentsPatch());
    }

    /**
     * Resolves the RS storage a disk currently wraps. If nothing resolves on a server level, the disk item
     * is ticked once with a fake player and the resolve is retried.
     */
    private static Optional<SerializableStorage> resolve(Level level, ItemStack stack) {
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        StorageContainerItem disk = (StorageContainerItem) stack.getItem();
        Optional<SerializableStorage> storage = disk.resolve(repo, stack);
        // The retry runs only on a ServerLevel; on a client level an unresolved disk simply yields
        // an empty Optional.
        if (storage.isEmpty() && level instanceof ServerLevel server) {
            stack.getItem().inventoryTick(stack, server, FakePlayerFactory.getMinecraft(server), null);
            storage = disk.resolve(repo, stack);
        }
        return storage;
    }

    /**
     * Provides a disk's contents to the network. Each delegate re-checks {@code stillThere} so no operation
     * touches a disk that is no longer present. Live writes mark the RS repository dirty and fire
     * {@code changed}.
     */
    public static void provideDisk(Level level, ItemStack stack, BooleanSupplier stillThere, Runnable changed,
                                   @Nullable Consumer<IStorage> items, @Nullable Consumer<IFluidStorage> fluids) {
        Optional<SerializableStorage> found = resolve(level, stack);
        // With no resolved storage, neither consumer is called, so the caller receives no storage
        // at all for this disk.
        if (found.isEmpty()) {
            return;
        }
        SerializableStorage storage = found.get();
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        // Shared by every write path, it runs only after an executed insert or extract that moved
        // more than zero, and never on simulation.
        Runnable modified = () -> {
            repo.markAsChanged();
            changed.run();
        };

        // A null consumer, or a storage whose type is not the RS item type, skips this adapter.
        if (items != null && storage.getType() == RefinedStorageApi.INSTANCE.getItemStorageType()) {
            items.accept(new IStorage() {
                @Override public long insert(ItemKey key, long n, boolean simulate) {
                    if (!stillThere.getAsBoolean()) {
                        return 0;
                    }
                    // The return value is whatever RS accepted: offering 64 to a disk with room
                    // for 10 returns 10, and on execute the repository is then marked changed.
                    long in = storage.insert(item(key), n, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
                    if (!simulate && in > 0) {
                        modified.run();
                    }
                    return in;
                }

                @Override public long extract(ItemKey key, long n, boolean simulate) {
                    if (!stillThere.getAsBoolean()) {
                        return 0;
                    }
                    long out = storage.extract(item(key), n, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
                    if (!simulate && out > 0) {
                        modified.run();
                    }
                    return out;
                }

                @Override public void collect(KeyCounter out) {
                    if (!stillThere.getAsBoolean()) {
                        return;
                    }
                    // Only ItemResource entries are counted; each one is turned back into an
                    // ItemKey, and its full long amount is added to the counter.
                    for (ResourceAmount ra : storage.getAll()) {
                        ResourceKey r = ra.resource();
                        if (r instanceof ItemResource ir) {
                            out.add(ItemKey.of(ir.toItemStack()), ra.amount());
                        }
                    }
                }

                // The disk stack object itself is the identity, so adapters built for the same
                // stack instance report the same identity.
                @Override public Object identity() {
                    return stack;
                }
            });
        }

        if (fluids != null && storage.getType() == RefinedStorageApi.INSTANCE.getFluidStorageType()) {
            fluids.accept(new IFluidStorage() {
                @Override public long insert(FluidKey key, long n, boolean simulate) {
                    if (!stillThere.getAsBoolean()) {
                        return 0;
                    }
                    long in = storage.insert(fluid(key), n, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
                    if (!simulate && in > 0) {
                        modified.run();
                    }
                    return in;
                }

                @Override public long extract(FluidKey key, long n, boolean simulate) {
                    if (!stillThere.getAsBoolean()) {
                        return 0;
                    }
                    long out = storage.extract(fluid(key), n, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
                    if (!simulate && out > 0) {
                        modified.run();
                    }
                    return out;
                }

                @Override public void collect(FluidCounter out) {
                    if (!stillThere.getAsBoolean()) {
                        return;
                    }
                    for (ResourceAmount ra : storage.getAll()) {
                        if (ra.resource() instanceof FluidResource fr) {
                            // A one-unit FluidStack is built only to derive a key, while the real
                            // amount comes from ra.amount(). Keys that FluidKey.of rejects with
                            // null are skipped.
                            FluidStack fs = new FluidStack(BuiltInRegistries.FLUID.wrapAsHolder(fr.fluid()), 1,
                                    fr.components());
                            FluidKey k = FluidKey.of(fs);
                            if (k != null) {
                                out.add(k, ra.amount());
                            }
                        }
                    }
                }

                @Override public Object identity() {
                    return stack;
                }
            });
        }
    }
}
