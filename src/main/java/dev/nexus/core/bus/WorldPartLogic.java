package dev.nexus.core.bus;

import dev.nexus.core.NbtBridge;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkBlock;
import dev.nexus.core.storage.ItemFilter;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Logic of a bus that works on the block in front of it: as a breaker it mines that block into network storage, as a placer it places blocks from network storage there.
 */
public final class WorldPartLogic implements TransferSettings {
    /** Ticks between operations without speed cards. */
    public static final int BASE_INTERVAL = 20;

    private final BusContext ctx;
    private final boolean placer;
    private final ItemFilter filter;
    private final UpgradeSlots upgrades;

    private boolean craftMissing;
    private int cooldown;
    /**
     * Rotation index into the place candidates, kept between operations.
     */
    private int next;
    /**
     * operations to wait before ordering another craft for a missing block
     */
    private int orderWait;

    public WorldPartLogic(BusContext ctx, boolean placer) {
        this.ctx = ctx;
        this.placer = placer;
        this.filter = new ItemFilter(ctx::markDirty);
        // only the breaker accepts a silk touch card
        this.upgrades = new UpgradeSlots(ctx::markDirty, true, !placer);
    }

    @Override public BusContext context() { return ctx; }
    @Override public ItemFilter filter() { return filter; }
    @Override public UpgradeSlots upgrades() { return upgrades; }
    @Override public boolean isExport() { return placer; }
    @Override public boolean craftMissing() { return craftMissing; }
    @Override public boolean world() { return true; }
    @Override public void toggleCraftMissing() { craftMissing = !craftMissing; ctx.markDirty(); }

    /**
     * Ticks between operations: 0 speed cards give 20, 1 gives 16, 4 give 4. The floor of 4 is
     * reached exactly at four cards.
     */
    public int interval() {
        return Math.max(4, BASE_INTERVAL - 4 * upgrades.speedCards());
    }

    public void tick() {
        // cooldown starts at 0, so the first tick operates at once.
        if (--cooldown > 0) return;
        cooldown = interval();
        // Counts down once per interval, even when redstone or a missing network stops the
        // operation.
        if (orderWait > 0) orderWait--;

        if (!(ctx.level() instanceof ServerLevel level) || !upgrades.redstoneAllows(level, ctx.pos())) return;
        Network network = ctx.network();
        var target = ctx.pos().relative(ctx.face());
        if (network == null || !level.isLoaded(target)) return;

        if (placer) place(level, network, target);
        else breakBlock(level, network, target);
    }

    /**
     * An empty filter passes everything, even with an inverter card. Fuzzy compares only the item,
     * otherwise key.matches() decides. The first nine filter slots are checked.
     */
    private boolean passes(ItemKey key) {
        if (filter.isEmpty()) return true;
        boolean listed = false;
        for (int i = 0; i < 9 && !listed; i++) {
            var f = filter.container().getItem(i);
            listed = !f.isEmpty() && (upgrades.fuzzy() ? f.is(key.item()) : key.matches(f));
        }
        return listed != upgrades.inverted();
    }

