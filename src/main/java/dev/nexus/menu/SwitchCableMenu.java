package dev.nexus.menu;

import dev.nexus.block.SwitchCableBlock;
import dev.nexus.blockentity.SwitchCableBlockEntity;
import dev.nexus.core.ListenedContainer;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The shared menu of the switch cables. It carries the cable's nine-slot
 * ghost filter, the player inventory, and the redstone and blocklist
 * buttons; the data slots mirror the cable's state for the screen. The block
 * entity is null on a client-built instance, where the buttons are accepted
 * without effect.
 */
public final class SwitchCableMenu extends NexusMenu {
    /** Cycles the redstone rule. */
    public static final int BUTTON_REDSTONE = 0;
    /** Toggles the ghost filter into a blocklist. */
    public static final int BUTTON_BLOCKLIST = 1;

    private final @Nullable SwitchCableBlockEntity cable;
    private final DataSlot redstone = DataSlot.standalone();
    private final DataSlot active = DataSlot.standalone();
    private final DataSlot blocklist = DataSlot.standalone();

    /** Server side: opened on the clicked cable. */
    public SwitchCableMenu(int containerId, Inventory inv, SwitchCableBlockEntity host) {
        this(containerId, inv, host.getBlockPos(), host, host.filter());
    }

    /** Client side: built from the position the server wrote. */
    public SwitchCableMenu(int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(containerId, inv, buf.readBlockPos(), null, new ListenedContainer(9));
    }

    private SwitchCableMenu(int containerId, Inventory inv, BlockPos pos,
                            @Nullable SwitchCableBlockEntity host, Container ghost) {
        super(NexusMenus.SWITCH_CABLE.get(), containerId, inv, pos, host);
        this.cable = host;
        for (int i = 0; i < 9; i++) {
            addSlot(new GhostSlot(ghost, i, false, 1));
        }
        addPlayerInventory(inv);
        // This order fixes the data-slot indices (redstone, active, blocklist), which both sides
        // must share.
        for (DataSlot d : new DataSlot[] {redstone, active, blocklist}) {
            addDataSlot(d);
        }
    }

    /** The current redstone rule. */
    public SwitchCableBlock.Redstone redstone() {
        // floorMod keeps any synced value in 0..2, so values() is never indexed out of range; -1
        // maps to 2. This needs Redstone to have at least three constants.
        return SwitchCableBlock.Redstone.values()[Math.floorMod(redstone.get(), 3)];
    }

    /** Whether the cable is active. */
    public boolean active() {
        return active.get() != 0;
    }

    /** Whether the ghost filter reads as a blocklist. */
    public boolean blocklist() {
        return blocklist.get() != 0;
    }

    /** Whether the filter holds any item. */
    public boolean filtered() {
        for (int i = 0; i < 9; i++) {
            // Only the first nine slots are the ghost filter; the player inventory slots follow
            // them.
            if (!slots.get(i).getItem().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void broadcastChanges() {
        // Refreshes the mirrors from the cable on every broadcast, before super sends the changes.
        // That way the screen also follows state changed outside this menu.
        if (cable != null) {
            redstone.set(cable.redstone().ordinal());
            active.set(cable.active() ? 1 : 0);
            blocklist.set(cable.blocklist() ? 1 : 0);
        }
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (cable == null) {
            // With no cable, the two known ids still report true, so the press counts as valid on
            // the client. Any other id is rejected.
            return id == BUTTON_REDSTONE || id == BUTTON_BLOCKLIST;
        }
        if (id == BUTTON_REDSTONE) {
            cable.cycleRedstone();
        } else if (id == BUTTON_BLOCKLIST) {
            cable.toggleBlocklist();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves nothing, in or out of the ghost slots.
        return ItemStack.EMPTY;
    }
}
