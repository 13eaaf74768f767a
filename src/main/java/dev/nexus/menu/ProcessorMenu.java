/*
 * Shows a crafting processor's job load. On the server, sync copies the number of running jobs and
 * the tier's job capacity into two DataSlots before every broadcast, and vanilla carries those to
 * the client. Listing and cancelling jobs go through the JobsMenu methods, which send the job
 * summaries to the player as a payload.
 */
package dev.nexus.menu;

import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.net.ClientboundPayloads;
import dev.nexus.registry.NexusMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Shows how many jobs a crafting processor runs out of its capacity, and lists or cancels them. */
public final class ProcessorMenu extends NexusMenu implements JobsMenu {

    @Nullable
    private final CraftingProcessorBlockEntity cpu;

    private final DataSlot used = DataSlot.standalone();
    private final DataSlot capacity = DataSlot.standalone();

    public ProcessorMenu(int id, Inventory inv, CraftingProcessorBlockEntity be) {
        this(id, inv, be.getBlockPos(), be);
    }

    public ProcessorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), null);
    }

    private ProcessorMenu(int id, Inventory inv, net.minecraft.core.BlockPos pos,
            @Nullable CraftingProcessorBlockEntity be) {
        super(NexusMenus.PROCESSOR.get(), id, inv, pos, be);
        this.cpu = be;

        addDataSlot(used);
        addDataSlot(capacity);
        // Filling the slots here means they hold the processor's numbers from the start instead of
        // zeros until the first broadcast.
        sync();
    }

    private void sync() {
        // On the client there is no processor, and the slots keep what the server sent.
        if (cpu == null) return;
        used.set(cpu.jobs().size());
        capacity.set(cpu.tier().jobs);
    }

    public int used() { return used.get(); }
    public int capacity() { return capacity.get(); }

    @Override
    public void broadcastChanges() {
        sync();
        super.broadcastChanges();
    }

    @Override
    public void sendJobs(ServerPlayer sp) {
        if (cpu != null) ClientboundPayloads.sendJobs(sp, cpu.summaries());
    }

    @Override
    public void cancelJob(net.minecraft.server.level.ServerPlayer sp,
            net.minecraft.core.BlockPos processor, java.util.UUID jobId) {
        // A cancel only happens when the given position is this menu's processor. The list is sent
        // again either way, so the client's view is refreshed even when nothing was cancelled.
        if (cpu != null && cpu.getBlockPos().equals(processor)) cpu.cancel(jobId);
        sendJobs(sp);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // This constructor adds no slots, so there is nothing to move.
        return ItemStack.EMPTY;
    }
}
