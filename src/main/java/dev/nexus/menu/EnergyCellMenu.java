/*
 * Builds the Energy Cell screen's menu on both sides. The server variant wraps the cell's own item
 * handler and block entity. The client variant gets a blank two-slot handler and no cell, so it
 * only shows what the server syncs. On the server, broadcastChanges copies the cell's and its
 * network's energy figures into six long data slots each time it runs, and value() reads them back
 * on the client. Shift-clicking sends items in the cell's slots to the player, and sends power
 * items to the slot that matches their charge state.
 */
package dev.nexus.menu;

import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/** Energy Cell GUI: item charge/discharge slots plus buffer and the bound grid's
 *  power readout. */
public final class EnergyCellMenu extends NexusMenu {
    public static final int CHARGE_SLOT = 0;
    public static final int DISCHARGE_SLOT = 1;

    /**
     * These are indices into the long data block that value() reads: 0–1 describe the cell itself,
     * 2–4 its network, and 5 the tier's transfer rate.
     */
    public static final int STORED = 0, CAPACITY = 1;
    public static final int NET_STORED = 2, NET_CAPACITY = 3, NET_INPUT = 4, TRANSFER = 5;

    private final @Nullable dev.nexus.blockentity.EnergyCellBlockEntity cell;
    private final LongData data = new LongData(6);

    /** Server side. */
    public EnergyCellMenu(int id, Inventory inv, dev.nexus.blockentity.EnergyCellBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.items());
    }

    /** Client side. */
    public EnergyCellMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), null, new ItemStackHandler(2));
    }

    private EnergyCellMenu(int id, Inventory inv, BlockPos pos,
                           @Nullable dev.nexus.blockentity.EnergyCellBlockEntity be,
                           net.neoforged.neoforge.items.ItemStackHandler items) {
        super(NexusMenus.ENERGY_CELL.get(), id, inv, pos, be);
        this.cell = be;
        addSlot(new SlotItemHandler(items, CHARGE_SLOT, 0, 0) {
            @Override public boolean mayPlace(ItemStack stack) {
                return dev.nexus.blockentity.EnergyCellBlockEntity.canCharge(stack);
            }
        });
        addSlot(new SlotItemHandler(items, DISCHARGE_SLOT, 0, 0) {
            @Override public boolean mayPlace(ItemStack stack) {
                return dev.nexus.blockentity.EnergyCellBlockEntity.canDischarge(stack);
            }
        });
        addPlayerInventory(inv);
        addDataSlots(data);
    }

    public long value(int index) { return data.getLong(index); }

    @Override
    public void broadcastChanges() {
        // Only the server menu has a cell; on the client the data slots keep whatever was last
        // synced.
        if (cell != null) {
            data.setLong(STORED, cell.stored());
            data.setLong(CAPACITY, cell.capacity());
            data.setLong(TRANSFER, cell.tier().transfer);
            var net = cell.getNetwork();
            // Without a network, the three network readouts fall to 0 rather than keeping their
            // previous values.
            data.setLong(NET_STORED, net == null ? 0 : net.energy().stored());
            data.setLong(NET_CAPACITY, net == null ? 0 : net.energy().capacity());
            data.setLong(NET_INPUT, net == null ? 0 : net.energy().inputPerTick());
        }
        // The values are written before the super call, so the sync that follows carries the
        // current figures.
        super.broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index == CHARGE_SLOT || index == DISCHARGE_SLOT) return moveToPlayer(index);
        if (!isPlayerSlot(index)) return ItemStack.EMPTY;
        // Shift-click a power item into whichever cell slot fits: a full (or
        // receive-less) item with energy to give goes to discharge, anything
        // else to charge. Items without energy stay put.
        ItemStack stack = slots.get(index).getItem();
        var energy = dev.nexus.core.transfer.Caps.energy(stack);
        if (energy == null) return ItemStack.EMPTY;
        boolean empty = energy.getEnergyStored() == 0;
        // Worked cases: a 1000/1000 item that can extract goes to discharge; a 500/1000 item that
        // can receive goes to charge; an item at 0 goes to charge even if it can extract.
        if (!empty && energy.canExtract() &&
                (energy.getEnergyStored() >= energy.getMaxEnergyStored() || !energy.canReceive())) {
            return moveFromPlayer(index, DISCHARGE_SLOT, DISCHARGE_SLOT + 1);
        }
        return moveFromPlayer(index, CHARGE_SLOT, CHARGE_SLOT + 1);
    }
}
