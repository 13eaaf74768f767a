/*
 * Shows an assembler's pattern and upgrade slots along with its craft progress. On the server,
 * broadcastChanges copies the assembler's progress and craft time into two data slots before
 * syncing, and the client turns them into a fraction in progress(). Shift-clicks send items from
 * the menu's own slots to the player, speed cards to the upgrade slots, and anything else to the
 * pattern slots.
 */
package dev.nexus.menu;

import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.PatternSlots;
import dev.nexus.core.bus.UpgradeSlots;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Pattern slots, four upgrade slots, the standard player rows, and synced progress.
 * The player inventory starts at index 13.
 */
public final class AssemblerMenu extends NexusMenu {
    /** Index of the upgrade slots: pattern slots come first, then the upgrades. */
    public static final int UPGRADE_START = 9;

    /**
     * Null in the menu built from a buffer, so broadcastChanges copies state only when a block
     * entity is present.
     */
    @Nullable
    private final AssemblerBlockEntity assembler;

    private final DataSlot progress = DataSlot.standalone();
    private final DataSlot ticks = DataSlot.standalone();

    public AssemblerMenu(int id, Inventory inv, AssemblerBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.patterns(), be.upgrades());
    }

    public AssemblerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client side gets its own pattern and upgrade handlers with no-op change callbacks.
        this(
                id,
                inv,
                buf.readBlockPos(),
                null,
                new PatternSlots(AssemblerBlockEntity.PATTERN_SLOTS, false, () -> {}),
                new UpgradeSlots(() -> {}));
    }

    private AssemblerMenu(
            int id,
            Inventory inv,
            BlockPos pos,
            @Nullable AssemblerBlockEntity be,
            PatternSlots patterns,
            IItemHandler upgrades) {
        super(NexusMenus.ASSEMBLER.get(), id, inv, pos, be);
        this.assembler = be;
        // Pattern slots take indices from 0 upward. UPGRADE_START expects them to end just below
        // it, so the upgrades and the player inventory follow at the indices quickMoveStack uses.
        for (int i = 0; i < patterns.getSlots(); i++) {
            addSlot(new SlotItemHandler(patterns, i, 0, 0));
        }
        for (int i = 0; i < 4; i++) {
            addSlot(new SlotItemHandler(upgrades, i, 0, 0));
        }
        addPlayerInventory(inv);
        // Registration order sets the sync index: progress first, then ticks.
        addDataSlot(progress);
        addDataSlot(ticks);
        // Default craft time until the first sync arrives.
        ticks.set(4);
    }

    public float progress() {
        // Divides by at least 1 so a zero craft time cannot divide by zero: progress 2 with ticks
        // 4 gives 0.5, and with ticks 0 it gives 2.
        return progress.get() / (float) Math.max(1, ticks.get());
    }

    public int craftTicks() {
        return ticks.get();
    }

    @Override
    public void broadcastChanges() {
        if (assembler != null) {
            progress.set(assembler.progress());
            ticks.set(assembler.craftTicks());
        }
        super.broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Every slot below the player inventory, pattern and upgrade alike, empties into the
        // player.
        if (index < UPGRADE_START + UpgradeSlots.SLOTS) {
            return moveToPlayer(index);
        }
        // Speed cards go to the upgrade slots, not into the patterns.
        if (slots.get(index).getItem().is(dev.nexus.registry.NexusItems.SPEED_CARD.get())) {
            return moveFromPlayer(index, UPGRADE_START, UPGRADE_START + UpgradeSlots.SLOTS);
        }
        // Everything else goes to the pattern slots, indices 0 up to UPGRADE_START.
        return moveFromPlayer(index, 0, UPGRADE_START);
    }
}
