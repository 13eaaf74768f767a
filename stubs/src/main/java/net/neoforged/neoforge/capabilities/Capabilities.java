// Stand-in for NeoForge's Capabilities: only what nexus_systems calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jetbrains.annotations.Nullable;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class Item {
        public static final BlockCapability<ResourceHandler<ItemResource>, @Nullable Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "item_handler"), ResourceHandler.asClass());
        public static final ItemCapability<ResourceHandler<ItemResource>, ItemAccess> ITEM =
                ItemCapability.create(Identifier.fromNamespaceAndPath("neoforge", "item_handler"), ResourceHandler.asClass(), ItemAccess.class);

        private Item() {
        }
    }

    public static final class Fluid {
        public static final BlockCapability<ResourceHandler<FluidResource>, @Nullable Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), ResourceHandler.asClass());
        public static final ItemCapability<ResourceHandler<FluidResource>, ItemAccess> ITEM =
                ItemCapability.create(Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), ResourceHandler.asClass(), ItemAccess.class);

        private Fluid() {
        }
    }

    public static final class Energy {
        public static final BlockCapability<EnergyHandler, @Nullable Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "energy"), EnergyHandler.class);
        public static final ItemCapability<EnergyHandler, ItemAccess> ITEM =
                ItemCapability.create(Identifier.fromNamespaceAndPath("neoforge", "energy"), EnergyHandler.class, ItemAccess.class);

        private Energy() {
        }
    }
}
