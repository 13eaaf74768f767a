/*
 * Gives every menu of the mod a shared base: it keeps the opening player and block entity, appends
 * the 36 player inventory slots and records where they start, and moves shift-clicked stacks
 * between the menu and player sections. Clicks and direct sets on GhostSlot entries go through the
 * slot's own interpretation instead of the vanilla carried-stack logic. Subclasses add their
 * slots, call addPlayerInventory once, and use moveToPlayer or moveFromPlayer from their
 * shift-click handling.
 */
package dev.nexus.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Base of every menu of the mod: the opening player, the block entity it was opened on (null on
 * the client and for item menus), the standard player inventory section and ghost-slot handling.
 *
 * <pre>menu slots · player inventory [playerStart, playerStart + 36): 27 main, then 9 hotbar</pre>
 */
public abstract class NexusMenu extends AbstractContainerMenu {
    protected final Player player;
    @Nullable
    protected final BlockEntity blockEntity;
    /** Index of the first player inventory slot; set by {@link #addPlayerInventory}. */
    protected int playerStart;

    protected NexusMenu(@Nullable MenuType<?> type, int containerId, Inventory inventory, BlockPos pos,
            @Nullable BlockEntity blockEntity) {
        super(type, containerId);
        this.player = inventory.player;
        this.blockEntity = blockEntity;
    }

    /** Adds the 27 main inventory slots, then the 9 hotbar slots, and remembers where they start. */
    protected void addPlayerInventory(Inventory inventory) {
        // Taking the current slot count keeps any slots added earlier in front: with 9 menu slots
        // added first, playerStart is 9 and the player section is [9, 45).
        playerStart = slots.size();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Container indices 9 to 35 are the main rows, so row 1, col 2 maps to 9 + 9 + 2 =
                // 20; the hotbar loop below uses indices 0 to 8 and so ends the player section.
                addSlot(new Slot(inventory, 9 + row * 9 + col, 0, 0));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 0, 0));
        }
    }

    public int playerStart() {
        return playerStart;
    }

    /** One past the last player inventory slot. */
    public int playerEnd() {
        return playerStart + 36;
    }

    public boolean isPlayerSlot(int index) {
        return index >= playerStart && index < playerEnd();
    }

    /** Whether this is the server's menu. */
    public boolean isServer() {
        return !player.level().isClientSide();
    }

    /** Shift-click from a menu slot into the player inventory; EMPTY when nothing moved. */
    protected ItemStack moveToPlayer(int index) {
        // With reverse set, the merge walks the range from its end, so the hotbar, added last, is
        // filled before the main rows.
        return move(index, playerStart, playerEnd(), true);
    }

    /** Shift-click from a player slot into the menu slots [start, end); EMPTY when nothing moved. */
    protected ItemStack moveFromPlayer(int index, int start, int end) {
        return move(index, start, end, false);
    }

    private ItemStack move(int index, int start, int end, boolean reverse) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int[] counts = new int[end - start];
        // Snapshots each target's count so the loop below can tell which slots the merge touched.
        for (int i = start; i < end; i++) counts[i - start] = slots.get(i).getItem().getCount();
        // moveItemStackTo shrinks the slot's own stack in place; false means no item moved, so no
        // slot is notified.
        if (!moveItemStackTo(stack, start, end, reverse)) return ItemStack.EMPTY;
        // A merge grows the target stack in place; setting it again tells the slot's owner (a machine's handler).
        for (int i = start; i < end; i++) {
            Slot target = slots.get(i);
            if (target.getItem().getCount() != counts[i - start]) target.set(target.getItem());
        }
        // An emptied source slot is cleared; a partly moved one was shrunk in place and only needs
        // its change flagged.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the copy lets the shift-click loop try again while items remain.
        return stack.getCount() == copy.getCount() ? ItemStack.EMPTY : copy;
    }

    /** Sets a ghost slot directly (JEI drag, recipe transfer); other slots are left alone. */
    public void setGhost(int slotIndex, ItemStack stack) {
        // Out-of-range indices, real slots and disabled ghost slots are ignored, so a stale index
        // changes nothing.
        if (slotIndex < 0 || slotIndex >= slots.size() || !(slots.get(slotIndex) instanceof GhostSlot ghost)
                || !ghost.isEnabled()) return;
        ghost.set(ghost.normalize(stack));
        onGhostChanged(ghost);
    }

    /** Called after a ghost slot's content changed through a click or {@link #setGhost}. */
    protected void onGhostChanged(GhostSlot slot) {}

    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player p) {
        // Ghost slots never hold a real item: the click only decides their new content.
        if (slotId >= 0 && slotId < slots.size() && slots.get(slotId) instanceof GhostSlot ghost) {
            if (!ghost.isEnabled()) return;
            ItemStack next = ghost.interpret(getCarried(), button, type);
            // A null from interpret means the click changes nothing, so onGhostChanged is not
            // called; the carried stack is not touched either way.
            if (next != null) {
                ghost.set(next);
                onGhostChanged(ghost);
            }
            return;
        }
        super.clicked(slotId, button, type, p);
    }

    /** A menu on a block entity stays open while that block entity stands and the player is near. */
    @Override
    public boolean stillValid(Player p) {
        if (blockEntity == null) return true;
        // The position lookup must return this very instance, so a block broken and replaced at
        // the same spot closes the menu; closerThan compares squared block distance strictly, so a
        // player exactly 8 blocks along one axis (64, not below 64) is already out of range.
        return !blockEntity.isRemoved() && blockEntity.getLevel() == p.level()
                && p.level().getBlockEntity(blockEntity.getBlockPos()) == blockEntity
                && p.blockPosition().closerThan(blockEntity.getBlockPos(), 8.0);
    }
}
