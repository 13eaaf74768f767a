/*
 * Client-side entry point, loaded only on the physical client; it wires all client behavior from
 * its constructor. It registers the client config spec, then adds listeners to two buses. The mod
 * bus gets startup registration events: menu screens, key mappings, the cable block-entity
 * renderer, model baking, tints and item models. The NeoForge game bus gets events that fire
 * during play: key ticks, tablet key presses, item tooltips and received recipes. Beyond these
 * listeners the constructor does no work itself; everything runs when the events fire.
 */
package dev.nexus.client;

import dev.nexus.client.screen.AntennaScreen;
import dev.nexus.client.screen.AssemblerScreen;
import dev.nexus.client.screen.CellFilterScreen;
import dev.nexus.client.screen.DriveScreen;
import dev.nexus.client.screen.EnergyCellScreen;
import dev.nexus.client.screen.GeneratorScreen;
import dev.nexus.client.screen.InterfaceScreen;
import dev.nexus.client.screen.InterfaceTerminalScreen;
import dev.nexus.client.screen.LevelEmitterScreen;
import dev.nexus.client.screen.LiquidGeneratorScreen;
import dev.nexus.client.screen.LogicControllerScreen;
import dev.nexus.client.screen.MachineScreen;
import dev.nexus.client.screen.PatternProviderScreen;
import dev.nexus.client.screen.ProcessorStatusScreen;
import dev.nexus.client.screen.ProductionControllerScreen;
import dev.nexus.client.screen.RouterScreen;
import dev.nexus.client.screen.SolarPanelScreen;
import dev.nexus.client.screen.StorageBusScreen;
import dev.nexus.client.screen.SwitchCableScreen;
import dev.nexus.client.screen.TerminalScreen;
import dev.nexus.client.screen.TransferBusScreen;
import dev.nexus.registry.NexusMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-only init: config, screens, key bindings, renderers and models.
 */
@Mod(value = "nexus_systems", dist = Dist.CLIENT)
public final class NexusClient {

    public NexusClient(IEventBus modBus, ModContainer container) {
        // Ties NexusClientConfig.SPEC to this mod as a client config. Until that config loads,
        // NexusClientConfig.get returns the defaults.
        container.registerConfig(ModConfig.Type.CLIENT, NexusClientConfig.SPEC);
        modBus.addListener(NexusClient::registerScreens);
        // Key mappings are registered on the mod bus once, while NexusKeys.tick runs on the game
        // bus after every client tick to poll them.
        modBus.addListener(NexusKeys::register);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener(NexusKeys::tick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener(dev.nexus.client.tablet.TabletOpener::keyPressed);
        // The cable block-entity type is looked up with get() inside the lambda, so the registry
        // entry is resolved when the event fires rather than when the listener is added.
        modBus.addListener((net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(dev.nexus.registry.NexusBlockEntities.CABLE.get(),
                        dev.nexus.client.render.CableScreenRenderer::new));
        modBus.addListener(dev.nexus.client.model.CableBlockStateModel::registerStandalone);
        // Model baking, block tints, item tints and item models each have their own NexusModels
        // handler on the mod bus.
        modBus.addListener(dev.nexus.client.model.NexusModels::modifyBakingResult);
        modBus.addListener(dev.nexus.client.model.NexusModels::blockTints);
        modBus.addListener(dev.nexus.client.model.NexusModels::itemTints);
        modBus.addListener(dev.nexus.client.model.NexusModels::itemModels);
        // custom tooltip lines (TooltipBlock blocks get their tooltip via this event)
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.player.ItemTooltipEvent e) -> {
                    // Only block items whose block implements TooltipBlock are affected. The block
                    // adds its lines through the tooltip list's add method, so they go to the end
                    // of the list.
                    if (e.getItemStack().getItem() instanceof net.minecraft.world.item.BlockItem bi
                            && bi.getBlock() instanceof dev.nexus.block.TooltipBlock tb) {
                        tb.appendTooltip(e.getItemStack(), e.getContext(),
                                e.getToolTip()::add, e.getFlags());
                    }
                });
        // recipes sent by the server
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.RecipesReceivedEvent e) ->
                        dev.nexus.core.Recipes.received(e.getRecipeMap()));
        // dev-only showcase, only when requested
        dev.nexus.client.dev.DevShowcase.enableIfRequested();
    }

    /**
     * Maps each of the 21 menu types to its screen. The lambda arguments are the menu, the player
     * inventory and the title. Each menu type is read from its registry holder with get() when
     * this event fires.
     */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(NexusMenus.TERMINAL.get(), (m, i, t) -> new TerminalScreen(m, i, t));
        event.register(NexusMenus.DRIVE.get(), (m, i, t) -> new DriveScreen(m, i, t));
        event.register(NexusMenus.STORAGE_BUS.get(), (m, i, t) -> new StorageBusScreen(m, i, t));
        event.register(NexusMenus.ASSEMBLER.get(), (m, i, t) -> new AssemblerScreen(m, i, t));
        event.register(NexusMenus.PATTERN_PROVIDER.get(), (m, i, t) -> new PatternProviderScreen(m, i, t));
        event.register(NexusMenus.TRANSFER_BUS.get(), (m, i, t) -> new TransferBusScreen(m, i, t));
        event.register(NexusMenus.CELL_FILTER.get(), (m, i, t) -> new CellFilterScreen(m, i, t));
        event.register(NexusMenus.INTERFACE.get(), (m, i, t) -> new InterfaceScreen(m, i, t));
        event.register(NexusMenus.INTERFACE_TERMINAL.get(), (m, i, t) -> new InterfaceTerminalScreen(m, i, t));
        event.register(NexusMenus.PRODUCTION_CONTROLLER.get(), (m, i, t) -> new ProductionControllerScreen(m, i, t));
        event.register(NexusMenus.LOGIC_CONTROLLER.get(), (m, i, t) -> new LogicControllerScreen(m, i, t));
        event.register(NexusMenus.ANTENNA.get(), (m, i, t) -> new AntennaScreen(m, i, t));
        event.register(NexusMenus.PROCESSOR.get(), (m, i, t) -> new ProcessorStatusScreen(m, i, t));
        event.register(NexusMenus.ROUTER.get(), (m, i, t) -> new RouterScreen(m, i, t));
        event.register(NexusMenus.MACHINE.get(), (m, i, t) -> new MachineScreen(m, i, t));
        event.register(NexusMenus.GENERATOR.get(), (m, i, t) -> new GeneratorScreen(m, i, t));
        event.register(NexusMenus.LIQUID_GENERATOR.get(), (m, i, t) -> new LiquidGeneratorScreen(m, i, t));
        event.register(NexusMenus.SOLAR_PANEL.get(), (m, i, t) -> new SolarPanelScreen(m, i, t));
        event.register(NexusMenus.ENERGY_CELL.get(), (m, i, t) -> new EnergyCellScreen(m, i, t));
        event.register(NexusMenus.LEVEL_EMITTER.get(), (m, i, t) -> new LevelEmitterScreen(m, i, t));
        event.register(NexusMenus.SWITCH_CABLE.get(), (m, i, t) -> new SwitchCableScreen(m, i, t));
    }
}
