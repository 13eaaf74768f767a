package dev.nexus.part;

import dev.nexus.core.NbtBridge;
import dev.nexus.core.bus.BusContext;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.virtual.VirtualKeys;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of a stock monitor: watches one item and keeps the amount of it in the
 * network's storage, syncing whenever it changes.
 */
public final class StockMonitorLogic {
    private final BusContext ctx;
    private final Runnable sync;

    /** Watched item with count 1; EMPTY when idle. */
    private ItemStack watched = ItemStack.EMPTY;
    /** Whether the key counts by contents; only set when the stack has a content key. */
    private boolean contents;
    /** Last amount read from the network. */
    private long amount;
    private int cooldown;

    public StockMonitorLogic(BusContext ctx, Runnable sync) {
        this.ctx = ctx;
        this.sync = sync;
    }

    public ItemStack watched() {
        return watched;
    }

    /** Whether the key counts by contents. */
    public boolean contents() {
        return contents;
    }

    public long amount() {
        return amount;
    }

    @Nullable
    public ItemKey key() {
        // Built fresh on each call from the watched stack and the contents flag; null while idle.
        return watched.isEmpty() ? null : VirtualKeys.watched(watched, contents);
    }

    /** Watch one item; counting by contents only sticks when the stack has a content key. */
    public void watch(ItemStack stack, boolean countContents) {
        // Count 1 keeps the caller's stack and its count out of the key.
        this.watched = stack.copyWithCount(1);
        this.contents = countContents && VirtualKeys.contentKey(stack) != null;
        // Resetting cooldown makes the next tick read the amount at once.
        this.cooldown = 0;
        ctx.markDirty();
        sync.run();
    }

    public void clear() {
        this.watched = ItemStack.EMPTY;
        this.contents = false;
        // cooldown is left as it is; the zero amount reaches the client through sync straight
        // away.
        this.amount = 0L;
        ctx.markDirty();
        sync.run();
    }

    /** Re-reads the amount from the network's cached inventory once a second. */
    public void tick() {
        if (--cooldown > 0 || ctx.level() == null) return;
        // 20 ticks is one second at the normal tick rate.
        cooldown = 20;
        Network network = ctx.network();
        ItemKey key = key();
        // No network or nothing watched reads as 0.
        long now = network != null && key != null
                ? network.storage().cachedInventory(ctx.level().getGameTime()).get(key) : 0L;
        if (now != amount) {
            amount = now;
            ctx.markDirty();
            sync.run();
        }
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        // An idle monitor writes no "watched" tag; load reads its absence as EMPTY.
        if (!watched.isEmpty()) {
            tag.put("watched", NbtBridge.saveStack(watched, registries));
        }
        tag.putBoolean("contents", contents);
        tag.putLong("amount", amount);
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        this.watched = tag.contains("watched")
                ? NbtBridge.parseStack(registries, tag.getCompoundOrEmpty("watched"))
                : ItemStack.EMPTY;
        this.contents = tag.getBooleanOr("contents", false);
        this.amount = tag.getLongOr("amount", 0L);
    }
}
