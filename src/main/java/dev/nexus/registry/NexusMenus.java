/*
 * Registers the mod's 21 menu types into one DeferredRegister under the nexus_systems namespace,
 * each paired with the constructor that rebuilds the menu from the opening packet's extra data.
 * The register helper runs while the holder fields initialize, so each holder exists once the
 * class loads, but its MenuType is built only when the register's supplier runs during
 * registration; get() on a holder before then fails. The registry name, not the field name, is the
 * menu's id.
 */
package dev.nexus.registry;

import dev.nexus.machine.GeneratorMenu;
import dev.nexus.machine.LiquidGeneratorMenu;
import dev.nexus.machine.MachineMenu;
import dev.nexus.machine.SolarPanelMenu;
import dev.nexus.menu.AntennaMenu;
import dev.nexus.menu.AssemblerMenu;
import dev.nexus.menu.CellFilterMenu;
import dev.nexus.menu.DriveMenu;
import dev.nexus.menu.EnergyCellMenu;
import dev.nexus.menu.InterfaceMenu;
import dev.nexus.menu.InterfaceTerminalMenu;
import dev.nexus.menu.LevelEmitterMenu;
import dev.nexus.menu.LogicControllerMenu;
import dev.nexus.menu.PatternProviderMenu;
import dev.nexus.menu.ProcessorMenu;
import dev.nexus.menu.ProductionControllerMenu;
import dev.nexus.menu.RouterMenu;
import dev.nexus.menu.StorageBusMenu;
import dev.nexus.menu.SwitchCableMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.menu.TransferBusMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Menu types. Each is built from its menu's (int, Inventory, RegistryFriendlyByteBuf) constructor,
 * which the client runs on the extra data the server wrote when it opened the menu.
 */
public final class NexusMenus {
    /**
     * Declared before the holders, since static fields initialize in textual order.
     */
    public static final DeferredRegister<MenuType<?>> REGISTER =
            DeferredRegister.create(Registries.MENU, "nexus_systems");

    /**
     * Wrapping the factory with IMenuTypeExtension.create gives a MenuType whose client side also
     * receives the RegistryFriendlyByteBuf, which a plain MenuType factory does not get.
     */
    private static <T extends AbstractContainerMenu> DeferredHolder<MenuType<?>, MenuType<T>> register(
            String name, IContainerFactory<T> factory) {
        // The supplier defers construction: the factory reference is captured now and the MenuType
        // is made only when registration asks for it.
        return REGISTER.register(name, () -> IMenuTypeExtension.create(factory));
    }

    /**
     * Each name becomes the path of the id nexus_systems:<name>, which is the value the screen
     * test collects for every opened menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> TERMINAL =
            register("terminal", TerminalMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<DriveMenu>> DRIVE =
            register("drive", DriveMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<StorageBusMenu>> STORAGE_BUS =
            register("storage_bus", StorageBusMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<AssemblerMenu>> ASSEMBLER =
            register("assembler", AssemblerMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<PatternProviderMenu>> PATTERN_PROVIDER =
            register("pattern_provider", PatternProviderMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<TransferBusMenu>> TRANSFER_BUS =
            register("transfer_bus", TransferBusMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<CellFilterMenu>> CELL_FILTER =
            register("cell_filter", CellFilterMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<InterfaceMenu>> INTERFACE =
            register("interface", InterfaceMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<InterfaceTerminalMenu>> INTERFACE_TERMINAL =
            register("interface_terminal", InterfaceTerminalMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<ProductionControllerMenu>> PRODUCTION_CONTROLLER =
            register("production_controller", ProductionControllerMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<LogicControllerMenu>> LOGIC_CONTROLLER =
            register("logic_controller", LogicControllerMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<AntennaMenu>> ANTENNA =
            register("antenna", AntennaMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<ProcessorMenu>> PROCESSOR =
            register("processor", ProcessorMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<RouterMenu>> ROUTER =
            register("router", RouterMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> MACHINE =
            register("machine", MachineMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<GeneratorMenu>> GENERATOR =
            register("generator", GeneratorMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<LiquidGeneratorMenu>> LIQUID_GENERATOR =
            register("liquid_generator", LiquidGeneratorMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<SolarPanelMenu>> SOLAR_PANEL =
            register("solar_panel", SolarPanelMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<EnergyCellMenu>> ENERGY_CELL =
            register("energy_cell", EnergyCellMenu::new);
    /**
     * Registered under stock_sensor, so the id and the field name differ; look this menu up by the
     * id.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<LevelEmitterMenu>> LEVEL_EMITTER =
            register("stock_sensor", LevelEmitterMenu::new);
    /**
     * The screen test expects exactly 21 menu ids in the mod namespace and opens each one, so
     * adding or removing a holder also needs that count and a way to open the menu there.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SwitchCableMenu>> SWITCH_CABLE =
            register("switch_cable", SwitchCableMenu::new);

    /**
     * Private so no instances are created outside this class.
     */
    private NexusMenus() {
    }
}
