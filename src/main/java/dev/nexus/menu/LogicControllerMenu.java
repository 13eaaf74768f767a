package dev.nexus.menu;

import dev.nexus.blockentity.LogicControllerBlockEntity;
import dev.nexus.core.ListenedContainer;
import dev.nexus.registry.NexusItems;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Six ghost filter slots, one per rule, followed by twelve address card slots.
 */
public final class LogicControllerMenu extends NexusMenu {

    /**
     * Slot layout: rule filters at 0 to 5, address cards at 6 to 17, then the player inventory
     * from 18 on, in the order the slots are added.
     */
    public static final int RULES = 6;
    public static final int CARD_START = RULES;

    /** The single menu button: toggles whether the controller is active. */
    public static final int BUTTON_TOGGLE = 0;

    /** How many broadcasts pass between pushes of the rules to the player. */
    private static final int SYNC = 10;

    /** Null on the client, where the data travels in packets instead. */
    @Nullable
    private final LogicControllerBlockEntity controller;

    /**
     * Starts at 0, so the first broadcast decrements it below 1 and sends at once. Setting it back
     * to 0 forces a push on the next broadcast.
     */
    private int countdown;

    /**
     * The client's copy of the rules, indexed by rule. It is filled by apply and preview.
     */
    private final int[] condition = new int[RULES];
    private final long[] number = new long[RULES];
    private final int[] action = new int[RULES];
    private final int[] amount = new int[RULES];
    private final int[] status = new int[RULES];
    private boolean active = true;

    /** Bumped whenever a batch of rules arrives from the server. */
    private int version;

    /** Server side, talking to the block entity directly. */
    public LogicControllerMenu(int id, Inventory inv, LogicControllerBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.filters(), be.cards());
    }

    /** Client side. The buffer carries only where the screen was opened from. */
    public LogicControllerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // These containers are sized like the block entity's, so slot indexes line up on both
        // sides.
        this(id, inv, buf.readBlockPos(), null, new ListenedContainer(RULES), new ListenedContainer(2 * RULES));
    }

    private LogicControllerMenu(int id, Inventory inv, BlockPos pos,
            @Nullable LogicControllerBlockEntity be, Container filters, Container cards) {
        super(NexusMenus.LOGIC_CONTROLLER.get(), id, inv, pos, be);
        this.controller = be;

        for (int i = 0; i < RULES; i++) {
            addSlot(new GhostSlot(filters, i, false, 1));
        }
        for (int i = 0; i < 2 * RULES; i++) {
            addSlot(new Slot(cards, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.is(NexusItems.ADDRESS_CARD.get());
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }

        addPlayerInventory(inv);

        // Until the first batch of rules arrives, every amount reads as 64.
        java.util.Arrays.fill(amount, 64);
    }

    public LogicControllerBlockEntity.Condition condition(int i) {
        return LogicControllerBlockEntity.Condition.of(condition[i]);
    }

    public long number(int i) {
        return number[i];
    }

    public LogicControllerBlockEntity.Action action(int i) {
        return LogicControllerBlockEntity.Action.of(action[i]);
    }

    public int amount(int i) {
        return amount[i];
    }

    /**
     * The ordinal is clamped, so an out-of-range status shows as the last constant instead of
     * throwing.
     */
    public LogicControllerBlockEntity.Status status(int i) {
        return LogicControllerBlockEntity.Status.values()[
                Math.min(status[i], LogicControllerBlockEntity.Status.values().length - 1)];
    }

    public boolean active() {
        return active;
    }

    /** Changes whenever a fresh batch arrives. */
    public int version() {
        return version;
    }

    /**
     * Receives a batch of rules from the server.
     *
     * <p>One version bump covers the whole batch.
     */
    public void apply(dev.nexus.net.LogicRulesPayload payload) {
        active = payload.active();
        // Stops at whichever is shorter, RULES or the packed list, and rules past that keep their
        // old values. The number and amount lists must be at least as long as packed.
        for (int i = 0; i < RULES && i < payload.packed().size(); i++) {
            int v = payload.packed().get(i);
            // Each int packs three 8 bit fields: condition in bits 0 to 7, action in 8 to 15,
            // status in 16 to 23. For example 0x020103 gives condition 3, action 1 and status 2.
            condition[i] = v & 0xFF;
            action[i] = (v >> 8) & 0xFF;
            status[i] = (v >> 16) & 0xFF;
            number[i] = payload.number().get(i);
            amount[i] = payload.amount().get(i);
        }
        version++;
    }

    /**
     * Previews a rule's contents on this client while the player edits it.
     *
     * <p>Nothing is sent anywhere. The server keeps its own copy until {@link #setRule}
     * is called.
     */
    public void preview(int rule, LogicControllerBlockEntity.Condition c, long n,
            LogicControllerBlockEntity.Action a, int amt) {
        // Stores ordinals, the same form apply unpacks.
        condition[rule] = c.ordinal();
        number[rule] = n;
        action[rule] = a.ordinal();
        amount[rule] = amt;
    }

    /**
     * Replaces a rule on the server.
     *
     * <p>The rules are pushed back to the player on the next broadcast.
     */
    public void setRule(int rule, int c, long n, int a, int amt) {
        // Does nothing on the client or for a rule index outside 0 to 5.
        if (controller == null || rule < 0 || rule >= RULES) return;
        controller.setRule(rule, LogicControllerBlockEntity.Condition.of(c), n,
                LogicControllerBlockEntity.Action.of(a), amt);
        // The next broadcast sends the rules instead of waiting out SYNC.
        countdown = 0;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (controller == null || !(player instanceof ServerPlayer sp)) return;
        // Sends on every SYNC-th broadcast, e.g. every 10th.
        if (--countdown > 0) return;
        countdown = SYNC;
        java.util.List<Integer> packed = new java.util.ArrayList<>();
        java.util.List<Integer> amounts = new java.util.ArrayList<>();
        java.util.List<Long> numbers = new java.util.ArrayList<>();
        for (int i = 0; i < RULES; i++) {
            // Each ordinal gets 8 bits. An ordinal above 255 would run into the next field.
            packed.add(controller.condition(i).ordinal()
                    | (controller.action(i).ordinal() << 8)
                    | (controller.status(i).ordinal() << 16));
            numbers.add(controller.number(i));
            amounts.add(controller.amount(i));
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new dev.nexus.net.LogicRulesPayload(containerId, controller.active(),
                        packed, numbers, amounts));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id != BUTTON_TOGGLE) return false;
        if (controller != null) {
            controller.toggleActive();
            // Pushes the new active flag on the next broadcast.
            countdown = 0;
        }
        // The button is accepted even when no controller is attached.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Card slots 6 to 17 go back to the player.
        if (index >= RULES && index < CARD_START + 2 * RULES) {
            return moveToPlayer(index);
        }
        // Only address cards move from the player, and only into the card range.
        if (isPlayerSlot(index) && slots.get(index).getItem().is(NexusItems.ADDRESS_CARD.get())) {
            return moveFromPlayer(index, CARD_START, CARD_START + 2 * RULES);
        }
        // Ghost filters and other items are not moved by shift clicking.
        return ItemStack.EMPTY;
    }
}
