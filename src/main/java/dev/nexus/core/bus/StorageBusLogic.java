package dev.nexus.core.bus;

import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.storage.AccessMode;
import dev.nexus.core.storage.ExternalItemStorage;
import dev.nexus.core.storage.FilteredStorage;
import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.ItemFilter;
import dev.nexus.core.transfer.Caps;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes the block face it is mounted on as a network storage
 * ({@link ExternalItemStorage} over the neighbor's capability). The bus moves
 * nothing itself, so there's no speed upgrade.
 */
public final class StorageBusLogic implements StorageBusSettings {
    public static final int MIN_PRIORITY = -999;
    public static final int MAX_PRIORITY = 999;

    private final BusContext ctx;
    private int priority;
    private AccessMode mode = AccessMode.BOTH;
    private final ItemFilter filter;

    private @Nullable BlockCapabilityCache<ResourceHandler<ItemResource>, @Nullable Direction> target;

    public StorageBusLogic(BusContext ctx) {
        this.ctx = ctx;
        // A filter edit changes which items the bus exposes, so the storage layout is rebuilt as
        // well.
        this.filter = new ItemFilter(() -> {
            ctx.markDirty();
            ctx.storageLayoutChanged(); // what's exposable changed
        });
    }

    @Override public BusContext context() { return ctx; }
    @Override public ItemFilter filter() { return filter; }
    @Override public int priority() { return priority; }
    @Override public AccessMode mode() { return mode; }

    @Override
    public void setPriority(int value) {
        // Out-of-range values are clamped: 1500 becomes 999, and -2000 becomes -999.
        int clamped = Math.max(MIN_PRIORITY, Math.min(MAX_PRIORITY, value));
        // Setting the same value does nothing, so no layout rebuild is triggered.
        if (clamped == priority) return;
        priority = clamped;
        ctx.markDirty();
        ctx.storageLayoutChanged();
    }

    @Override
    public void cycleMode() {
        mode = mode.next();
        ctx.markDirty();
        ctx.storageLayoutChanged();
    }

    private @Nullable IItemHandler targetHandler() {
        if (!(ctx.level() instanceof ServerLevel server)) return null;
        BlockPos pos = ctx.pos().relative(ctx.face());
        // The cache listens while the host is alive. Changes to the neighbor's capability trigger
        // a layout rebuild.
        if (target == null || !target.pos().equals(pos) || target.context() != ctx.face().getOpposite()) {
            // subscribe the owner's sync so attaching/detaching the inventory re-syncs
            target = BlockCapabilityCache.create(Capabilities.Item.BLOCK, server, pos,
                    ctx.face().getOpposite(), ctx::isAlive, ctx::storageLayoutChanged);
        }
        return Caps.items(target.getCapability());
    }

    /**
     * Dedup identity: dimension and block position, with a double chest
     * reduced to the lower position of its two halves, since both halves
     * expose the same pooled handler.
     */
    private static Object identity(Level level, BlockPos targetPos) {
        BlockState state = level.getBlockState(targetPos);
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = targetPos.relative(ChestBlock.getConnectedDirection(state));
            // Both halves choose the same position by BlockPos ordering, so they produce one
            // identity.
            BlockPos min = other.compareTo(targetPos) < 0 ? other : targetPos;
            return level.dimension().identifier() + "@" + min.asLong();
        }
        return level.dimension().identifier() + "@" + targetPos.asLong();
    }

    /**
     * Offers the neighbor's inventory as a storage, behind a filtered view when
     * a filter or a non-default access mode is configured. Nothing attached →
     * nothing is offered.
     */
    public void provideStorages(Consumer<IStorage> sink) {
        IItemHandler handler = targetHandler();
        Level level = ctx.level();
        // With no neighbor handler or no level, nothing is offered.
        if (handler == null || level == null) return;
        BlockPos targetPos = ctx.pos().relative(ctx.face());
        // never pool another network block's inventory
        if (level.getBlockState(targetPos).getBlock() instanceof NetworkBlock) return;
        IStorage storage = new ExternalItemStorage(handler, priority, identity(level, targetPos), level::getGameTime);
        // The storage is wrapped only when the filter is non-empty or the mode is not BOTH.
        sink.accept(filter.isEmpty() && mode == AccessMode.BOTH
                ? storage
                : new FilteredStorage(storage, filter, mode));
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("priority", priority);
        tag.putInt("mode", mode.ordinal());
        tag.put("filter", filter.save(registries));
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        priority = tag.getIntOr("priority", 0);
        // The mode is stored as an ordinal, so reordering the AccessMode constants changes what
        // saved data means.
        mode = AccessMode.byId(tag.getIntOr("mode", 0));
        filter.load(tag.getCompoundOrEmpty("filter"), registries);
    }
}
