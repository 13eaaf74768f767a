/*
 * Registers the mod's block entity types under the nexus_systems namespace through one deferred
 * register, pairing each type's constructor with the blocks from NexusBlocks that may host it.
 * Each block is looked up only inside a supplier that the register runs later, so this class
 * touches NexusBlocks' holders at load but needs their blocks only at registration time. Several
 * types serve more than one block. The three machine types wrap one block entity class in per-kind
 * lambdas, which machineType maps back from a kind. A static block points eight old ids at the
 * combined legacy port type.
 */
package dev.nexus.registry;

import dev.nexus.NexusMod;
import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.blockentity.InterfaceBlockEntity;
import dev.nexus.blockentity.LegacyPortBlockEntity;
import dev.nexus.blockentity.LevelEmitterBlockEntity;
import dev.nexus.blockentity.LogicControllerBlockEntity;
import dev.nexus.blockentity.ProductionControllerBlockEntity;
import dev.nexus.blockentity.RouterControllerBlockEntity;
import dev.nexus.blockentity.SwitchCableBlockEntity;
import dev.nexus.machine.GeneratorBlockEntity;
import dev.nexus.machine.LiquidGeneratorBlockEntity;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.machine.MachineKind;
import dev.nexus.machine.SolarPanelBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NexusBlockEntities {
    /**
     * Must stay the first static field: static initializers run top to bottom and every holder
     * below calls into it, so a holder declared above it would find the register still null.
     */
    public static final DeferredRegister<BlockEntityType<?>> REGISTER =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "nexus_systems");

    /**
     * Shortcut for a type bound to exactly one block; the block supplier is unwrapped inside the
     * lambda, so the block is resolved when the register fires rather than while this class loads.
     * Types spanning several blocks call REGISTER.register directly instead.
     */
    private static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> register(
            String name,
            BlockEntityType.BlockEntitySupplier<T> factory,
            Supplier<? extends Block> block
    ) {
        return REGISTER.register(
                name,
                () -> new BlockEntityType<>(factory, block.get())
        );
    }

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DriveBlockEntity>> DRIVE = register(
            "drive",
            DriveBlockEntity::new,
            NexusBlocks.DRIVE
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AssemblerBlockEntity>> ASSEMBLER =
            register(
                    "assembler",
                    AssemblerBlockEntity::new,
                    NexusBlocks.ASSEMBLER
            );

    /**
     * The generator block is a MachineBlock built with no kind, so it gets its own entity class
     * here instead of one of the kind-based machine types below.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GeneratorBlockEntity>> GENERATOR =
            register(
                    "generator",
                    GeneratorBlockEntity::new,
                    NexusBlocks.GENERATOR
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LiquidGeneratorBlockEntity>>
            LIQUID_GENERATOR = register(
            "liquid_generator",
            LiquidGeneratorBlockEntity::new,
            NexusBlocks.LIQUID_GENERATOR
    );

    /**
     * Both the normal and the advanced solar panel accept this one type, so both get
     * SolarPanelBlockEntity instances from the same constructor reference.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SolarPanelBlockEntity>> SOLAR_PANEL =
            REGISTER.register(
                    "solar_panel",
                    () -> new BlockEntityType<>(
                            SolarPanelBlockEntity::new,
                            NexusBlocks.SOLAR_PANEL.get(),
                            NexusBlocks.ADVANCED_SOLAR_PANEL.get()
                    )
            );

    /**
     * Each machine type wraps MachineBlockEntity in a lambda that fixes the kind, so a refiner
     * block always yields an entity built with REFINING.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> REFINER =
            REGISTER.register(
                    "refiner",
                    () -> new BlockEntityType<>(
                            (pos, state) -> new MachineBlockEntity(pos, state, MachineKind.REFINING),
                            NexusBlocks.REFINER.get()
                    )
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> CHIP_PRESS =
            REGISTER.register(
                    "chip_press",
                    () -> new BlockEntityType<>(
                            (pos, state) -> new MachineBlockEntity(pos, state, MachineKind.PRESSING),
                            NexusBlocks.CHIP_PRESS.get()
                    )
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> INFUSER =
            REGISTER.register(
                    "infuser",
                    () -> new BlockEntityType<>(
                            (pos, state) -> new MachineBlockEntity(pos, state, MachineKind.INFUSING),
                            NexusBlocks.INFUSER.get()
                    )
            );

    /**
     * Maps a kind to its registered type, e.g. PRESSING gives CHIP_PRESS's type. The switch
     * expression has no default, so a new MachineKind constant fails compilation here until a case
     * is added, and a null kind throws NullPointerException. Each case calls get() on its holder,
     * so the types must already be registered.
     */
    public static BlockEntityType<MachineBlockEntity> machineType(MachineKind kind) {
        return switch (kind) {
            case REFINING -> REFINER.get();
            case PRESSING -> CHIP_PRESS.get();
            case INFUSING -> INFUSER.get();
        };
    }

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RouterControllerBlockEntity>>
            ROUTER_CONTROLLER = register(
            "router_controller",
            RouterControllerBlockEntity::new,
            NexusBlocks.ROUTER_CONTROLLER
    );

    /**
     * The type itself carries no tier; the three processor blocks differ only in the Tier each was
     * built with in NexusBlocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingProcessorBlockEntity>>
            CRAFTING_PROCESSOR = REGISTER.register(
            "crafting_processor",
            () -> new BlockEntityType<>(
                    CraftingProcessorBlockEntity::new,
                    NexusBlocks.CRAFTING_PROCESSOR.get(),
                    NexusBlocks.CRAFTING_PROCESSOR_ADVANCED.get(),
                    NexusBlocks.CRAFTING_PROCESSOR_ELITE.get()
            )
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InterfaceBlockEntity>>
            INTERFACE = register(
            "interface",
            InterfaceBlockEntity::new,
            NexusBlocks.INTERFACE
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SwitchCableBlockEntity>>
            SWITCH_CABLE = register(
            "switch_cable",
            SwitchCableBlockEntity::new,
            NexusBlocks.SWITCH_CABLE
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CableBlockEntity>>
            CABLE = register(
            "cable",
            CableBlockEntity::new,
            NexusBlocks.CABLE
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProductionControllerBlockEntity>>
            PRODUCTION_CONTROLLER = register(
            "production_controller",
            ProductionControllerBlockEntity::new,
            NexusBlocks.PRODUCTION_CONTROLLER
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LogicControllerBlockEntity>>
            LOGIC_CONTROLLER = register(
            "logic_controller",
            LogicControllerBlockEntity::new,
            NexusBlocks.LOGIC_CONTROLLER
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AntennaBlockEntity>>
            ANTENNA = register(
            "antenna",
            AntennaBlockEntity::new,
            NexusBlocks.ANTENNA
    );

    /**
     * Registered under the id stock_sensor, the same id as its block in NexusBlocks, not under the
     * field's name; saved block entities are keyed by this id.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LevelEmitterBlockEntity>>
            LEVEL_EMITTER = register(
            "stock_sensor",
            LevelEmitterBlockEntity::new,
            NexusBlocks.LEVEL_EMITTER
    );

    /**
     * Basic, dense and creative cells all share this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnergyCellBlockEntity>>
            ENERGY_CELL = REGISTER.register(
            "energy_cell",
            () -> new BlockEntityType<>(
                    EnergyCellBlockEntity::new,
                    NexusBlocks.ENERGY_CELL.get(),
                    NexusBlocks.DENSE_ENERGY_CELL.get(),
                    NexusBlocks.CREATIVE_ENERGY_CELL.get()
            )
    );

    /**
     * All eight legacy port blocks share one type; which port a block acts as comes from the
     * PartType each LegacyPortBlock was built with.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LegacyPortBlockEntity>> LEGACY_PORT =
            REGISTER.register(
                    "legacy_port",
                    () -> new BlockEntityType<>(LegacyPortBlockEntity::new, NexusBlocks.LEGACY_INVENTORY_PORT.get(), NexusBlocks.LEGACY_INTAKE_PORT.get(), NexusBlocks.LEGACY_OUTPUT_PORT.get(),
                            NexusBlocks.LEGACY_MACHINE_FEEDER.get(), NexusBlocks.LEGACY_TERMINAL.get(), NexusBlocks.LEGACY_MACHINE_TERMINAL.get(), NexusBlocks.LEGACY_STOCK_MONITOR.get(), NexusBlocks.LEGACY_ORDER_PANEL.get())
            );

    static {
        // Old per-kind block-entity ids resolve to the consolidated legacy port type.
        for (String old : new String[]{ "inventory_port", "intake_port", "output_port", "machine_feeder_block",
                "terminal", "machine_terminal", "stock_monitor",
                "order_panel" }) {
            // The old names equal the legacy block ids in NexusBlocks, including
            // machine_feeder_block. The loop sits after all fields because static code runs in
            // textual order, so REGISTER is already built.
            REGISTER.addAlias(NexusMod.id(old), NexusMod.id("legacy_port"));
        }
    }

    /**
     * Private so the class cannot be instantiated; only its static holders are used.
     */
    private NexusBlockEntities() {
    }
}
