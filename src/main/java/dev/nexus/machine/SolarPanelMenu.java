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

import org.jetbrains.annotations.Nullable;

/**
 * The solar panel's screen: the player inventory and the panel's synced data, with no slots of
 * its own, so shift-clicking moves nothing. The fourth data value is the sun the panel is under.
 */
public final class SolarPanelMenu extends NexusMenu {
    private final ContainerData data;

    public SolarPanelMenu(int id, Inventory inv, SolarPanelBlockEntity be) {
        this(id, inv, be.getBlockPos(), be, be.data);
    }

    public SolarPanelMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // On the client the five values start at zero and are filled from the server's data slots
        // in index order.
        this(id, inv, buf.readBlockPos(), null, new SimpleContainerData(5));
    }

    private SolarPanelMenu(
            int id, Inventory inv, BlockPos pos, @Nullable SolarPanelBlockEntity be, ContainerData data) {
        super(NexusMenus.SOLAR_PANEL.get(), id, inv, pos, be);
        this.data = data;
        addPlayerInventory(inv);
        addDataSlots(data);
    }

    public int energy() {
        return data.get(0);
    }

    public int capacity() {
        // Never below 1, so an energy fill ratio cannot divide by zero before the first sync.
        return Math.max(1, data.get(1));
    }

    public int rate() {
        return data.get(2);
    }

    /** The panel's rate in full sun. */
    public int peak() {
        return data.get(4);
    }

    public SolarPanelBlockEntity.Sun sun() {
        var values = SolarPanelBlockEntity.Sun.values();
        // floorMod keeps any synced value, even a negative one, inside the enum. For example, -1
        // maps to NO_SKY.
        return values[Math.floorMod(data.get(3), values.length)];
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
