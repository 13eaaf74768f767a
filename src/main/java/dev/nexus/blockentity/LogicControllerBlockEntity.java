/*
 * Runs up to six automation rules for a network node, once every twenty server ticks. Each rule
 * reads its filter slot and two address-card slots. An empty card stands for the network's own
 * storage, and a filled card resolves to an inventory next to a node of the same network. The rule
 * then tests its condition and performs its action: moving items, submitting a craft request, or
 * asking for a redstone output. serverTick drives run, which uses endpoint and count for the test,
 * then move, networkToInventory or craft for the action, with leftovers going back to the source,
 * then the network, then onto the ground. Rule settings, slots, pause and signal are saved, while
 * per-rule status, craft back-off and the tick countdown live only in memory.
 */
package dev.nexus.blockentity;

import dev.nexus.core.ListenedContainer;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.core.transfer.Caps;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.item.AddressCardItem;
import dev.nexus.menu.LogicControllerMenu;
import dev.nexus.registry.NexusBlockEntities;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * A network node holding 6 rules (filter + from-card + to-card), each with a
 * condition (network/target stock thresholds, redstone, day/night) and an action
 * (move, craft, emit a redstone signal). While paused, no rule runs and the
 * redstone signal is held low.
 */
public final class LogicControllerBlockEntity extends NetworkNodeBlockEntity
        implements ServerTicking, MenuProvider, DropsContents {

    /**
     * Rule i uses filter slot i and card slots 2i (source) and 2i+1 (target), so both containers
     * are sized from this count.
     */
    public static final int RULES = 6;
    /**
     * Ceiling for a rule's per-evaluation amount; setRule clamps amounts into 1..MAX_AMOUNT.
     */
    public static final int MAX_AMOUNT = 4096;
    /** Upper clamp on a rule's number. */
    public static final long MAX_NUMBER = 1_000_000_000L;
    /**
     * Amount given to new rules and to rules whose saved amount array is missing or too short.
     */
    public static final int DEFAULT_AMOUNT = 64;

    private static final int INTERVAL = 20;              // rules are evaluated once a second
    private static final int RETRY_CYCLES = 5;           // evaluations to skip after a failed craft request

    /**
     * Ordinals are what gets saved, so reordering or inserting constants changes the meaning of
     * stored rules.
     */
    public enum Condition {
        ALWAYS(false),
        NETWORK_BELOW(true),
        NETWORK_AT_LEAST(true),
        TARGET_BELOW(true),
        TARGET_AT_LEAST(true),
        REDSTONE_ON(false),
        REDSTONE_OFF(false),
        DAY(false),
        NIGHT(false);

        /**
         * True for the four stock comparisons, which are the only conditions run reads the rule's
         * number for.
         */
        public final boolean usesNumber;

        Condition(boolean usesNumber) {
            this.usesNumber = usesNumber;
        }

        public static Condition of(int i) {
            // Any out-of-range index, such as -1 or 9, yields ALWAYS.
            return i >= 0 && i < values().length ? values()[i] : ALWAYS;
        }
    }

    /**
     * Also saved by ordinal; an unknown ordinal comes back as MOVE.
     */
    public enum Action {
        MOVE(true),
        CRAFT(true),
        SIGNAL(false);

        /**
         * True where the amount shapes the action: MOVE uses it as the item limit and CRAFT as the
         * request size, while SIGNAL ignores it.
         */
        public final boolean usesAmount;

        Action(boolean usesAmount) {
            this.usesAmount = usesAmount;
        }

        public static Action of(int i) {
            return i >= 0 && i < values().length ? values()[i] : MOVE;
        }
    }

    /** Per-rule readout for the panel: the outcome of the last evaluation. */
    public enum Status {
        /**
         * EMPTY comes from isEmpty, WAITING from a false condition, DONE from a move of at least
         * one item or a held SIGNAL rule, NO_TARGET from an unresolvable card, OFFLINE from a
         * missing network; PAUSED is only produced by status(), never stored.
         */
        EMPTY, WAITING, DONE, NOTHING, NO_TARGET, CRAFTING, NO_PATTERN, OFFLINE, PAUSED
    }

    /**
     * Slot i is rule i's filter; an empty filter means any item where the action allows it.
     */
    private final ListenedContainer filters = new ListenedContainer(RULES);
    /**
     * Holds one address card per slot; slot 2i is a rule's source and 2i+1 its target.
     */
    private final ListenedContainer cards = new ListenedContainer(RULES * 2) {
        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return stack.is(NexusItems.ADDRESS_CARD.get());
        }
    };

    /**
     * Per-rule settings indexed by rule; apart from the constructor defaults only setRule and
     * loadAdditional write them.
     */
    private final Condition[] condition = new Condition[RULES];
    private final long[] number = new long[RULES];
    private final Action[] action = new Action[RULES];
    private final int[] amount = new int[RULES];

    /**
     * Neither status nor back-off is saved, so after a reload rules show EMPTY until the first
     * evaluation and craft retries are immediate.
     */
    private final Status[] status = new Status[RULES];
    private final int[] wait = new int[RULES];

    /**
     * When false no rule runs and the output is forced low at the next evaluation.
     */
    private boolean active = true;
    /**
     * Current redstone output flag, changed only through setSignal.
     */
    private boolean signal;
    /**
     * Countdown to the next evaluation; it starts at zero, so the first tick after creation or
     * loading evaluates at once.
     */
    private int cooldown;

    public LogicControllerBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.LOGIC_CONTROLLER.get(), pos, state);
        java.util.Arrays.fill(condition, Condition.ALWAYS);
        java.util.Arrays.fill(action, Action.MOVE);
        java.util.Arrays.fill(amount, DEFAULT_AMOUNT);
        java.util.Arrays.fill(status, Status.EMPTY);
        // Any slot change marks the block entity dirty so the inventories get saved.
        filters.addListener(c -> setChanged());
        cards.addListener(c -> setChanged());
    }

    public ListenedContainer filters() {
        return filters;
    }

    public ListenedContainer cards() {
        return cards;
    }

    public Condition condition(int rule) {
        return condition[rule];
    }

    public long number(int rule) {
        return number[rule];
    }

    public Action action(int rule) {
        return action[rule];
    }

    public int amount(int rule) {
        return amount[rule];
    }

    public Status status(int rule) {
        // Emptiness wins over pause: an empty rule reads EMPTY even while paused, and a paused
        // non-empty rule reads PAUSED whatever its stored status.
        return isEmpty(rule) ? Status.EMPTY : active ? status[rule] : Status.PAUSED;
    }

    public boolean active() {
        return active;
    }

    public boolean signal() {
        return signal;
    }

    public void toggleActive() {
        // The new state takes effect at the next evaluation, so the signal drops up to a second
        // later, not here.
        active = !active;
        setChanged();
    }

    public void setRule(int rule, Condition c, long n, Action a, int amt) {
        if (rule < 0 || rule >= RULES) {
            return;
        }
        condition[rule] = c;
        // A number of -5 becomes 0 and two billion becomes MAX_NUMBER.
        number[rule] = Math.max(0, Math.min(MAX_NUMBER, n));
        action[rule] = a;
        // An amount of 0 becomes 1 and 10000 becomes 4096.
        amount[rule] = Math.max(1, Math.min(MAX_AMOUNT, amt));
        // Clearing the back-off lets an edited craft rule submit on its next evaluation.
        wait[rule] = 0;
        setChanged();
    }

    private boolean isEmpty(int rule) {
        // Empty needs all three slots empty plus the default ALWAYS/MOVE pair; number and amount
        // are ignored, so a rule changed only in those still never runs.
        return filters.getItem(rule).isEmpty()
                && cards.getItem(rule * 2).isEmpty()
                && cards.getItem(rule * 2 + 1).isEmpty()
                && condition[rule] == Condition.ALWAYS
                && action[rule] == Action.MOVE;
    }

    /** One resolved card end: a neighbour inventory, or {@link #NETWORK} for an empty card. */
    private record Endpoint(@Nullable IItemHandler handler, @Nullable AddressCardItem.Address address) {
        /**
         * Shared sentinel with neither handler nor address; isNetwork looks only at the address.
         */
        static final Endpoint NETWORK = new Endpoint(null, null);

        boolean isNetwork() {
            return address == null;
        }
    }

    /**
     * Resolves a card. {@code null} means the rule can't run: the address is missing,
     * in another dimension, unloaded, not next to this network, or has no item handler.
     */
    @Nullable
    private Endpoint endpoint(ItemStack card, Network network) {
        if (card.isEmpty()) {
            return Endpoint.NETWORK;
        }
        AddressCardItem.Address a = card.get(NexusComponents.ADDRESS.get());
        // A card with no address component, or pointing into another dimension, cannot be
        // resolved.
        if (a == null || level == null || !a.pos().dimension().equals(level.dimension())) {
            return null;
        }
        BlockPos pos = a.pos().pos();
        if (!level.isLoaded(pos) || !touches(pos, network)) {
            return null; // unloaded or moved away: wait, never write into void
        }
        // The address's face selects which side's item handler is requested.
        IItemHandler handler = Caps.items(level, pos, a.face());
        return handler == null ? null : new Endpoint(handler, a);
    }

    private boolean touches(BlockPos pos, Network network) {
        // The target must sit directly beside a loaded node whose network is the very same object;
        // a node on another network instance does not count.
        for (Direction d : Direction.values()) {
            BlockPos next = pos.relative(d);
            if (level.isLoaded(next)
                    && level.getBlockEntity(next) instanceof NetworkNodeBlockEntity node
                    && node.getNetwork() == network) {
                return true;
            }
        }
        return false;
    }

    private static long count(Endpoint e, @Nullable ItemKey key, Network network, long gameTime) {
        if (e.isNetwork()) {
            // Network stock comes from the storage's cached inventory for the given game time.
            KeyCounter stock = network.storage().cachedInventory(gameTime);
            if (key != null) {
                return stock.get(key);
            }
            // With no filter the total sums every non-virtual entry, e.g. 10 stone plus 5 iron
            // counts as 15.
            long total = 0;
            for (Object2LongMap.Entry<ItemKey> entry : stock.entries()) {
                if (!VirtualKeys.isVirtual(entry.getKey())) { // virtual resources aren't items
                    total += entry.getLongValue();
                }
            }
            return total;
        }
        long total = 0;
        // For an inventory every slot is scanned and matching stack counts summed; with no filter
        // every item counts.
        for (int slot = 0; slot < e.handler.getSlots(); slot++) {
            ItemStack s = e.handler.getStackInSlot(slot);
            if (!s.isEmpty() && (key == null || key.matches(s))) {
                total += s.getCount();
            }
        }
        return total;
    }

    /** Evaluates every rule once each {@link #INTERVAL} ticks. */
    @Override
    public void serverTick() {
        // Pre-decrement: after a reset to 20, ticks one to nineteen leave 19 down to 1 and return,
        // and the twentieth reaches 0 and evaluates.
        if (--cooldown > 0) {
            return;
        }
        cooldown = INTERVAL;
        if (!active) {
            // Statuses are not updated while paused; status() masks them as PAUSED.
            setSignal(false); // a paused panel parks its redstone low
            return;
        }

        Network network = getNetwork();
        // The output is the OR over all SIGNAL rules whose condition held this pass; one is
        // enough.
        boolean wantSignal = false;
        for (int i = 0; i < RULES; i++) {
            if (isEmpty(i)) {
                status[i] = Status.EMPTY;
            } else if (network == null) {
                status[i] = Status.OFFLINE;
            } else {
                Status s = run(i, network);
                status[i] = s;
                if (action[i] == Action.SIGNAL && s == Status.DONE) {
                    wantSignal = true;
                }
            }
        }
        setSignal(wantSignal);
    }

    private Status run(int i, Network network) {
        ItemStack f = filters.getItem(i);
        // Counting and inventory-sourced moves accept a null key as any item, but network-sourced
        // moves and crafts need one.
        ItemKey key = f.isEmpty() ? null : ItemKey.of(f);

        Endpoint from = endpoint(cards.getItem(i * 2), network);
        Endpoint to = endpoint(cards.getItem(i * 2 + 1), network);
        // Either card failing to resolve stops the rule before its condition is tested.
        if (from == null || to == null) {
            return Status.NO_TARGET;
        }

        // One game time is used for every count in this evaluation.
        long time = level.getGameTime();
        boolean holds = switch (condition[i]) {
            case ALWAYS -> true;
            case NETWORK_BELOW -> count(Endpoint.NETWORK, key, network, time) < number[i];
            case NETWORK_AT_LEAST -> count(Endpoint.NETWORK, key, network, time) >= number[i];
            case TARGET_BELOW -> count(to, key, network, time) < number[i];
            case TARGET_AT_LEAST -> count(to, key, network, time) >= number[i];
            case REDSTONE_ON -> level.hasNeighborSignal(worldPosition);
            case REDSTONE_OFF -> !level.hasNeighborSignal(worldPosition);
            case DAY -> level.isBrightOutside();
            case NIGHT -> !level.isBrightOutside();
        };
        if (!holds) {
            return Status.WAITING;
        }

        return switch (action[i]) {
            case MOVE -> {
                long limit = amount[i];
                // Example: amount 64, threshold 100, target holds 70, so limit becomes 30 and the
                // target ends at 100 rather than 134.
                if (condition[i] == Condition.TARGET_BELOW) { // refill precisely to the threshold
                    limit = Math.min(limit, number[i] - count(to, key, network, time));
                }
                // A negative limit becomes 0, which move treats as nothing to do, giving NOTHING.
                yield move(from, to, key, (int) Math.max(0, limit), network) > 0 ? Status.DONE : Status.NOTHING;
            }
            case CRAFT -> craft(i, key, network);
            case SIGNAL -> Status.DONE; // condition is the whole point
        };
    }

    private Status craft(int i, @Nullable ItemKey key, Network network) {
        if (key == null) {
            return Status.NOTHING; // no filter, nothing to craft
        }
        CraftingService crafting = network.crafting();
        // An order already running for the key reports CRAFTING without submitting another.
        if (crafting.isCrafting(key)) {
            return Status.CRAFTING;
        }
        if (!crafting.canCraft(key)) {
            return Status.NO_PATTERN;
        }
        // Back-off is checked after the pattern checks, so CRAFTING or NO_PATTERN still show while
        // waiting, and the counter only runs down on evaluations that get this far.
        if (wait[i] > 0) {
            wait[i]--;
            return Status.NOTHING;
        }
        CraftingService.SubmitResult result = crafting.submit(key, amount[i], null);
        if (result instanceof CraftingService.SubmitResult.Started
                || result instanceof CraftingService.SubmitResult.Delegated) {
            return Status.CRAFTING;
        }
        // Any other result starts the back-off: the next five evaluations reaching this point
        // return NOTHING, and the sixth submits again.
        wait[i] = RETRY_CYCLES;
        return Status.NOTHING;
    }

    /**
     * Moves up to {@code limit} matching items between two resolved endpoints and
     * returns the count moved. Each slot is simulated first; whatever the target
     * still refuses is put back into the source, then the network, and dropped
     * as a last resort.
     */
    int move(Endpoint from, Endpoint to, @Nullable ItemKey key, int limit, Network network) {
        // Nothing moves when the limit is zero or less, both ends are the network, or both cards
        // carry equal addresses.
        if (limit <= 0 || from.isNetwork() && to.isNetwork()
                || !from.isNetwork() && !to.isNetwork() && from.address.equals(to.address)) {
            return 0;
        }
        if (from.isNetwork()) {
            // Pulling from the network needs a filter, since there is no inventory to scan for
            // what to take.
            return key == null ? 0 : networkToInventory(network, key, to.handler, limit);
        }

        int moved = 0;
        for (int slot = 0; slot < from.handler.getSlots() && moved < limit; slot++) {
            ItemStack there = from.handler.getStackInSlot(slot);
            if (there.isEmpty() || key != null && !key.matches(there)) {
                continue;
            }
            // The extract is simulated first, so the source stays untouched if the target refuses
            // everything.
            ItemStack simulated = from.handler.extractItem(slot, Math.min(limit - moved, there.getCount()), true);
            if (simulated.isEmpty()) {
                continue;
            }
            ItemKey k = ItemKey.of(simulated);
            // fits is how much of the simulated stack the target would take; e.g. 20 simulated
            // with 8 left by the insert simulation gives 12.
            int fits = to.isNetwork()
                    ? (int) network.storage().receive(k, simulated.getCount(), true)
                    : simulated.getCount() - ItemHandlerHelper.insertItemStacked(to.handler, simulated, true).getCount();
            if (fits <= 0) {
                continue;
            }
            // Only what fits is really extracted, and the source may hand back less than
            // simulated.
            ItemStack taken = from.handler.extractItem(slot, fits, false);
            if (taken.isEmpty()) {
                continue;
            }
            int arrived;
            ItemStack rest;
            if (to.isNetwork()) {
                arrived = (int) network.storage().receive(k, taken.getCount(), false);
                rest = taken.copyWithCount(taken.getCount() - arrived);
            } else {
                rest = ItemHandlerHelper.insertItemStacked(to.handler, taken, false);
                arrived = taken.getCount() - rest.getCount();
            }
            // Only items that actually arrived count toward the limit, so a short insert leaves
            // room for later slots.
            moved += arrived;
            if (!rest.isEmpty()) {
                giveBack(rest, from.handler, network);
            }
        }
        return moved;
    }

    /**
     * Pulls a filtered item in stack chunks from the network and spreads it across
     * the target's slots. Extract-sim, insert-sim, then the real pair; whatever the
     * target still refuses is put back into the network, or dropped if that fails.
     */
    private int networkToInventory(Network network, ItemKey key, IItemHandler handler, int limit) {
        int moved = 0;
        while (moved < limit) {
            // Chunks are capped at one stack: a limit of 100 with stack size 64 pulls 64, then 36.
            int chunk = Math.min(limit - moved, key.maxStackSize());
            long available = network.storage().extract(key, chunk, true);
            if (available <= 0) {
                break;
            }
            // accepted is what the target would take of what the network has; e.g. 64 available
            // with 14 refused gives 50.
            int accepted = (int) available
                    - ItemHandlerHelper.insertItemStacked(handler, key.toStack((int) available), true).getCount();
            if (accepted <= 0) {
                break;
            }
            long taken = network.storage().extract(key, accepted, false);
            if (taken <= 0) {
                break; // gone between sim and act: wait a cycle
            }
            ItemStack left = ItemHandlerHelper.insertItemStacked(handler, key.toStack((int) taken), false);
            // moved counts only what reached the target.
            moved += (int) taken - left.getCount();
            if (!left.isEmpty()) {
                // Sim said it would fit; only a lying inventory lands here. Back to the net.
                long back = network.storage().insert(key, left.getCount(), false);
                if (back < left.getCount()) {
                    drop(left.copyWithCount(left.getCount() - (int) back));
                }
                // After any refusal the loop stops for this evaluation instead of trying another
                // chunk.
                break;
            }
        }
        return moved;
    }

    /**
     * Leftovers go back into the source inventory first, then into network storage, and only what
     * both refuse is dropped.
     */
    private void giveBack(ItemStack rest, IItemHandler source, Network network) {
        rest = ItemHandlerHelper.insertItemStacked(source, rest, false);
        if (rest.isEmpty()) {
            return;
        }
        long stored = network.storage().insert(ItemKey.of(rest), rest.getCount(), false);
        if (stored < rest.getCount()) {
            // The network insert returns how many it stored; only the remainder is dropped.
            drop(rest.copyWithCount(rest.getCount() - (int) stored));
        }
    }

    private void drop(ItemStack stack) {
        if (level != null && !stack.isEmpty()) {
            // Items drop at the block's horizontal centre, one block above its base.
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                    worldPosition.getZ() + 0.5, stack);
        }
    }

    private void setSignal(boolean on) {
        // With no level the flag is left unchanged.
        if (signal == on || level == null) {
            return; // neighbor updates only on edges
        }
        signal = on;
        setChanged();
        // Neighbours are updated so redstone readers see the new output.
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        HolderLookup.Provider registries = NbtBridge.registries(this);
        // Every field goes into one compound tag stored as a whole at the end, with the filter and
        // card lists nested under their own keys.
        CompoundTag tag = new CompoundTag();
        super.saveAdditional(output);
        CompoundTag f = new CompoundTag();
        NbtBridge.saveAllItems(f, filters.getItems(), registries);
        tag.put("filters", f);
        CompoundTag c = new CompoundTag();
        NbtBridge.saveAllItems(c, cards.getItems(), registries);
        tag.put("cards", c);
        int[] cond = new int[RULES];
        int[] act = new int[RULES];
        for (int i = 0; i < RULES; i++) {
            // Enums are written as ordinals; Condition.of and Action.of map them back on load.
            cond[i] = condition[i].ordinal();
            act[i] = action[i].ordinal();
        }
        tag.putIntArray("condition", cond);
        tag.putLongArray("number", number);
        tag.putIntArray("action", act);
        tag.putIntArray("amount", amount);
        // Stored as paused, so a missing key loads as active.
        tag.putBoolean("paused", !active);
        // The restored output holds until the first evaluation after loading.
        tag.putBoolean("signal", signal);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        HolderLookup.Provider registries = input.lookup();
        CompoundTag tag = NbtBridge.readAll(input);
        super.loadAdditional(input);
        // Clearing first leaves slots absent from the saved lists empty instead of keeping old
        // items.
        filters.clearContent();
        cards.clearContent();
        NbtBridge.loadAllItems(tag.getCompoundOrEmpty("filters"), filters.getItems(), registries);
        NbtBridge.loadAllItems(tag.getCompoundOrEmpty("cards"), cards.getItems(), registries);
        int[] cond = tag.getIntArray("condition").orElse(new int[0]);
        int[] act = tag.getIntArray("action").orElse(new int[0]);
        int[] amt = tag.getIntArray("amount").orElse(new int[0]);
        long[] n = tag.getLongArray("number").orElse(new long[0]);
        for (int i = 0; i < RULES; i++) {
            // Short or missing arrays fall back per rule to ALWAYS, MOVE, DEFAULT_AMOUNT and
            // number 0; saved amounts below 1 are raised to 1.
            condition[i] = Condition.of(i < cond.length ? cond[i] : 0);
            action[i] = Action.of(i < act.length ? act[i] : 0);
            amount[i] = i < amt.length ? Math.max(1, amt[i]) : DEFAULT_AMOUNT;
            number[i] = i < n.length ? n[i] : 0;
        }
        active = !tag.getBooleanOr("paused", false);
        signal = tag.getBooleanOr("signal", false);
    }

    @Override
    public void dropContents(Level level, BlockPos pos) {
        Containers.dropContents(level, pos, cards); // only the cards drop, not the filters
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.nexus_systems.logic_controller");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new LogicControllerMenu(id, inv, this);
    }
}
