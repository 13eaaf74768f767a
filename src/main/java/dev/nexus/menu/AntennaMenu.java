/*
 * Mirrors an antenna's settings on a player's screen and carries that player's edits back to the
 * antenna. On the server, broadcastChanges copies the antenna's state into six data slots on each
 * sync. On a countdown it also sends a status payload with the link name, owner and status lines,
 * which the client stores through apply. Buttons, the number input and the text input each check
 * canEdit, let the first editor claim an ownerless antenna, change the antenna, and zero the
 * countdown so the new status goes out on the next sync.
 */
package dev.nexus.menu;

import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.net.AntennaStatusPayload;
import dev.nexus.registry.NexusItems;
import dev.nexus.registry.NexusMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The antenna's screen: four upgrade slots, two toggle buttons, a frequency and a link name.
 * Settings are synced as data slots; the name, owner and status lines arrive in a separate
 * payload. The upgrade slots hide while the link page is shown.
 */
public final class AntennaMenu extends NexusMenu implements NumberInputMenu, TextInputMenu {
    /**
     * Button ids matched in clickMenuButton; any other id is refused.
     */
    public static final int BUTTON_LINK = 0;
    public static final int BUTTON_PUBLIC = 1;

    /**
     * Set only when built from the block entity; the constructor that reads a buffer passes null,
     * so every server-side path checks it first.
     */
    @Nullable
    private final AntennaBlockEntity antenna;

    /**
     * Registered in the constructor in this order, which gives each one its sync index; both
     * public constructors run the same private one, so the order matches on both sides.
     */
    private final DataSlot range = DataSlot.standalone();
    private final DataSlot quantum = DataSlot.standalone();
    private final DataSlot link = DataSlot.standalone();
    private final DataSlot frequency = DataSlot.standalone();
    private final DataSlot publicLink = DataSlot.standalone();
    // Whether the viewing player may change the antenna, so the screen can lock its controls.
    private final DataSlot editable = DataSlot.standalone();

    /**
     * Counts down once per broadcastChanges call; at zero or below a status payload is sent and it
     * resets to 20. It starts at 0, so the first sync sends one at once.
     */
    private int statusCountdown;

    // Client-only: refreshed from the antenna's own sync payload while this menu is open.
    private String name = "";
    private String owner = "";
    /**
     * Replaced whole by apply, never changed in place.
     */
    private List<Component> lines = List.of();

    // Client-only: while the link page is shown, the upgrade slots are hidden.
    private boolean linkPage;

