package dev.nexus.core.bus;

import dev.nexus.registry.NexusItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The upgrade inventory of a bus: four card slots holding one card each.
 * <p>
 * Speed cards fit any bus. The special cards (fuzzy, inverter, void, redstone, silk touch) fit only buses created as {@code special}, one of each kind; silk touch additionally needs a breaker.
 */
public final class UpgradeSlots extends ItemStackHandler {
    /**
     * Four slots, each limited to one card by getSlotLimit.
     */
    public static final int SLOTS = 4;

    private final Runnable onChange;
    private final boolean special;
    private final boolean breaker;

    public UpgradeSlots(Runnable onChange) {
        this(onChange, false);
    }

    public UpgradeSlots(Runnable onChange, boolean special) {
        this(onChange, special, false);
    }

    public UpgradeSlots(Runnable onChange, boolean special, boolean breaker) {
        super(SLOTS);
        this.onChange = onChange;
        this.special = special;
        this.breaker = breaker;
    }

    /**
     * Speed cards are accepted before the special and breaker checks, so they fit any bus in any
     * number. The duplicate check skips the target slot, so a card can be put back into the slot
     * it already holds.
     */
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // speed cards fit any bus
        if (stack.is(NexusItems.SPEED_CARD.get())) return true;
        // every other card needs a special bus
        if (!special || !isSpecialCard(stack)) return false;
        // silk touch only fits a breaker
        if (stack.is(NexusItems.SILK_TOUCH_CARD.get()) && !breaker) return false;
        // one of each special card per bus
        for (int i = 0; i < SLOTS; i++) if (i != slot && getStackInSlot(i).is(stack.getItem())) return false;
        return true;
    }

    public static boolean isSpecialCard(ItemStack stack) {
        return stack.is(NexusItems.FUZZY_CARD.get())
            || stack.is(NexusItems.INVERTER_CARD.get())
            || stack.is(NexusItems.VOID_CARD.get())
            || stack.is(NexusItems.REDSTONE_CARD.get())
            || stack.is(NexusItems.SILK_TOUCH_CARD.get());
    }

    /**
     * With one card per slot, speedCards() is at most SLOTS, and has() counts at most one per kind
     * for special cards.
     */
    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    /**
     * Every slot change runs the owner's callback, for example a markDirty.
     */
    @Override
    protected void onContentsChanged(int slot) {
        onChange.run();
    }

    public int speedCards() {
        int n = 0;
        for (int i = 0; i < SLOTS; i++) if (getStackInSlot(i).is(NexusItems.SPEED_CARD.get())) n++;
        return n;
    }

    public boolean has(Item card) {
        for (int i = 0; i < SLOTS; i++) if (getStackInSlot(i).is(card)) return true;
        return false;
    }

    public boolean fuzzy() {
        return has(NexusItems.FUZZY_CARD.get());
    }

    public boolean inverted() {
        return has(NexusItems.INVERTER_CARD.get());
    }

    public boolean voids() {
        return has(NexusItems.VOID_CARD.get());
    }

    public boolean silkTouch() {
        return has(NexusItems.SILK_TOUCH_CARD.get());
    }

    /**
     * Whether a redstone card lets the bus run this tick.
     */
    public boolean redstoneAllows(@Nullable Level level, BlockPos pos) {
        // With a redstone card, a null level counts as no signal and the bus stays idle.
        return !has(NexusItems.REDSTONE_CARD.get()) || (level != null && level.hasNeighborSignal(pos));
    }
}
