// Stand-in for Minecraft's MenuType: only what nexus_systems calls.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

/** A kind of menu; makes the client's menu, from the server's extra-data bytes when it has a factory taking them. */
public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** NeoForge's extension: the client menu built from the extra data the server wrote. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return constructor instanceof IContainerFactory<T> factory
                ? factory.create(containerId, inventory, extraData)
                : constructor.create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
