/*
 * Drives the Level Emitter screen: one ghost filter slot without counts, plus six standalone data
 * slots. These carry the threshold, the last counted amount and two toggle flags from the server
 * block entity to the client. broadcastChanges packs the two long values into 16-bit halves, and
 * the accessors join them back. Threshold edits arrive through setNumber from the shared number
 * dialog, and button ids 0 and 1 flip the two toggles. Changes take effect only on the server,
 * where an emitter exists.
 */
package dev.nexus.menu;

import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Level Emitter GUI: a ghost item filter, the amount threshold (the shared
 * number dialog), the invert and contents toggles, and a live readout of the
 * current amount of the filtered item.
 */
public final class LevelEmitterMenu extends NexusMenu implements NumberInputMenu {
    /**
     * Button ids handled by clickMenuButton.
     */
    public static final int BUTTON_INVERT = 0;
    public static final int BUTTON_CONTENTS = 1;

    /**
     * Null on the client, where every write path below does nothing.
     */
    private final @Nullable dev.nexus.blockentity.LevelEmitterBlockEntity emitter;
    private final net.minecraft.world.inventory.DataSlot thresholdLo = net.minecraft.world.inventory.DataSlot.standalone();
    private final net.minecraft.world.inventory.DataSlot thresholdHi = net.minecraft.world.inventory.DataSlot.standalone();
    private final net.minecraft.world.inventory.DataSlot amountLo = net.minecraft.world.inventory.DataSlot.standalone();
    private final net.minecraft.world.inventory.DataSlot amountHi = net.minecraft.world.inventory.DataSlot.standalone();
    private final net.minecraft.world.inventory.DataSlot inverted = net.minecraft.world.inventory.DataSlot.standalone();
    private final net.minecraft.world.inventory.DataSlot contents = net.minecraft.world.inventory.DataSlot.standalone();

    /** Server side. */
    public LevelEmitterMenu(int id, Inventory inv, dev.nexus.blockentity.LevelEmitterBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.item());
    }

    /** Client side. */
    public LevelEmitterMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), null,
                new dev.nexus.core.ListenedContainer(1));
    }

    private LevelEmitterMenu(int id, Inventory inv, BlockPos pos,
                             @Nullable dev.nexus.blockentity.LevelEmitterBlockEntity be,
                             net.minecraft.world.Container item) {
        super(NexusMenus.LEVEL_EMITTER.get(), id, inv, pos, be);
        this.emitter = be;
        // A one-item ghost filter, with count support off and a max of 1.
        addSlot(new GhostSlot(item, 0, false, 1));
        addPlayerInventory(inv);

        // Each value rides as two 16-bit data slots, giving 32 bits.
        for (var d : new net.minecraft.world.inventory.DataSlot[] {
                thresholdLo, thresholdHi, amountLo, amountHi, inverted, contents})
            addDataSlot(d);
    }

    private static long join(net.minecraft.world.inventory.DataSlot lo, net.minecraft.world.inventory.DataSlot hi) {
        // Each half is masked to 16 bits before joining: lo 34464 and hi 1 give 65536 + 34464 =
        // 100000.
        return ((long) (hi.get() & 0xFFFF) << 16) | (lo.get() & 0xFFFF);
    }

    private static void split(long v, net.minecraft.world.inventory.DataSlot lo, net.minecraft.world.inventory.DataSlot hi) {
        // Clamp to 32 bits: only the displayed value is limited.
        long c = Math.min(v, 0xFFFFFFFFL);
        // Example: 100000 splits into lo 34464 (100000 & 0xFFFF) and hi 1 (100000 >> 16).
        lo.set((int) (c & 0xFFFF));
        hi.set((int) ((c >> 16) & 0xFFFF));
    }

    public long threshold() { return join(thresholdLo, thresholdHi); }

    public long amount() { return join(amountLo, amountHi); }

    public boolean inverted() { return inverted.get() != 0; }

    public boolean contents() { return contents.get() != 0; }

    @Override
    public void broadcastChanges() {
        if (emitter != null) {
            split(emitter.threshold(), thresholdLo, thresholdHi);
            split(emitter.lastAmount(), amountLo, amountHi);
            // Flags travel as 0 or 1 and are read back as any non-zero value meaning true.
            inverted.set(emitter.inverted() ? 1 : 0);
            contents.set(emitter.contents() ? 1 : 0);
        }
        super.broadcastChanges();
    }

    @Override
    public void setNumber(int index, long value) {
        // Only index 0, the threshold, can be set; other indices are ignored.
        if (emitter != null && index == 0) emitter.setThreshold(value);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Both buttons return true on the client too, where there is no emitter to toggle.
        if (id == BUTTON_CONTENTS) {
            if (emitter != null) emitter.toggleContents();
            return true;
        }
        // Any other id is rejected.
        if (id != BUTTON_INVERT) return false;
        if (emitter != null) emitter.toggleInverted();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No stack transfer for ghost configuration: shift-click does nothing.
        return ItemStack.EMPTY;
    }
}