    /** The bus's break tool: a diamond pickaxe, with silk touch when the card is installed. */
    private ItemStack tool(ServerLevel level) {
        var tool = new ItemStack(Items.DIAMOND_PICKAXE);
        if (upgrades.silkTouch())
            tool.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SILK_TOUCH), 1);
        return tool;
    }

    /**
     * A fake player at the bus, looking in the direction of its face.
     */
    private FakePlayer player(ServerLevel level) {
        // Repositioned on every call rather than kept between calls.
        var p = FakePlayerFactory.getMinecraft(level);
        var at = Vec3.atCenterOf(ctx.pos());
        var face = ctx.face();
        // snapTo takes the feet position, so lower it by the eye height to put the eyes at the bus center
        p.snapTo(at.x, at.y - p.getEyeHeight(),
            at.z, face.getAxis().isHorizontal() ? face.toYRot() : 0f,
            (face == Direction.UP ? -90f : face == Direction.DOWN ? 90f : 0f));
        return p;
    }

    /** Whether a bus may break this block: not air, a fluid, unbreakable, a block entity or a network block. */
    public static boolean canBreak(Level level, BlockPos pos, BlockState state) {
        // Any block with a block entity is refused, so containers are never broken.
        return !state.isAir()
            && !(state.getBlock() instanceof LiquidBlock)
            && state.getDestroySpeed(level, pos) >= 0
            && level.getBlockEntity(pos) == null
            // never break blocks that belong to a network
            && !(state.getBlock() instanceof NetworkBlock);
    }

    /**
     * Breaks the target with the bus's tool and stores the drops in the network.
     *
     * <p>Without a void card the block is only broken if the storage can take every drop; with one, whatever doesn't fit is destroyed instead of dropped.
     */
    private void breakBlock(ServerLevel level, Network network, BlockPos target) {
        var state = level.getBlockState(target);
        if (!canBreak(level, target, state)) return;

        var asItem = ItemKey.of(new ItemStack(state.getBlock().asItem()));
        // A block with no item form passes only an empty filter.
        if (asItem != null ? !passes(asItem) : !filter.isEmpty()) return;

        var player = player(level);

        // lets protection mods cancel the break
        var veto = NeoForge.EVENT_BUS
            .post(new BreakBlockEvent(level, target, state, player));
        if (veto.isCanceled()) return;

        // The tool is passed so a silk touch card changes the drops. The block entity is null
        // because canBreak excludes blocks that have one.
        var drops = Block.getDrops(state, level, target, null, player, tool(level));

        var all = new KeyCounter();
        for (var d : drops) if (!d.isEmpty()) all.add(ItemKey.of(d), d.getCount());

        boolean voiding = upgrades.voids();
        // Each drop kind is simulated on its own. Any shortfall returns before the block is
        // touched.
        if (!voiding) for (var e : all.entries())
            if (network.storage().receive(e.getKey(), e.getLongValue(), true) < e.getLongValue()) return;

        level.levelEvent(2001, target, Block.getId(state));
        // Replaced by its own fluid's block, so a waterlogged block leaves its water behind.
        // UPDATE_ALL notifies neighbors and clients.
        level.setBlock(target, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);

        for (var e : all.entries()) {
            long stored = network.storage().receive(e.getKey(), e.getLongValue(), false);
            long rest = e.getLongValue() - stored;
            // Leftovers drop in stacks of at most maxStackSize: 130 left with a maximum of 64
            // drops 64, 64 and 2. With a void card the leftovers are discarded.
            while (rest > 0 && !voiding) {
                int n = (int) Math.min(rest, e.getKey().maxStackSize());
                Containers.dropItemStack(level,
                    target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5, e.getKey().toStack(n));
                rest -= n;
            }
        }
    }

    /** The blocks to try placing: the filter entries, or with a fuzzy or inverter card up to 64 stored block items that pass the filter. */
    private List<ItemKey> placeCandidates(Network network) {
        var out = new ArrayList<ItemKey>();

        // Without fuzzy or inverter cards, the candidates are the filter's own keys in slot order.
        // Duplicates are kept.
        if (!upgrades.fuzzy() && !upgrades.inverted()) {
            for (int i = 0; i < 9; i++) if (filter.keyAt(i) != null) out.add(filter.keyAt(i));
            return out;
        }

        // an inverted bus with an empty filter places nothing, not everything
        if (upgrades.inverted() && filter.isEmpty()) return out;

        for (var e : network.storage().cachedInventory(ctx.level().getGameTime()).entries()) {
            if (e.getKey().item() instanceof BlockItem && passes(e.getKey())) out.add(e.getKey());
            if (out.size() >= 64) break;
        }
        return out;
    }

    /**
     * Places the next candidate from storage through the item's own placement logic, rotating through the candidates between calls. The placement is undone if the place event is canceled or the item can't be taken from storage.
     */
    private void place(ServerLevel level, Network network, BlockPos target) {
        var there = level.getBlockState(target);
        if (!there.canBeReplaced()) return;

        var candidates = placeCandidates(network);
        // Each call tries every candidate at most once, starting at next. next advances on every
        // try, including failures. With 3 candidates and next at 4, the first index tried is 1.
        for (int tries = 0; tries < candidates.size(); tries++) {
            int index = next % candidates.size();
            next = (next + 1) % candidates.size();
            ItemKey key = candidates.get(index);
            if (!(key.item() instanceof BlockItem blockItem)) continue;

            // nothing stored: order a craft if enabled and try the next candidate
            if (network.storage().extract(key, 1, true) < 1) {
                if (craftMissing && orderWait == 0 && !network.crafting().isCrafting(key)
                        && !network.crafting().patternsFor(key).isEmpty()) {
                    // Orders a full stack. orderWait then blocks further orders for five
                    // operations, whichever key is missing.
                    network.crafting().submit(key, key.maxStackSize(), null);
                    orderWait = 5;
                }
                continue;
            }

            var player = player(level);
            var stack = key.toStack(1);
            var before = BlockSnapshot.create(level.dimension(), level, target);
            var hit = new BlockHitResult(
                Vec3.atCenterOf(target), ctx.face().getOpposite(), target, false);
            // Placement uses a fresh one-item stack, not one taken from storage. Extraction
            // happens only after the event passes.
            if (!blockItem.place(new BlockPlaceContext(level, player, InteractionHand.MAIN_HAND, stack, hit))
                    .consumesAction()) continue;

            // the block is already placed; undo it if the event is canceled
            var placedAgainst = level.getBlockState(ctx.pos());
            var confirm = NeoForge.EVENT_BUS
                .post(new BlockEvent.EntityPlaceEvent(before, placedAgainst, player));
            if (confirm.isCanceled()) {
                // Restores the replaceable state that was there before placement.
                level.setBlock(target, there, Block.UPDATE_ALL);
                return;
            }

            // undo the placement if the item can no longer be taken from storage
            if (network.storage().extract(key, 1, false) < 1) level.setBlock(target, there, Block.UPDATE_ALL);
            return;
        }
    }

    /**
     * Slots are emptied after dropping so the same cards cannot drop twice.
     */
    public void dropUpgrades(Level level, BlockPos pos) {
        for (int i = 0; i < UpgradeSlots.SLOTS; i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), upgrades.getStackInSlot(i));
            upgrades.setStackInSlot(i, ItemStack.EMPTY);
        }
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("filter", filter.save(registries));
        tag.put("upgrades", NbtBridge.save(upgrades, registries));
        tag.putBoolean("craftMissing", craftMissing);
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        filter.load(tag.getCompoundOrEmpty("filter"), registries);
        // A missing upgrades tag leaves the slots as they are. craftMissing defaults to false.
        if (tag.contains("upgrades")) NbtBridge.load(upgrades, registries, tag.getCompoundOrEmpty("upgrades"));
        craftMissing = tag.getBooleanOr("craftMissing", false);
    }
}
