package dev.nexus.menu;

import dev.nexus.core.ListenedContainer;
import dev.nexus.core.bus.TransferSettings;
import dev.nexus.core.bus.UpgradeSlots;
import dev.nexus.core.storage.ItemFilter;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The Import / Export bus detail screen: the nine-slot ghost filter, the four
 * upgrade slots, the player inventory, the craft-missing toggle (export, item
 * mode only) and the export / fluid state for the screen.
 */
public final class TransferBusMenu extends NexusMenu {

    /** The craft-missing toggle button (meaningful on export, item mode). */
    public static final int BUTTON_CRAFT_MISSING = 0;

    /** First slot index of the upgrade section. */
    public static final int UPGRADE_START = 9;

    private final @Nullable TransferSettings logic;
    private final DataSlot export = DataSlot.standalone();
    private final DataSlot craftMissing = DataSlot.standalone();
    private final DataSlot fluid = DataSlot.standalone();

    /** Server side: opened on the bus's own settings, filter and upgrades. */
    public TransferBusMenu(int containerId, Inventory inv, TransferSettings logic, BlockEntity host) {
        this(containerId, inv, host.getBlockPos(), host, logic, logic.filter().container(), logic.upgrades());
    }

    /** Client side: built from the position the server wrote. */
    public TransferBusMenu(int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client instance gets placeholder containers; the no-op callback means upgrade
        // changes there notify nothing.
        this(containerId, inv, buf.readBlockPos(), null, null, new ListenedContainer(ItemFilter.SLOTS), new UpgradeSlots(() -> {}));
    }

    private TransferBusMenu(int containerId, Inventory inv, BlockPos pos, @Nullable BlockEntity host,
            @Nullable TransferSettings logic, Container filter, IItemHandler upgrades) {
        super(NexusMenus.TRANSFER_BUS.get(), containerId, inv, pos, host);
        this.logic = logic;
        // Slot order is filter 0 to 8, upgrades 9 to 12, then the player inventory. UPGRADE_START
        // and quickMoveStack depend on this order.
        for (int i = 0; i < ItemFilter.SLOTS; i++) {
            addSlot(new GhostSlot(filter, i, false, 1));
        }
        for (int i = 0; i < UpgradeSlots.SLOTS; i++) {
            addSlot(new SlotItemHandler(upgrades, i, 0, 0));
        }
        addPlayerInventory(inv);
        addDataSlot(export);
        addDataSlot(craftMissing);
        addDataSlot(fluid);
        // The data slots are filled once, here. Afterwards only the craft-missing button updates
        // craftMissing.
        if (logic != null) {
            export.set(logic.isExport() ? 1 : 0);
            craftMissing.set(logic.craftMissing() ? 1 : 0);
            // Encodes the variant as 3 world, 2 chemical, 1 fluid, 0 item, tested in that order,
            // so world wins over the other flags.
            fluid.set(logic.world() ? 3 : logic.chemical() ? 2 : logic.fluid() ? 1 : 0);
        }
    }

    /** Whether this is an export bus. */
    public boolean isExport() {
        return export.get() != 0;
    }

    /** Whether craft-missing is on. */
    public boolean craftMissing() {
        return craftMissing.get() != 0;
    }

    /** Whether this is the fluid variant. */
    public boolean isFluid() {
        return fluid.get() == 1;
    }

    /** Whether this is the chemical variant. */
    public boolean isChemical() {
        return fluid.get() == 2;
    }

    /** Whether this is the world-transfer variant. */
    public boolean isWorld() {
        return fluid.get() == 3;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id != BUTTON_CRAFT_MISSING) {
            return false;
        }
        // The toggle only takes effect on an export bus that is neither fluid nor chemical.
        // Otherwise id 0 is still accepted, with no effect.
        if (logic != null && logic.isExport() && !logic.fluid() && !logic.chemical()) {
            logic.toggleCraftMissing();
            // Re-reads the stored value so the data slot matches the logic.
            craftMissing.set(logic.craftMissing() ? 1 : 0);
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client-built instance has no logic, so only the base check applies there.
        return super.stillValid(player) && (logic == null || logic.context().isAlive());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Upgrades move to the player, player items move into the upgrade slots; ghost slots take nothing.
        if (index >= UPGRADE_START && index < UPGRADE_START + UpgradeSlots.SLOTS) {
            // Upgrade indices are 9 to 12; UPGRADE_START + UpgradeSlots.SLOTS = 13 is exclusive.
            return moveToPlayer(index);
        }
        if (isPlayerSlot(index)) {
            // The target range is 9 up to 13 (exclusive), so player items can only enter the
            // upgrade slots.
            return moveFromPlayer(index, UPGRADE_START, UPGRADE_START + UpgradeSlots.SLOTS);
        }
        return ItemStack.EMPTY;
    }
}
