package dev.nexus.machine;

import dev.nexus.menu.NexusMenu;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * One menu for every machine kind; only the input-slot count varies:
 *
 * <pre>inputs [0..n) · output [n] · player inventory</pre>
 *
 * The four energy/progress ints ride a {@link ContainerData} so they stay live while the GUI is
 * open. On the client the kind is resolved from the block at the menu's position.
 */
public final class MachineMenu extends NexusMenu {
    private final MachineKind kind;
    private final ContainerData data;

    public MachineMenu(int id, Inventory inv, MachineBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.kind(), be.items(), be.data);
    }

    public MachineMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), inv.player.level());
    }

    private MachineMenu(int id, Inventory inv, BlockPos pos, Level level) {
        // On the client there is no block entity. A fresh handler and SimpleContainerData(4) are
        // filled by menu sync, so their sizes must match the server's, or the slot indices
        // misalign.
        this(id, inv, pos, null, kindAt(level, pos),
                new ItemStackHandler(kindAt(level, pos).inputSlots() + 1),
                new SimpleContainerData(4));
    }

    private static MachineKind kindAt(Level level, BlockPos pos) {
        // A position that no longer holds a machine block falls back to REFINING so the menu can
        // still be built.
        return level.getBlockState(pos).getBlock() instanceof MachineBlock b && b.kind() != null
                ? b.kind() : MachineKind.REFINING;
    }

    private MachineMenu(int id, Inventory inv, BlockPos pos, @Nullable MachineBlockEntity be,
            MachineKind kind, ItemStackHandler items, ContainerData data) {
        super(NexusMenus.MACHINE.get(), id, inv, pos, be);
        this.kind = kind;
        this.data = data;

        for (int i = 0; i < kind.inputSlots(); i++) addSlot(new SlotItemHandler(items, i, 0, 0));
        // Output slot: take only.
        addSlot(new SlotItemHandler(items, kind.inputSlots(), 0, 0) {
            // Players can take from the output slot but never place into it.
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        addPlayerInventory(inv);
        // Registers the four ints for syncing, in the order progress, max progress, energy,
        // capacity.
        addDataSlots(data);
    }

    public MachineKind kind() { return kind; }
    public int outputIndex() { return kind.inputSlots(); }

    /** 0..1 of the current recipe, for the progress arrow. */
    public float progress() { return data.get(1) <= 0 ? 0 : (float) data.get(0) / data.get(1); }

    public int energy() { return data.get(2); }
    /**
     * The floor of 1 keeps energy/capacity ratios defined before the first sync arrives.
     */
    public int capacity() { return Math.max(1, data.get(3)); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Machine slots come first, so any index up to the output moves to the player. Player
        // stacks go only into the input range, never the output.
        if (index <= outputIndex()) return moveToPlayer(index);
        if (isPlayerSlot(index)) return moveFromPlayer(index, 0, kind.inputSlots());
        return ItemStack.EMPTY;
    }
}
