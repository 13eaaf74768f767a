package dev.nexus;

import com.mojang.logging.LogUtils;

import dev.nexus.block.CableBlock;
import dev.nexus.block.EnergyCellBlock;
import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.config.NexusConfig;
import dev.nexus.core.grid.NetworkEvents;
import dev.nexus.core.security.AccessEvents;
import dev.nexus.core.transfer.Caps;
import dev.nexus.dev.NexusCommands;
import dev.nexus.gametest.framework.NexusGameTestRegistry;
import dev.nexus.item.EnergyCellItemStorage;
import dev.nexus.item.NexusWrenchItem;
import dev.nexus.machine.LiquidFuel;
import dev.nexus.net.NexusPackets;
import dev.nexus.registry.NexusBlockEntities;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusCreativeTab;
import dev.nexus.registry.NexusItems;
import dev.nexus.registry.NexusMenus;
import dev.nexus.registry.NexusRecipes;
import dev.nexus.registry.NexusTriggers;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.slf4j.Logger;

@Mod("nexus_systems")
public final class NexusMod {
    public static final String MOD_ID = "nexus_systems";
    public static final Logger LOG = LogUtils.getLogger();

    public static Identifier id(String path) {
        // For example, id("cable") gives nexus_systems:cable.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * SERVER config values are loaded with a world, not at construction, so nothing in this
     * constructor may read NexusConfig values.
     */
    public NexusMod(IEventBus modBus, ModContainer container) {
        // Server-side config.
        container.registerConfig(ModConfig.Type.SERVER, NexusConfig.SPEC);

        // Each DeferredRegister must be attached to the mod bus here, during construction. A
        // register left out never adds its entries, and its holders fail when resolved.
        NexusComponents.REGISTER.register(modBus);
        NexusBlocks.REGISTER.register(modBus);
        NexusItems.REGISTER.register(modBus);
        NexusBlockEntities.REGISTER.register(modBus);
        NexusMenus.REGISTER.register(modBus);
        NexusCreativeTab.REGISTER.register(modBus);
        NexusRecipes.REGISTER.register(modBus);
        // Recipe types live in a separate register from the serializers, so both must be attached.
        NexusRecipes.TYPES.register(modBus);
        NexusTriggers.REGISTER.register(modBus);

        modBus.addListener(NexusPackets::register);
        modBus.addListener(NexusMod::registerCapabilities);
        // Liquid fuel data map.
        modBus.addListener((RegisterDataMapTypesEvent e) -> e.register(LiquidFuel.DATA_MAP));
        // The antenna's ticket controller.
        modBus.addListener((RegisterTicketControllersEvent e) -> e.register(AntennaBlockEntity.TICKETS));

        // Registering a class subscribes only its static event methods.
        NeoForge.EVENT_BUS.register(NetworkEvents.class);
        NeoForge.EVENT_BUS.register(NexusCommands.class);
        // Wrench spill support.
        NeoForge.EVENT_BUS.addListener(NexusWrenchItem::catchSpilledItems);
        // Sneaking on a cable monitor.
        NeoForge.EVENT_BUS.addListener(CableBlock::sneakOnMonitor);
        // Sync the recipe types the client needs.
        NeoForge.EVENT_BUS.addListener(NexusMod::syncRecipes);
        NeoForge.EVENT_BUS.register(AccessEvents.class);

        // GameTest functions are registered on the mod bus.
        NexusGameTestRegistry.register(modBus);
    }

    /**
     * A provider that returns null means the block entity has no such capability for that query.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The Interface exposes its external handler on all sides.
        event.registerBlockEntity(Capabilities.Item.BLOCK, NexusBlockEntities.INTERFACE.get(),
                (be, dir) -> Caps.resource(be.external()));
        // A cable part's feeder exposes its return handler on that face; parts without a feeder expose no item cap.
        event.registerBlockEntity(Capabilities.Item.BLOCK, NexusBlockEntities.CABLE.get(),
                (be, dir) -> { CableBlockEntity.Part part = dir == null ? null : be.part(dir); return part != null && part.feeder != null ? Caps.resource(part.feeder.returnHandler()) : null; });

        // Machines expose items and energy on every face.
        for (var type : java.util.List.<net.minecraft.world.level.block.entity.BlockEntityType<dev.nexus.machine.MachineBlockEntity>>of(
                NexusBlockEntities.REFINER.get(), NexusBlockEntities.CHIP_PRESS.get(), NexusBlockEntities.INFUSER.get())) {
            // The direction is ignored, so every face and the side-less query get the same
            // handler.
            event.registerBlockEntity(Capabilities.Item.BLOCK, type, (be, dir) -> Caps.resource(be.automation));
            event.registerBlockEntity(Capabilities.Energy.BLOCK, type, (be, dir) -> Caps.resource(be.energy()));
        }
        // The Generator exposes its items and energy.
        event.registerBlockEntity(Capabilities.Item.BLOCK, NexusBlockEntities.GENERATOR.get(),
                (be, dir) -> Caps.resource(be.items()));
        event.registerBlockEntity(Capabilities.Energy.BLOCK, NexusBlockEntities.GENERATOR.get(),
                (be, dir) -> Caps.resource(be.energy()));

        // The Liquid Generator exposes items, fluid input and energy.
        event.registerBlockEntity(Capabilities.Item.BLOCK, NexusBlockEntities.LIQUID_GENERATOR.get(),
                (be, dir) -> Caps.resource(be.automation));
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, NexusBlockEntities.LIQUID_GENERATOR.get(),
                (be, dir) -> Caps.resource(be.fluidInput));
        event.registerBlockEntity(Capabilities.Energy.BLOCK, NexusBlockEntities.LIQUID_GENERATOR.get(),
                (be, dir) -> Caps.resource(be.energy()));

        // The Solar Panel exposes energy on all sides.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, NexusBlockEntities.SOLAR_PANEL.get(),
                (be, dir) -> Caps.resource(be.energy()));

        // The Router Controller exposes its item and fluid handlers.
        event.registerBlockEntity(Capabilities.Item.BLOCK, NexusBlockEntities.ROUTER_CONTROLLER.get(),
                (be, dir) -> Caps.resource(be.exposure().itemHandler));
        // exposure() is called on every query, so the handlers returned are whatever the
        // controller holds at that moment.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, NexusBlockEntities.ROUTER_CONTROLLER.get(),
                (be, dir) -> Caps.resource(be.exposure().fluidHandler));

        // Cables accept energy input.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, NexusBlockEntities.CABLE.get(),
                (be, dir) -> Caps.resource(be.energyInput));
        // Energy Cells expose their external handler.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, NexusBlockEntities.ENERGY_CELL.get(),
                (be, dir) -> Caps.resource(be.external));

        // Energy Cell items expose an energy handler.
        event.registerItem(Capabilities.Energy.ITEM,
                (stack, access) -> new EnergyCellItemStorage(access, EnergyCellBlock.Tier.BASIC),
                NexusItems.ENERGY_CELL.get());
        // A new storage is built for each query, bound to that stack's access. The tier is the
        // only difference between the two cell items.
        event.registerItem(Capabilities.Energy.ITEM,
                (stack, access) -> new EnergyCellItemStorage(access, EnergyCellBlock.Tier.DENSE),
                NexusItems.DENSE_ENERGY_CELL.get());

        // AE2 capabilities are only registered when AE2 is loaded; the reference lives in a holder class,
        // so without AE2 it's never linked.
        if (net.neoforged.fml.ModList.get().isLoaded("ae2")) {
            // Runs only when a mod with the id "ae2" is loaded; otherwise no AE2 capability is
            // registered at all.
            Ae2Caps.register(event);
        }
    }

    /** Holder so AE2 integration classes are only resolved when AE2 is present. */
    private static final class Ae2Caps {
        /**
         * Ae2Compat is named only inside this method, so its classes are resolved only when
         * register runs. Any other direct reference to AE2 types in NexusMod would bring back the
         * load failure when AE2 is absent.
         */
        static void register(RegisterCapabilitiesEvent event) {
            dev.nexus.integration.ae2.Ae2Compat.registerCapabilities(event);
        }
    }

    /** Send the recipe types the client needs. */
    private static void syncRecipes(net.neoforged.neoforge.event.OnDatapackSyncEvent event) {
        // Only the types listed here and the machine types below reach clients. Recipes of any
        // other type stay on the server.
        event.sendRecipes(RecipeType.CRAFTING, RecipeType.SMELTING);
        // Each machine's own recipe type.
        for (var kind : dev.nexus.machine.MachineKind.values()) {
            // Each MachineKind's recipe type is sent, so a new kind is synced without touching
            // this method. Its recipeType() must already be registered, through NexusRecipes.TYPES
            // for example.
            event.sendRecipes(kind.recipeType());
        }
    }
}