    public AntennaMenu(int id, Inventory inv, AntennaBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.upgrades());
    }

    /**
     * Builds the menu from the position in the buffer, with no block entity and a local four-slot
     * handler that takes only range amplifiers and quantum modules, one per slot.
     */
    public AntennaMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(
                id,
                inv,
                buf.readBlockPos(),
                null,
                new ItemStackHandler(4) {
                    @Override
                    public boolean isItemValid(int slot, ItemStack stack) {
                        return stack.is(NexusItems.RANGE_AMPLIFIER.get())
                                || stack.is(NexusItems.QUANTUM_MODULE.get());
                    }

                    @Override
                    public int getSlotLimit(int slot) {
                        return 1;
                    }
                });
    }

    private AntennaMenu(
            int id, Inventory inv, BlockPos pos, @Nullable AntennaBlockEntity be, IItemHandler upgrades) {
        super(NexusMenus.ANTENNA.get(), id, inv, pos, be);
        this.antenna = be;
        // The four upgrade slots come first, at indices 0 to 3, before the player inventory;
        // quickMoveStack relies on this.
        for (int i = 0; i < 4; i++) {
            addSlot(
                    new SlotItemHandler(upgrades, i, 0, 0) {
                        @Override
                        public boolean isActive() {
                            // Reads linkPage on each check, so setLinkPage hides or shows the
                            // slots without rebuilding them.
                            return !linkPage;
                        }
                    });
        }
        addPlayerInventory(inv);
        for (DataSlot d : java.util.List.of(range, quantum, link, frequency, publicLink, editable)) {
            addDataSlot(d);
        }
    }

    public int range() {
        return range.get();
    }

    public boolean quantum() {
        return quantum.get() != 0;
    }

    public boolean linkEnabled() {
        return link.get() != 0;
    }

    public int frequency() {
        return frequency.get();
    }

    public boolean isPublic() {
        return publicLink.get() != 0;
    }

    /** Whether this player may change the antenna's settings. */
    public boolean editable() {
        return editable.get() != 0;
    }

    public String name() {
        return name;
    }

    public String owner() {
        return owner;
    }

    public List<Component> lines() {
        return lines;
    }

    public void setLinkPage(boolean value) {
        linkPage = value;
    }

    public void apply(AntennaStatusPayload p) {
        name = p.name();
        owner = p.owner();
        // List.copyOf takes a fixed copy, so later changes to the payload's list do not reach the
        // screen.
        lines = List.copyOf(p.lines());
    }

    @Override
    public void broadcastChanges() {
        if (antenna != null) {
            quantum.set(antenna.isQuantum() ? 1 : 0);
            // A quantum antenna syncs its range as 0 rather than its real range.
            range.set(antenna.isQuantum() ? 0 : antenna.range());
            link.set(antenna.linkEnabled() ? 1 : 0);
            frequency.set(antenna.frequency());
            publicLink.set(antenna.isPublic() ? 1 : 0);
            // Worked out for this menu's own player, so two viewers can see different locks.
            editable.set(antenna.canEdit(player) ? 1 : 0);
        }
        super.broadcastChanges();

        // Runs only on the server with a block entity. With the countdown at 1, this call drops it
        // to 0, sends, and sets 20, so the next send comes 20 calls later.
        if (antenna != null && player instanceof ServerPlayer sp && --statusCountdown <= 0) {
            statusCountdown = 20;
            PacketDistributor.sendToPlayer(
                    sp,
                    new AntennaStatusPayload(containerId, antenna.linkName(), antenna.ownerName(), antenna.linkStatus()));
        }
    }

    // An ownerless antenna is claimed by the first player who changes it.
    private void claim(Player p) {
        if (antenna != null && !antenna.hasOwner() && p instanceof ServerPlayer) {
            antenna.setOwner(p);
        }
    }

    @Override
    public boolean clickMenuButton(Player p, int id) {
        // Only players allowed to edit may change the settings.
        if (antenna == null || !antenna.canEdit(p)) {
            return false;
        }
        // Claiming comes after the edit check, so a player who may not edit cannot take ownership
        // here.
        claim(p);
        if (id == BUTTON_LINK) {
            antenna.setLinkEnabled(!antenna.linkEnabled());
        } else if (id == BUTTON_PUBLIC) {
            antenna.setPublic(!antenna.isPublic());
        } else {
            return false;
        }
        // Zeroed so the next broadcastChanges sends the new status at once instead of waiting up
        // to 20 calls.
        statusCountdown = 0;
        return true;
    }

    @Override
    public void setNumber(int index, long value) {
        // Index 0, the frequency, is the only input handled; any other index, or a player who may
        // not edit, changes nothing.
        if (antenna == null || index != 0 || !antenna.canEdit(player)) {
            return;
        }
        claim(player);
        // Clamped as a long before the cast, so out-of-range input lands on a bound: 12000 becomes
        // 9999 and -5 becomes 0.
        antenna.setFrequency((int) Math.max(0, Math.min(9999, value)));
        statusCountdown = 0;
    }

    @Override
    public void setText(ServerPlayer p, int index, String text) {
        if (antenna == null || index != 0 || !antenna.canEdit(p)) {
            return;
        }
        claim(p);
        // Drops code points below 32 and DEL (127), then strips outer whitespace: a tab, "Base", a
        // bell character and a space give "Base".
        String clean = text.codePoints()
                .filter(c -> c >= 32 && c != 127)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
        antenna.setLinkName(clean.strip());
        statusCountdown = 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Slots 0 to 3 are the upgrades and go to the player; anything from the player inventory
        // is offered to those four slots, where each slot's handler decides what fits.
        if (index < 4) {
            return moveToPlayer(index);
        }
        return moveFromPlayer(index, 0, 4);
    }
}
