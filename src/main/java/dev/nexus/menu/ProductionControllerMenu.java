package dev.nexus.menu;

import dev.nexus.blockentity.ProductionControllerBlockEntity;
import dev.nexus.core.ListenedContainer;
import dev.nexus.registry.NexusMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Six ghost slots, one per rule. The rules' bounds, their statuses and the controller's
 * active flag are pushed from the server in a payload.
 */
public final class ProductionControllerMenu extends NexusMenu {

    /** Pauses or resumes the controller. */
    public static final int BUTTON_TOGGLE = 0;

    /** Toggles the controller's contents setting. */
    public static final int BUTTON_CONTENTS = 1;

    /**
     * The controller's contents setting.
     *
     * <p>This travels as a vanilla DataSlot rather than through the payload the rules
     * use.
     */
    private final DataSlot contents = DataSlot.standalone();

    private static final int SYNC = 10;

    @Nullable
    private final ProductionControllerBlockEntity controller;
    private int countdown;

    /**
     * Six entries, one per ghost slot. These are the client's copy, filled by apply.
     */
    private final long[] min = new long[6];
    private final long[] max = new long[6];
    private final int[] status = new int[6];
    private boolean active = true;
    private int version;

    public ProductionControllerMenu(int id, Inventory inv, ProductionControllerBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.items());
    }

    public ProductionControllerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Six slots, matching the server container so the indexes line up.
        this(id, inv, buf.readBlockPos(), null, new ListenedContainer(6));
    }

    private ProductionControllerMenu(int id, Inventory inv, net.minecraft.core.BlockPos pos,
            @Nullable ProductionControllerBlockEntity be, Container items) {
        super(NexusMenus.PRODUCTION_CONTROLLER.get(), id, inv, pos, be);
        this.controller = be;

        for (int i = 0; i < 6; i++) {
            addSlot(new GhostSlot(items, i, false, 1));
        }
        addPlayerInventory(inv);
        addDataSlot(contents);
    }

    /** True while the controller's contents setting is on. */
    public boolean contents() {
        return contents.get() != 0;
    }

    public long min(int i) { return min[i]; }
    public long max(int i) { return max[i]; }
    public ProductionControllerBlockEntity.Status status(int i) {
        return ProductionControllerBlockEntity.Status.values()[status[i]];
    }
    public boolean active() { return active; }
    /** Changes whenever a fresh batch arrives. */
    public int version() { return version; }

    /** Takes a batch of rules from the server. */
    public void apply(dev.nexus.net.ProductionRulesPayload payload) {
        active = payload.active();
        // Bounded by the size of the min list. The max and status lists must be at least as long.
        for (int i = 0; i < 6 && i < payload.min().size(); i++) {
            min[i] = payload.min().get(i);
            max[i] = payload.max().get(i);
            status[i] = payload.status().get(i);
        }
        version++;
    }

    /**
     * Sets a rule's minimum and maximum on the server.
     */
    public void setRule(int rule, long newMin, long newMax) {
        if (controller == null || rule < 0 || rule >= 6) return;
        controller.setRule(rule, newMin, newMax);
        // Forces the rules out on the next broadcast.
        countdown = 0;
    }

    @Override
    public void broadcastChanges() {
        // Set before super so the flag rides this broadcast. The rules payload follows on its own
        // countdown.
        if (controller != null) contents.set(controller.contents() ? 1 : 0);
        super.broadcastChanges();
        if (controller == null || !(player instanceof ServerPlayer sp)) return;
        // Starts at 0, so the first broadcast sends. After that it sends every 10th.
        if (--countdown > 0) return;
        countdown = SYNC;
        List<Long> a = new ArrayList<>(), b = new ArrayList<>();
        List<Integer> s = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            a.add(controller.min(i));
            b.add(controller.max(i));
            s.add(controller.status(i).ordinal());
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new dev.nexus.net.ProductionRulesPayload(containerId, controller.active(), a, b, s));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_CONTENTS) {
            // No countdown reset here, because the contents flag travels as a DataSlot and not in
            // the payload.
            if (controller != null) controller.toggleContents();
            return true;
        }
        if (id != BUTTON_TOGGLE) return false;
        if (controller != null) {
            controller.toggleActive();
            countdown = 0;
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift clicking moves nothing in this menu.
        return ItemStack.EMPTY;
    }
}
