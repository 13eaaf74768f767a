// Stand-in for Minecraft's ContainerSynchronizer: only what the host stand-in needs to sync a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Receives what broadcastChanges finds changed in a server menu, to pass on to the client. */
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, java.util.List<ItemStack> items, ItemStack carried, int[] data);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);

    /**
     * The in-process link used when client and server run in one JVM: every change is copied
     * into the client's menu of the same container id, data values cut to shorts as on the wire.
     */
    static ContainerSynchronizer to(AbstractContainerMenu client) {
        // Minecraft's interface has no such factory; there the server player's synchronizer sends
        // packets to the client instead.
        return new ContainerSynchronizer() {
            @Override
            public void sendInitialData(AbstractContainerMenu menu, java.util.List<ItemStack> items, ItemStack carried, int[] data) {
                client.initializeContents(menu.getStateId(), items, carried);
                for (int i = 0; i < data.length; i++) client.setData(i, (short) data[i]);
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                client.setItem(slot, menu.getStateId(), stack.copy());
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
                client.setCarried(stack.copy());
            }

            @Override
            public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
                client.setData(id, (short) value);
            }
        };
    }
}
