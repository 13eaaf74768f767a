/*
 * Keeps up to six item stock rules on a network node, where each slot holds an item plus a minimum
 * and maximum amount. Each server tick counts a cooldown down, and every 40 ticks each rule is
 * checked against the network's cached stock. A rule below its minimum that has a pattern submits
 * a craft sized to refill it up to its maximum, and a failed submission backs off for a few
 * checks. Items, bounds, the paused flag and the contents flag are saved, while status, wait and
 * cooldown live only in memory.
 */
package dev.nexus.blockentity;

import dev.nexus.core.ListenedContainer;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.menu.ProductionControllerMenu;
import dev.nexus.registry.NexusBlockEntities;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ProductionControllerBlockEntity extends NetworkNodeBlockEntity
        implements ServerTicking, MenuProvider {

    public static final int RULES = 6;
    /**
     * Upper bound that setRule clamps both the minimum and the maximum to.
     */
    public static final long MAX_AMOUNT = 1_000_000_000L;
    private static final int INTERVAL = 40;
    /**
     * Number of checks a rule waits after a failed submission before it submits again; at the
     * 40-tick interval that is about 200 ticks.
     */
    private static final int RETRY_CYCLES = 5;

    public enum Status { EMPTY, OK, CRAFTING, MISSING, NO_PATTERN, PAUSED }

    private final ListenedContainer items = new ListenedContainer(RULES);
    private final long[] min = new long[RULES];
    private final long[] max = new long[RULES];
    /**
     * Last result computed per rule; only serverTick writes it, and status(int) can hide it behind
     * EMPTY or PAUSED.
     */
    private final Status[] status = new Status[RULES];
    private final int[] wait = new int[RULES];

    private boolean active = true;
    /**
     * Starts at zero, so the first active tick decrements it to -1 and checks the rules at once.
     */
    private int cooldown;
    /**
     * Passed to VirtualKeys.watched to choose which key a rule's item is counted under.
     */
    private boolean contents;

    public ProductionControllerBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.PRODUCTION_CONTROLLER.get(), pos, state);
        Arrays.fill(status, Status.EMPTY);
        // Any edit to the rule slots marks the block entity as needing a save.
        items.addListener(c -> setChanged());
    }

    public ListenedContainer items() { return items; }

    public long min(int slot) { return min[slot]; }

    public long max(int slot) { return max[slot]; }

    /**
     * An empty slot reads as EMPTY and a paused controller as PAUSED whatever was last stored, so
     * a stale stored status is never shown.
     */
    public Status status(int slot) {
        return items.getItem(slot).isEmpty() ? Status.EMPTY
                : active ? status[slot] : Status.PAUSED;
    }

    public boolean active() { return active; }

    public boolean contents() { return contents; }

    public void toggleContents() {
        contents = !contents;
        setChanged();
    }

    public void toggleActive() {
        active = !active;
        setChanged();
    }

    /**
     * An out-of-range slot is ignored; min is clamped into [0, MAX_AMOUNT] and max into [min,
     * MAX_AMOUNT], so setRule(0, 100, 50) stores 100 and 100. Clearing wait lets the edited rule
     * submit on the very next check.
     */
    public void setRule(int slot, long newMin, long newMax) {
        if (slot < 0 || slot >= RULES) return;
        min[slot] = Math.max(0, Math.min(MAX_AMOUNT, newMin));
        max[slot] = Math.max(min[slot], Math.min(MAX_AMOUNT, newMax));
        wait[slot] = 0;
        setChanged();
    }

    @Override
    public void serverTick() {
        // Short-circuit order matters: while paused the cooldown is not decremented, so on resume
        // the countdown continues from where it stopped.
        if (!active || --cooldown > 0) return;
        cooldown = INTERVAL;

        Network network = getNetwork();
        if (network == null) return;
        CraftingService crafting = network.crafting();
        KeyCounter stock = network.storage().cachedInventory(level.getGameTime());

        for (int i = 0; i < RULES; i++) {
            ItemStack wanted = items.getItem(i);
            // A minimum of zero switches a rule off even when an item is set.
            if (wanted.isEmpty() || min[i] <= 0) {
                status[i] = Status.EMPTY;
                continue;
            }
            ItemKey key = VirtualKeys.watched(wanted, contents);
            long have = stock.get(key);
            // Order of the checks: a running craft wins over stock level, stock at or above the
            // minimum wins over pattern lookup, and the backoff applies only when a craft is both
            // needed and possible.
            if (crafting.isCrafting(key)) {
                status[i] = Status.CRAFTING;
            } else if (have >= min[i]) {
                status[i] = Status.OK;
            } else if (!crafting.canCraft(key)) {
                status[i] = Status.NO_PATTERN;
            } else if (wait[i] > 0) {
                // back off for a few cycles after a failed submission
                wait[i]--;
            } else {
                // Refills to the larger of max and min, because loaded values are not clamped; for
                // example min 64, max 256, have 10 gives 246, and the result is never below 1.
                long amount = Math.max(1, Math.max(max[i], min[i]) - have);
                CraftingService.SubmitResult result = crafting.submit(key, amount, null);
                if (result instanceof CraftingService.SubmitResult.Started
                        || result instanceof CraftingService.SubmitResult.Delegated) {
                    status[i] = Status.CRAFTING;
                } else {
                    // Any result other than Started or Delegated counts as a failure and starts
                    // the backoff.
                    status[i] = Status.MISSING;
                    wait[i] = RETRY_CYCLES;
                }
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        HolderLookup.Provider registries = NbtBridge.registries(this);
        CompoundTag tag = new CompoundTag();
        super.saveAdditional(output);
        var itemsTag = new CompoundTag();
        NbtBridge.saveAllItems(itemsTag, items.getItems(), registries);
        tag.put("items", itemsTag);
        tag.putLongArray("min", min);
        tag.putLongArray("max", max);
        // Stored inverted as paused, so a tag without the key loads as active.
        tag.putBoolean("paused", !active);
        tag.putBoolean("contents", contents);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        HolderLookup.Provider registries = input.lookup();
        CompoundTag tag = NbtBridge.readAll(input);
        super.loadAdditional(input);

        // Slots are emptied first so that a slot missing from the tag does not keep its old stack.
        for (int i = 0; i < RULES; i++) items.getItems().set(i, ItemStack.EMPTY);
        NbtBridge.loadAllItems(tag.getCompoundOrEmpty("items"), items.getItems(), registries);
        // Missing or short arrays leave the remaining rules at 0, which disables them; loaded
        // values are taken as they are, without clamping.
        long[] savedMin = tag.getLongArray("min").orElse(new long[0]);
        long[] savedMax = tag.getLongArray("max").orElse(new long[0]);
        for (int i = 0; i < RULES; i++) {
            min[i] = i < savedMin.length ? savedMin[i] : 0;
            max[i] = i < savedMax.length ? savedMax[i] : 0;
        }
        active = !tag.getBooleanOr("paused", false);
        contents = tag.getBooleanOr("contents", false);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.nexus_systems.production_controller");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ProductionControllerMenu(id, inv, this);
    }
}
