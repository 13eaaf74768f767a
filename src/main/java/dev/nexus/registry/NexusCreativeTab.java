/*
 * Builds the mod's single creative-mode tab, registered as "main" under the "nexus_systems"
 * namespace. Its display callback pushes stacks into the output in a fixed sequence: world-gen
 * materials, power, processing, cables and parts, cards and facades, wireless gear, storage,
 * crafting logistics, then cells. The order of the accept calls is the order players see. Chemical
 * parts and chemical cells are added only when ChemicalBridge reports that the integration is
 * available. Every item is reached through a NexusItems holder and resolved with get() only when
 * the tab's contents are built.
 */
package dev.nexus.registry;

import dev.nexus.core.cell.CellTier;
import dev.nexus.core.chemical.ChemicalBridge;
import dev.nexus.part.FacadeItem;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** one creative tab for everything. */
public final class NexusCreativeTab {

    /**
     * The title, icon and contents below all belong to the one tab registered through this
     * register.
     */
    public static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "nexus_systems");

    /**
     * The title is a translation key, so language files supply the visible name. The icon is a
     * supplier, so the terminal panel holder is resolved when the icon is needed rather than while
     * the tab is being built.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = REGISTER.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.nexus_systems"))
            .icon(() -> NexusItems.TERMINAL_PANEL.get().getDefaultInstance())
            .displayItems((params, out) -> {
                // --- world gen: ores and raw materials ---
                out.accept(NexusItems.NEXITE_ORE.get());
                out.accept(NexusItems.DEEPSLATE_NEXITE_ORE.get());
                // The tablet sits among the ores and raw materials, between deepslate nexite ore
                // and raw nexite.
                out.accept(NexusItems.TABLET.get());
                out.accept(NexusItems.RAW_NEXITE.get());
                out.accept(NexusItems.NEXITE_DUST.get());
                out.accept(NexusItems.NEXITE_CRYSTAL.get());
                // fluxite, cristalite and voidite materials
                for (var it : List.of(NexusItems.FLUXITE_ORE, NexusItems.DEEPSLATE_FLUXITE_ORE,
                        NexusItems.RAW_FLUXITE, NexusItems.FLUXITE_DUST, NexusItems.FLUXITE_INGOT,
                        NexusItems.CRISTALITE_BLOCK, NexusItems.BUDDING_CRISTALITE,
                        NexusItems.SMALL_CRISTALITE_BUD, NexusItems.MEDIUM_CRISTALITE_BUD,
                        NexusItems.LARGE_CRISTALITE_BUD, NexusItems.CRISTALITE_CLUSTER,
                        NexusItems.CRISTALITE_SHARD, NexusItems.VOIDITE_ORE, NexusItems.RAW_VOIDITE,
                        NexusItems.VOIDITE_DUST, NexusItems.VOIDITE_INGOT)) {
                    // The loop keeps the list's order in the tab. List.of rejects null elements,
                    // so a null holder field would throw while the list is built, before any
                    // accept call runs.
                    out.accept(it.get());
                }
                // --- tier 0: power sources ---
                out.accept(NexusItems.GENERATOR.get());
                out.accept(NexusItems.LIQUID_GENERATOR.get());
                out.accept(NexusItems.SOLAR_PANEL.get());
                out.accept(NexusItems.ADVANCED_SOLAR_PANEL.get());
                // --- tier 1: processing + materials ---
                out.accept(NexusItems.REFINER.get());
                out.accept(NexusItems.CHIP_PRESS.get());
                out.accept(NexusItems.INFUSER.get());
                out.accept(NexusItems.NEXIUM_INGOT.get());
                out.accept(NexusItems.SILICON.get());
                out.accept(NexusItems.QUANTUM_CRYSTAL.get());
                out.accept(NexusItems.ADVANCED_CHIP.get());
                out.accept(NexusItems.QUANTUM_CHIP.get());
                // --- tier 2: cables and parts ---
                out.accept(NexusItems.CABLE.get());
                // Plain cable comes first, then the colored cables in whatever order the map's
                // values() iterates.
                for (var colored : NexusItems.COLORED_CABLES.values()) out.accept(colored.get());
                // I/O faces first (grouped), then the machine/brain faces
                out.accept(NexusItems.INVENTORY_CONNECTOR.get());
                out.accept(NexusItems.IMPORTER.get());
                out.accept(NexusItems.EXPORTER.get());
                out.accept(NexusItems.FLUID_CONNECTOR.get());
                out.accept(NexusItems.FLUID_IMPORTER.get());
                out.accept(NexusItems.FLUID_EXPORTER.get());
                out.accept(NexusItems.MACHINE_FEEDER.get());
                out.accept(NexusItems.ENERGY_EXPORTER.get());
                out.accept(NexusItems.ENERGY_IMPORTER.get());
                out.accept(NexusItems.BLOCK_BREAKER.get());
                out.accept(NexusItems.BLOCK_PLACER.get());
                out.accept(NexusItems.SWITCH_CABLE.get());
                out.accept(NexusItems.TERMINAL_PANEL.get());
                out.accept(NexusItems.MACHINE_TERMINAL.get());
                out.accept(NexusItems.STOCK_MONITOR.get());
                out.accept(NexusItems.ORDER_PANEL.get());
                // This is checked each time the contents are built. When it returns false, the
                // chemical connector, importer, exporter and every chemical cell tier are skipped,
                // and the listing carries on at the energy cells.
                if (ChemicalBridge.available()) {
                    // chemical items only when the chemical integration is available
                    out.accept(NexusItems.CHEMICAL_CONNECTOR.get());
                    out.accept(NexusItems.CHEMICAL_IMPORTER.get());
                    out.accept(NexusItems.CHEMICAL_EXPORTER.get());
                    // Adds one chemical cell per tier in enum declaration order. A tier missing
                    // from CHEMICAL_CELLS would make get(t) return null and throw on the following
                    // get().
                    for (var t : CellTier.values())
                        out.accept(NexusItems.CHEMICAL_CELLS.get(t).get());
                }
                // Energy cells, cards and the blank facade follow no matter how the chemical check
                // turned out.
                out.accept(NexusItems.ENERGY_CELL.get());
                out.accept(NexusItems.DENSE_ENERGY_CELL.get());
                out.accept(NexusItems.CREATIVE_ENERGY_CELL.get());
                out.accept(NexusItems.SPEED_CARD.get());
                out.accept(NexusItems.FUZZY_CARD.get());
                out.accept(NexusItems.INVERTER_CARD.get());
                out.accept(NexusItems.VOID_CARD.get());
                out.accept(NexusItems.REDSTONE_CARD.get());
                out.accept(NexusItems.SILK_TOUCH_CARD.get());
                out.accept(NexusItems.BLANK_FACADE.get());
                // a few pre-stamped facades
                for (Block b : new Block[] {
                        Blocks.STONE,
                        Blocks.OAK_PLANKS,
                        Blocks.SMOOTH_STONE,
                        Blocks.IRON_BLOCK,
                        Blocks.POLISHED_DEEPSLATE}) {
                    // Adds one single-item facade stack for each block, in array order: stone, oak
                    // planks, smooth stone, iron block, then polished deepslate.
                    out.accept(FacadeItem.of(b, 1));
                }
                // - wireless access: terminal and its upgrades -
                out.accept(NexusItems.WIRELESS_TERMINAL.get());
                // Upgrades follow the wireless terminal in this order: antenna, range amplifier,
                // quantum module.
                out.accept(NexusItems.ANTENNA.get());
                out.accept(NexusItems.RANGE_AMPLIFIER.get());
                out.accept(NexusItems.QUANTUM_MODULE.get());
                // The wrench closes the wireless group, just before the storage blocks.
                out.accept(NexusItems.WRENCH.get());
                // --- tier 3: storage ---
                out.accept(NexusItems.DRIVE.get());
                out.accept(NexusItems.INTERFACE.get());
                out.accept(NexusItems.ASSEMBLER.get());
                // --- tier 4: crafting logistics ---
                out.accept(NexusItems.ROUTER_CONTROLLER.get());
                // The three crafting processor variants appear as base, advanced, elite.
                out.accept(NexusItems.CRAFTING_PROCESSOR.get());
                out.accept(NexusItems.CRAFTING_PROCESSOR_ADVANCED.get());
                out.accept(NexusItems.CRAFTING_PROCESSOR_ELITE.get());
                out.accept(NexusItems.PRODUCTION_CONTROLLER.get());
                out.accept(NexusItems.LOGIC_CONTROLLER.get());
                out.accept(NexusItems.ADDRESS_CARD.get());
                out.accept(NexusItems.LEVEL_EMITTER.get());
                out.accept(NexusItems.LOGIC_PROCESSOR.get());
                // The blank pattern ends the crafting group, just before the cell loops.
                out.accept(NexusItems.BLANK_PATTERN.get());
                // cell components, then the finished cells, in tier order
                for (var t : CellTier.values())
                    out.accept(NexusItems.CELL_COMPONENTS.get(t).get());
                // Components and cells use two separate loops, so every component comes before any
                // cell. With tiers A and B the order is compA, compB, cellA, cellB, not
                // interleaved. Fluid cells follow in a third loop in the same tier order.
                for (var t : CellTier.values())
                    out.accept(NexusItems.CELLS.get(t).get());
                // fluid cells, in tier order
                for (var t : CellTier.values())
                    out.accept(NexusItems.FLUID_CELLS.get(t).get());
            })
            .build());

    /**
     * Blocks instantiation; the class only holds the register and its tab holder.
     */
    private NexusCreativeTab() { }
}
