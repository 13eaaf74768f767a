package dev.nexus.menu;

import dev.nexus.core.ListenedContainer;
import dev.nexus.core.bus.StorageBusSettings;
import dev.nexus.core.storage.AccessMode;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The Storage Bus detail screen: a nine-slot ghost filter, the player
 * inventory, and the priority / I-O / fluid control row, all driven by the
 * bus logic through the button and data-slot contracts.
 * The logic is null on a client-built instance.
 */
public final class StorageBusMenu extends NexusMenu {

    /** The priority buttons' signed deltas, in button-id order. */
    public static final int[] DELTAS = {-10, -1, 1, 10};

    /** The mode-cycle button id. */
    public static final int BUTTON_MODE = 4;

    private final @Nullable StorageBusSettings logic;
    private final DataSlot priority = DataSlot.standalone();
    private final DataSlot mode = DataSlot.standalone();
    private final DataSlot fluid = DataSlot.standalone();

    /** Server side: opened on the bus's own settings and filter. */
    public StorageBusMenu(int containerId, Inventory inv, StorageBusSettings logic, BlockEntity host) {
        this(containerId, inv, host.getBlockPos(), host, logic, logic.filter().container());
    }

    /** Client side: built from the position the server wrote. */
    public StorageBusMenu(int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(containerId, inv, buf.readBlockPos(), null, null, new ListenedContainer(9));
    }

    private StorageBusMenu(int containerId, Inventory inv, BlockPos pos, @Nullable BlockEntity host,
            @Nullable StorageBusSettings logic, Container filter) {
        super(NexusMenus.STORAGE_BUS.get(), containerId, inv, pos, host);
        this.logic = logic;
        for (int i = 0; i < 9; i++) {
            addSlot(new GhostSlot(filter, i, false, 1));
        }
        addPlayerInventory(inv);
        addDataSlot(priority);
        addDataSlot(mode);
        addDataSlot(fluid);
        // Fills the data slots from the logic once they are registered. On a client-built instance
        // this does nothing, and the values arrive from the server.
        sync();
    }

    private void sync() {
        if (logic == null) {
            return;
        }
        priority.set(logic.priority());
        mode.set(logic.mode().ordinal());
        // Encodes the variant as 2 chemical, 1 fluid, 0 item. Chemical is tested first, so it wins
        // if both flags are set. isFluid and isChemical decode these same numbers.
        fluid.set(logic.chemical() ? 2 : logic.fluid() ? 1 : 0);
    }

    /** The current priority. */
    public int priority() {
        return priority.get();
    }

    /** The current I/O mode. */
    public AccessMode mode() {
        return AccessMode.byId(mode.get());
    }

    /** Whether this is the fluid variant. */
    public boolean isFluid() {
        return fluid.get() == 1;
    }

    /** Whether this is the chemical variant. */
    public boolean isChemical() {
        return fluid.get() == 2;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Ids 0 to 3 index DELTAS and 4 cycles the mode. Any other id is rejected here, before it
        // could index past DELTAS.
        if (id < 0 || id > BUTTON_MODE) {
            return false;
        }
        if (logic != null) {
            if (id == BUTTON_MODE) {
                logic.cycleMode();
            } else {
                // For example, priority 5 with id 0 requests 5 + -10 = -5.
                logic.setPriority(logic.priority() + DELTAS[id]);
            }
            // Re-reads from the logic so the data slots hold what it actually stored, not just
            // what was requested.
            sync();
        }
        // A client-built instance has no logic, so valid ids are accepted here without effect.
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client-built instance has no logic, so only the base check applies there.
        return super.stillValid(player) && (logic == null || logic.context().isAlive());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves nothing, in or out of the ghost slots.
        return ItemStack.EMPTY;
    }
}
