/*
 * Builds demo scenes in a ServerLevel. Each method places blocks at offsets from a base position b
 * and then configures the block entities those blocks create, so every configuration step depends
 * on a placement made before it. build lays out the main arena (floor, cable lines, chests,
 * storage, crafting, fluid, energy and optional mod content), stocks the network found at the
 * backbone and ends by calling buildLatest, which adds to blocks that build placed.
 * buildProductionRow and buildRotationRow are separate entry points with their own layouts. The
 * helpers part, pattern, grid and fill are shared by all of them, and setBlockAndUpdate replaces
 * whatever block already stood at a position.
 */
package dev.nexus.dev;

import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.AssemblerBlockEntity;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.blockentity.InterfaceBlockEntity;
import dev.nexus.blockentity.LevelEmitterBlockEntity;
import dev.nexus.blockentity.LogicControllerBlockEntity;
import dev.nexus.blockentity.ProductionControllerBlockEntity;
import dev.nexus.core.bus.TransferLogic;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.machine.GeneratorBlockEntity;
import dev.nexus.machine.LiquidGeneratorBlockEntity;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.menu.TerminalPartState;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Builds a demo arena: a flat floor with several network nodes loaded with
 * structures, materials and stock.
 */
public final class DemoBuilder {
    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private DemoBuilder() {}

    /**
     * Places a cable at pos, fits one part of the given type on the given face and returns that
     * face's part object. Callers then configure the part through its fields, such as transfer,
     * monitor or terminal. The block entity is read back right after placement, so this relies on
     * the cable block creating its CableBlockEntity during setBlockAndUpdate.
     */
    private static CableBlockEntity.Part part(ServerLevel lvl, BlockPos pos, PartType type, Direction face) {
        lvl.setBlockAndUpdate(pos, NexusBlocks.CABLE.get().defaultBlockState());
        CableBlockEntity cable = (CableBlockEntity) lvl.getBlockEntity(pos);
        // addPart returns a boolean (used that way further down), which is ignored here; the part
        // is read back from the face either way.
        cable.addPart(face, type);
        return cable.part(face);
    }

    /**
     * Wraps one encoded pattern in an ENCODED_PATTERN item stack, stored as a data component. The
     * single output entry always uses index 0. Callers pass machine as true for the furnace
     * feeder's smelting patterns and false for the assembler's grid patterns; for example,
     * pattern(false, grid(OAK_LOG, 0), planks, 4) encodes one log in slot 0 giving four planks.
     */
    private static ItemStack pattern(boolean machine, List<EncodedPattern.Entry> inputs, ItemKey out, int outCount) {
        ItemStack stack = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        stack.set(NexusComponents.ENCODED_PATTERN.get(),
                new EncodedPattern(machine, inputs, List.of(new EncodedPattern.Entry(0, out, outCount))));
        return stack;
    }

    /**
     * Builds one input entry with count 1 for each listed slot, all of the same item, in the order
     * given; with no slots the list is empty. For example, grid(OAK_PLANKS, 0, 3) gives two plank
     * entries, in slots 0 and 3.
     */
    private static List<EncodedPattern.Entry> grid(net.minecraft.world.item.Item item, int... slots) {
        List<EncodedPattern.Entry> list = new ArrayList<>();
        for (int s : slots) {
            list.add(new EncodedPattern.Entry(s, ItemKey.of(item), 1));
        }
        return list;
    }

    /** Places a chest at {@code pos} filled with the given item+count pairs. */
    private static void fill(ServerLevel lvl, BlockPos pos, Object... itemsAndCounts) {
        // Precondition: the varargs alternate an Item and a boxed Integer count. An odd-length
        // array fails when the missing count is read, and a call with no arguments just places an
        // empty chest. Because the chest is newly placed, stacks are written from slot 0 upward.
        lvl.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = (ChestBlockEntity) lvl.getBlockEntity(pos);
        int slot = 0;
        for (int i = 0; i < itemsAndCounts.length; i += 2) {
            net.minecraft.world.item.Item item = (net.minecraft.world.item.Item) itemsAndCounts[i];
            // The cast from Object to int unboxes the Integer that autoboxing produced at the call
            // site.
            int count = (int) itemsAndCounts[i + 1];
            // Each count is split into stacks of the item's default max size, one per consecutive
            // slot. Once all 27 slots are used, the rest of this item and of any later items is
            // silently dropped. For example, 150 iron ingots take three slots of 64, 64 and 22.
            // The first call in build needs 26 slots (10 log, 5 cobblestone, 3 iron, 4 coal and 4
            // redstone), so it fits.
            while (count > 0 && slot < 27) {
                int n = Math.min(count, item.getDefaultMaxStackSize());
                chest.setItem(slot++, new ItemStack(item, n));
                count -= n;
            }
        }
    }

    /**
     * Builds the main arena around b. Order matters in several places: cables must be placed
     * before their block entities are fetched and given parts, and the crafting and smelting
     * patterns are loaded before the crafting jobs are submitted near the end. The method finishes
     * with buildLatest on the same base position.
     */
    public static void build(ServerLevel lvl, BlockPos b) {
        // a flat floor
        for (int x = -3; x <= 9; x++) {
            // The floor spans x -3..9 and z 2..8, one block below b, an area of 13 by 7. Some
            // later placements, such as the x = -4 facade column and the z = 10 cluster, stand
            // outside it.
            for (int z = 2; z <= 8; z++) {
                lvl.setBlockAndUpdate(b.offset(x, -1, z), Blocks.SMOOTH_STONE.defaultBlockState());
            }
        }
        // the backbone: a cable line
        for (int x = 0; x <= 5; x++) {
            // Six plain cables along z = 4, from x 0 to 5, form the backbone. The structures at z
            // = 5 and the interface and buses at z = 3 sit beside it.
            lvl.setBlockAndUpdate(b.offset(x, 0, 4), NexusBlocks.CABLE.get().defaultBlockState());
        }
        // plenty of raw materials to start crafting with
        fill(lvl, b.offset(0, 0, 6), Items.OAK_LOG, 640, Items.COBBLESTONE, 320, Items.IRON_INGOT, 150,
                Items.COAL, 200, Items.REDSTONE, 256);
        // a second chest of assorted materials
        fill(lvl, b.offset(1, 0, 6), Items.DIAMOND, 37, Items.GOLD_INGOT, 90, Items.EMERALD, 12,
                Items.GLASS, 128, Items.SAND, 300, Items.WHEAT, 70, Items.SUGAR_CANE, 120,
                Items.LAPIS_LAZULI, 64, Items.QUARTZ, 80, Items.STRING, 45, Items.BONE, 33,
                Items.APPLE, 9, Items.ENDER_PEARL, 16, Items.SLIME_BALL, 21);
        // inventory connectors on both chests
        part(lvl, b.offset(0, 0, 5), PartType.INVENTORY_CONNECTOR, Direction.SOUTH);
        // Both connectors sit on cables at z = 5, between the backbone at z = 4 and the chests at
        // z = 6, with their SOUTH faces pointing at those chests.
        part(lvl, b.offset(1, 0, 5), PartType.INVENTORY_CONNECTOR, Direction.SOUTH);
        // structures as full blocks: drive, assembler, crafting processors
        lvl.setBlockAndUpdate(b.offset(2, 0, 5), NexusBlocks.DRIVE.get().defaultBlockState());
        // The drive, assembler and two crafting processors are full blocks in a row at z = 5, x
        // 2..5, each touching a backbone cable. The drive and the assembler are looked up again
        // later by these exact positions.
        lvl.setBlockAndUpdate(b.offset(3, 0, 5), NexusBlocks.ASSEMBLER.get().defaultBlockState());
        lvl.setBlockAndUpdate(b.offset(4, 0, 5), NexusBlocks.CRAFTING_PROCESSOR.get().defaultBlockState());
        lvl.setBlockAndUpdate(b.offset(5, 0, 5), NexusBlocks.CRAFTING_PROCESSOR_ADVANCED.get().defaultBlockState());
        // terminal panel at the line's west end
        part(lvl, b.offset(-1, 0, 4), PartType.TERMINAL_PANEL, Direction.NORTH);
        // an extra cable, and a machine feeder facing the furnace at the east end
        lvl.setBlockAndUpdate(b.offset(-2, 0, 4), NexusBlocks.CABLE.get().defaultBlockState());
        // This cable extends the backbone east. Its EAST face carries the machine feeder that
        // touches the furnace at (7,0,4). The feeder is fetched again further down by this
        // position and face to load smelting patterns, so the two places must agree.
        lvl.setBlockAndUpdate(b.offset(6, 0, 4), NexusBlocks.CABLE.get().defaultBlockState());
        ((CableBlockEntity) lvl.getBlockEntity(b.offset(6, 0, 4))).addPart(Direction.EAST, PartType.MACHINE_FEEDER);
        lvl.setBlockAndUpdate(b.offset(7, 0, 4), Blocks.FURNACE.defaultBlockState());
        // interface, plus import + export onto external chests
        lvl.setBlockAndUpdate(b.offset(1, 0, 3), NexusBlocks.INTERFACE.get().defaultBlockState());
        // The importer and exporter face NORTH onto the chests at z = 2. part returns the Part,
        // and its transfer field is kept here for the configuration below.
        TransferLogic importBus =
                part(lvl, b.offset(2, 0, 3), PartType.IMPORTER, Direction.NORTH).transfer;
        TransferLogic exportBus =
                part(lvl, b.offset(3, 0, 3), PartType.EXPORTER, Direction.NORTH).transfer;
        // This is the importer's source chest. It holds the cactus the importer's filter names,
        // plus bone meal that the filter does not name.
        fill(lvl, b.offset(2, 0, 2), Items.CACTUS, 40, Items.BONE_MEAL, 18);
        // With no item pairs, fill only places an empty chest as the exporter's destination.
        fill(lvl, b.offset(3, 0, 2));
        // machine terminal above the line; interface, importer and exporter configuration
        part(lvl, b.offset(0, 1, 4), PartType.MACHINE_TERMINAL, Direction.NORTH);
        InterfaceBlockEntity iface =
                (InterfaceBlockEntity) lvl.getBlockEntity(b.offset(1, 0, 3));
        // The interface's config slots 0..2 receive stacks whose counts are 16, 64 and 32.
        iface.config().setItem(0, new ItemStack(Items.DIAMOND, 16));
        iface.config().setItem(1, new ItemStack(Items.REDSTONE, 64));
        iface.config().setItem(2, new ItemStack(Items.COAL, 32));
        // The bus filters are containers of one-count stacks: cactus for the importer, and torch
        // and gold ingot in slots 0 and 1 for the exporter.
        importBus.filter().container().setItem(0, new ItemStack(Items.CACTUS));
        exportBus.filter().container().setItem(0, new ItemStack(Items.TORCH));
        exportBus.filter().container().setItem(1, new ItemStack(Items.GOLD_INGOT));
        exportBus.toggleCraftMissing();
        // The exporter's upgrade handler gets a speed card in slot 0 and a fuzzy card in slot 1.
        exportBus.upgrades().setStackInSlot(0, new ItemStack(NexusItems.SPEED_CARD.get()));
        exportBus.upgrades().setStackInSlot(1, new ItemStack(NexusItems.FUZZY_CARD.get()));
        // a production controller with stock rules
        lvl.setBlockAndUpdate(b.offset(-3, 0, 4), NexusBlocks.PRODUCTION_CONTROLLER.get().defaultBlockState());
        // The production controller stands at (-3,0,4), west of the extra cable at x = -2 and the
        // terminal panel at x = -1.
        ProductionControllerBlockEntity controller =
                (ProductionControllerBlockEntity) lvl.getBlockEntity(b.offset(-3, 0, 4));
        // Each rule index pairs with the items slot of the same index. Every call passes its two
        // numbers low then high: torch 64 and 256, chest 4 and 16, glass 500 and 1000, diamond
        // block 2 and 4.
        controller.items().setItem(0, new ItemStack(Items.TORCH));
        controller.setRule(0, 64, 256);
        controller.items().setItem(1, new ItemStack(Items.CHEST));
        controller.setRule(1, 4, 16);
        controller.items().setItem(2, new ItemStack(Items.GLASS));
        controller.setRule(2, 500, 1000);
        controller.items().setItem(3, new ItemStack(Items.DIAMOND_BLOCK));
        controller.setRule(3, 2, 4);
        // melon and pumpkin chests with a connector, importer, exporter,
        // block breaker and terminal panel
        fill(lvl, b.offset(4, 0, 2), Items.MELON_SLICE, 64);
        // The melon chest at (4,0,2) and the pumpkin chest at (5,0,2) sit north of the two cables
        // placed next.
        fill(lvl, b.offset(5, 0, 2), Items.PUMPKIN, 20);
        // These two cables each take several parts on different faces. Their NORTH faces point at
        // the melon and pumpkin chests.
        lvl.setBlockAndUpdate(b.offset(4, 0, 3), NexusBlocks.CABLE.get().defaultBlockState());
        lvl.setBlockAndUpdate(b.offset(5, 0, 3), NexusBlocks.CABLE.get().defaultBlockState());
        ((CableBlockEntity) lvl.getBlockEntity(b.offset(4, 0, 3)))
                .addPart(Direction.NORTH, PartType.INVENTORY_CONNECTOR);
        ((CableBlockEntity) lvl.getBlockEntity(b.offset(5, 0, 3))).addPart(Direction.NORTH, PartType.IMPORTER);
        ((CableBlockEntity) lvl.getBlockEntity(b.offset(5, 0, 3))).addPart(Direction.UP, PartType.EXPORTER);
        // This is the same cable that got the connector on its NORTH face; its UP face is still
        // free for the breaker.
        CableBlockEntity breakerCable = (CableBlockEntity) lvl.getBlockEntity(b.offset(4, 0, 3));
        // addPart reports success as a boolean, so the breaker's obsidian filter is set only when
        // the part was added to the UP face.
        if (breakerCable.addPart(Direction.UP, PartType.BLOCK_BREAKER)) {
            breakerCable.part(Direction.UP).world.filter().container().setItem(0, new ItemStack(Items.OBSIDIAN));
        }
        ((CableBlockEntity) lvl.getBlockEntity(b.offset(5, 0, 3))).addPart(Direction.EAST, PartType.TERMINAL_PANEL);
        // an antenna with two range amplifiers, linked as "Base" on frequency 42
        lvl.setBlockAndUpdate(b.offset(2, 1, 5), NexusBlocks.ANTENNA.get().defaultBlockState());
        // The antenna sits directly above the main drive at (2,0,5).
        AntennaBlockEntity antenna = (AntennaBlockEntity) lvl.getBlockEntity(b.offset(2, 1, 5));
        // Range amplifiers fill upgrade slots 0 and 1.
        antenna.upgrades().setStackInSlot(0, new ItemStack(NexusItems.RANGE_AMPLIFIER.get()));
        antenna.upgrades().setStackInSlot(1, new ItemStack(NexusItems.RANGE_AMPLIFIER.get()));
        // Frequency 42 matches the antenna named "Mina" that is placed at (0,0,10) later in this
        // method. The link is enabled after its name and frequency are set.
        antenna.setLinkName("Base");
        antenna.setFrequency(42);
        antenna.setLinkEnabled(true);
        // a level emitter watching diamonds, with a redstone lamp on top
        lvl.setBlockAndUpdate(b.offset(3, 1, 5), NexusBlocks.LEVEL_EMITTER.get().defaultBlockState());
        // The redstone lamp sits directly on top of the level emitter at (3,1,5).
        lvl.setBlockAndUpdate(b.offset(3, 2, 5), Blocks.REDSTONE_LAMP.defaultBlockState());
        LevelEmitterBlockEntity emitter =
                (LevelEmitterBlockEntity) lvl.getBlockEntity(b.offset(3, 1, 5));
        // The emitter watches a single diamond placed in its item slot 0, with a threshold of 20.
        emitter.item().setItem(0, new ItemStack(Items.DIAMOND));
        emitter.setThreshold(20);
        // facaded cables: two polished deepslate above one oak leaves
        for (int y = 1; y <= 2; y++) {
            // The column at x = -4 gets polished deepslate facades at y 1 and 2. The oak leaves
            // cable at y 0 is placed after the loop, next to the production controller at
            // (-3,0,4).
            lvl.setBlockAndUpdate(b.offset(-4, y, 4), NexusBlocks.CABLE.get().defaultBlockState());
            ((CableBlockEntity) lvl.getBlockEntity(b.offset(-4, y, 4))).setFacade(Blocks.POLISHED_DEEPSLATE);
        }
        // This bottom facade cable stands level with the backbone's z = 4 row.
        lvl.setBlockAndUpdate(b.offset(-4, 0, 4), NexusBlocks.CABLE.get().defaultBlockState());
        ((CableBlockEntity) lvl.getBlockEntity(b.offset(-4, 0, 4))).setFacade(Blocks.OAK_LEAVES);
        // fluid storage: a drive with fluid cells, a full water cauldron read by
        // a fluid connector, and a fluid exporter filtered to lava into an
        // empty cauldron
        for (int x = 6; x <= 8; x++) {
            // The fluid line runs along x 6..8 at z = 5. The cable entities at (7,0,5) and (8,0,5)
            // are fetched below, so this loop must run first.
            lvl.setBlockAndUpdate(b.offset(x, 0, 5), NexusBlocks.CABLE.get().defaultBlockState());
        }
        // A second drive, south of the fluid line. Slots 0 and 1 get ELITE and ADVANCED fluid
        // cells; slot 2 gets a chemical cell later, only when the chemical bridge is available.
        lvl.setBlockAndUpdate(b.offset(6, 0, 6), NexusBlocks.DRIVE.get().defaultBlockState());
        DriveBlockEntity fluidDrive =
                (DriveBlockEntity) lvl.getBlockEntity(b.offset(6, 0, 6));
        fluidDrive.cells().setStackInSlot(0,
                new ItemStack(NexusItems.FLUID_CELLS.get(dev.nexus.core.cell.CellTier.ELITE).get()));
        fluidDrive.cells().setStackInSlot(1,
                new ItemStack(NexusItems.FLUID_CELLS.get(dev.nexus.core.cell.CellTier.ADVANCED).get()));
        // LEVEL 3 is the highest fill level of a layered cauldron, so the water cauldron starts
        // full.
        lvl.setBlockAndUpdate(b.offset(7, 0, 6), Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LayeredCauldronBlock.LEVEL, 3));
        // An empty cauldron is the fluid exporter's target.
        lvl.setBlockAndUpdate(b.offset(8, 0, 6), Blocks.CAULDRON.defaultBlockState());
        // The connector on this cable's SOUTH face touches the water cauldron at (7,0,6).
        CableBlockEntity tankCable = (CableBlockEntity) lvl.getBlockEntity(b.offset(7, 0, 5));
        tankCable.addPart(Direction.SOUTH, PartType.FLUID_CONNECTOR);
        // The exporter on this cable's SOUTH face touches the empty cauldron at (8,0,6).
        CableBlockEntity fillCable = (CableBlockEntity) lvl.getBlockEntity(b.offset(8, 0, 5));
        fillCable.addPart(Direction.SOUTH, PartType.FLUID_EXPORTER);
        // Fluid parts are configured through their fluidTransfer field instead of transfer; filter
        // slot 0 gets a lava bucket item stack.
        fillCable.part(Direction.SOUTH).fluidTransfer.filter().container().setItem(0, new ItemStack(Items.LAVA_BUCKET));
        // a terminal panel above the fluid line
        part(lvl, b.offset(6, 1, 5), PartType.TERMINAL_PANEL, Direction.NORTH);
        // a router controller
        lvl.setBlockAndUpdate(b.offset(8, 1, 5), NexusBlocks.ROUTER_CONTROLLER.get().defaultBlockState());
        // AE2 blocks, only when AE2 is loaded
        if (net.neoforged.fml.ModList.get().isLoaded("ae2")) {
            // The registry lookups by id below run only when the ae2 mod is loaded.
            net.minecraft.core.DefaultedRegistry<net.minecraft.world.level.block.Block> reg =
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK;
            // an AE2 drive, a creative energy cell and a crafting storage
            lvl.setBlockAndUpdate(b.offset(9, 1, 5),
                    reg.getValue(Identifier.parse("ae2:drive")).defaultBlockState());
            // The creative energy cell and the crafting storage are stacked above the AE2 drive at
            // x = 9, at y 2 and 3.
            lvl.setBlockAndUpdate(b.offset(9, 2, 5),
                    reg.getValue(Identifier.parse("ae2:creative_energy_cell")).defaultBlockState());
            lvl.setBlockAndUpdate(b.offset(9, 3, 5),
                    reg.getValue(Identifier.parse("ae2:1k_crafting_storage")).defaultBlockState());
            // a 4k item storage cell in the AE2 drive
            net.neoforged.neoforge.items.IItemHandler ae2Drive = dev.nexus.core.transfer.Caps.items(lvl, b.offset(9, 1, 5), null);
            // Caps.items is queried with a null side. When it finds no handler, the cell is
            // skipped. insertItem with simulate set to false commits the insert, and any remainder
            // it returns is dropped.
            if (ae2Drive != null) {
                net.minecraft.world.item.ItemStack cell = new net.minecraft.world.item.ItemStack(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                                Identifier.parse("ae2:item_storage_cell_4k")));
                ae2Drive.insertItem(0, cell, false);
            }
        }
        // Mekanism chemicals, only when the chemical bridge is available
        if (dev.nexus.core.chemical.ChemicalBridge.available()) {
            // a chemical cell in the fluid drive
            fluidDrive.cells().setStackInSlot(2,
                    new ItemStack(NexusItems.CHEMICAL_CELLS.get(dev.nexus.core.cell.CellTier.BASIC).get()));
            // a Mekanism basic chemical tank
            net.minecraft.core.DefaultedRegistry<net.minecraft.world.level.block.Block> reg =
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK;
            // The Mekanism tank goes at (6,0,7), just south of the fluid drive.
            net.minecraft.world.level.block.Block tankBlock =
                    reg.getValue(Identifier.parse("mekanism:basic_chemical_tank"));
            lvl.setBlockAndUpdate(b.offset(6, 0, 7), tankBlock.defaultBlockState());
            // apply the tank item's default components to the block entity
            net.minecraft.world.level.block.entity.BlockEntity tankBe =
                    lvl.getBlockEntity(b.offset(6, 0, 7));
            // Applying the components of the tank's own freshly made item stack gives the new
            // block entity the same defaults a placed tank item would carry. The null check skips
            // this if no entity was created.
            if (tankBe != null) {
                tankBe.applyComponentsFromItemStack(
                        new net.minecraft.world.item.ItemStack(tankBlock.asItem()));
            }
            // a chemical connector facing the tank
            lvl.setBlockAndUpdate(b.offset(5, 0, 7), NexusBlocks.CABLE.get().defaultBlockState());
            // Cables at (5,0,7) and (5,0,6). The connector on the EAST face of (5,0,7) touches the
            // tank at (6,0,7).
            lvl.setBlockAndUpdate(b.offset(5, 0, 6), NexusBlocks.CABLE.get().defaultBlockState());
            ((CableBlockEntity) lvl.getBlockEntity(b.offset(5, 0, 7)))
                    .addPart(Direction.EAST, PartType.CHEMICAL_CONNECTOR);
            // fill the tank with hydrogen
            dev.nexus.core.chemical.ChemicalAccess tank =
                    dev.nexus.core.chemical.ChemicalBridge.block(lvl, b.offset(6, 0, 7), Direction.WEST,
                            () -> true, () -> { }).get();
            // The bridge reads the tank from its WEST side, the side that faces the connector. It
            // is given an always-true supplier and a no-op callback. The null check guards the
            // case where get() returns no access, and 32000 hydrogen is then inserted with
            // simulate set to false.
            if (tank != null) {
                tank.insert(dev.nexus.core.chemical.ChemicalKey.of("mekanism:hydrogen"), 32000, false);
            }
        }
        // energy: a creative cell, a charged energy cell and a coal-fueled generator
        lvl.setBlockAndUpdate(b.offset(-2, 1, 4), NexusBlocks.CREATIVE_ENERGY_CELL.get().defaultBlockState());
        // The energy cell at (4,1,5) is charged by inserting 600000 into it. The creative cell
        // sits above the extra cable at (-2,0,4).
        lvl.setBlockAndUpdate(b.offset(4, 1, 5), NexusBlocks.ENERGY_CELL.get().defaultBlockState());
        ((EnergyCellBlockEntity) lvl.getBlockEntity(b.offset(4, 1, 5))).insert(600000, false);
        // The generator at (5,1,5) gets 32 coal in item slot 0.
        lvl.setBlockAndUpdate(b.offset(5, 1, 5), NexusBlocks.GENERATOR.get().defaultBlockState());
        ((GeneratorBlockEntity) lvl.getBlockEntity(b.offset(5, 1, 5))).items()
                .setStackInSlot(0, new ItemStack(Items.COAL, 32));
        // a second cluster: raw ore chest, connector, creative cell and antenna
        fill(lvl, b.offset(-3, 0, 10), NexusItems.RAW_NEXITE.get(), 48, Items.RAW_IRON, 64, Items.RAW_COPPER, 40);
        // The second cluster runs along z = 10. The connector's WEST face points at the ore chest
        // at (-3,0,10), and a cable continues east toward the antenna at (0,0,10).
        part(lvl, b.offset(-2, 0, 10), PartType.INVENTORY_CONNECTOR, Direction.WEST);
        lvl.setBlockAndUpdate(b.offset(-1, 0, 10), NexusBlocks.CABLE.get().defaultBlockState());
        // The creative energy cell sits on top of the cluster's plain cable.
        lvl.setBlockAndUpdate(b.offset(-1, 1, 10), NexusBlocks.CREATIVE_ENERGY_CELL.get().defaultBlockState());
        // antenna linked as "Mina" on the same frequency as the one at (2,1,5)
        lvl.setBlockAndUpdate(b.offset(0, 0, 10), NexusBlocks.ANTENNA.get().defaultBlockState());
        // The second antenna is named "Mina" on frequency 42, the same frequency as "Base" at
        // (2,1,5).
        AntennaBlockEntity mine = (AntennaBlockEntity) lvl.getBlockEntity(b.offset(0, 0, 10));
        mine.setLinkName("Mina");
        mine.setFrequency(42);
        mine.setLinkEnabled(true);
        // stock monitors for diamonds and water buckets
        part(lvl, b.offset(1, 1, 3), PartType.STOCK_MONITOR, Direction.NORTH)
                .monitor.watch(new ItemStack(Items.DIAMOND), false);
        // The two stock monitors sit above the interface at (1,0,3) and the importer at (2,0,3).
        // The boolean passed to watch is false for diamonds and true for water buckets.
        part(lvl, b.offset(2, 1, 3), PartType.STOCK_MONITOR, Direction.NORTH)
                .monitor.watch(new ItemStack(Items.WATER_BUCKET), true);
        // dye the fluid line's cables red
        for (int x = 6; x <= 8; x++) {
            // CableBlock.recolor is a static helper that takes the level and a position; here it
            // recolors each fluid line cable, x 6..8.
            dev.nexus.block.CableBlock.recolor(lvl, b.offset(x, 0, 5), dev.nexus.block.CableColor.RED);
        }
        // an order panel
        part(lvl, b.offset(3, 1, 3), PartType.ORDER_PANEL, Direction.NORTH);
        // chemical stock in the fluid drive's network
        if (dev.nexus.core.chemical.ChemicalBridge.available()) {
            // NetworkManager.find is the static lookup, used here at the fluid drive's position.
            // If it returns null, no chemicals are added.
            dev.nexus.core.grid.Network net1 =
                    dev.nexus.core.grid.NetworkManager.find(lvl, b.offset(6, 0, 6));
            if (net1 != null) {
                // Chemicals go straight into the network's chemical storage rather than into a
                // tank: 24000 oxygen, 9000 sulfuric acid and 4000 ethene.
                net1.chemicals().insert(dev.nexus.core.chemical.ChemicalKey.of("mekanism:oxygen"), 24000, false);
                net1.chemicals().insert(dev.nexus.core.chemical.ChemicalKey.of("mekanism:sulfuric_acid"), 9000, false);
                net1.chemicals().insert(dev.nexus.core.chemical.ChemicalKey.of("mekanism:ethene"), 4000, false);
            }
        }
        // item cells in the main drive and crafting patterns in the assembler
        DriveBlockEntity drive = (DriveBlockEntity) lvl.getBlockEntity(b.offset(2, 0, 5));
        // The main drive gets item cells in slots 0..2; buildLatest adds a filtered cell to slot
        // 3.
        drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(dev.nexus.core.cell.CellTier.ELITE).get()));
        drive.cells().setStackInSlot(1, new ItemStack(NexusItems.CELLS.get(dev.nexus.core.cell.CellTier.BASIC).get()));
        drive.cells().setStackInSlot(2, new ItemStack(NexusItems.CELLS.get(dev.nexus.core.cell.CellTier.ADVANCED).get()));
        // The assembler holds crafting patterns in slots 0..4: planks, sticks, chest, crafting
        // table and torch, with upgrade slots 0 and 1 set in between.
        AssemblerBlockEntity assembler = (AssemblerBlockEntity) lvl.getBlockEntity(b.offset(3, 0, 5));
        assembler.patterns().setStackInSlot(0, pattern(false, grid(Items.OAK_LOG, 0), ItemKey.of(Items.OAK_PLANKS), 4));
        // two speed cards in the assembler
        assembler.upgrades().setStackInSlot(0, new ItemStack(NexusItems.SPEED_CARD.get()));
        // Two speed cards fill the assembler's upgrade slots 0 and 1.
        assembler.upgrades().setStackInSlot(1, new ItemStack(NexusItems.SPEED_CARD.get()));
        // Read row by row as a 3x3 grid, slots 0 and 3 are stacked vertically, so two planks give
        // four sticks.
        assembler.patterns().setStackInSlot(1, pattern(false, grid(Items.OAK_PLANKS, 0, 3), ItemKey.of(Items.STICK), 4));
        // Eight planks fill every slot except the centre slot 4 and give one chest.
        assembler.patterns().setStackInSlot(2,
                pattern(false, grid(Items.OAK_PLANKS, 0, 1, 2, 3, 5, 6, 7, 8), ItemKey.of(Items.CHEST), 1));
        // Slots 0, 1, 3 and 4 form a 2x2 square of planks for a crafting table.
        assembler.patterns().setStackInSlot(3,
                pattern(false, grid(Items.OAK_PLANKS, 0, 1, 3, 4), ItemKey.of(Items.CRAFTING_TABLE), 1));
        // grid takes a single item, so its list is copied into a new ArrayList and a stick in slot
        // 3 is added below the coal in slot 0, giving four torches.
        List<EncodedPattern.Entry> torch = new ArrayList<>(grid(Items.COAL, 0));
        torch.add(new EncodedPattern.Entry(3, ItemKey.of(Items.STICK), 1));
        assembler.patterns().setStackInSlot(4, pattern(false, torch, ItemKey.of(Items.TORCH), 4));
        // smelting patterns for the machine feeder on the furnace
        MachineFeederLogic provider =
                ((CableBlockEntity) lvl.getBlockEntity(b.offset(6, 0, 4))).part(Direction.EAST).feeder;
        // The feeder's patterns have machine set to true. Each has one input in slot 0 and one
        // output: sand to glass, and cobblestone to stone.
        provider.patterns().setStackInSlot(0,
                pattern(true, List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.SAND), 1)), ItemKey.of(Items.GLASS), 1));
        provider.patterns().setStackInSlot(1,
                pattern(true, List.of(new EncodedPattern.Entry(0, ItemKey.of(Items.COBBLESTONE), 1)), ItemKey.of(Items.STONE), 1));
        // chest recipe laid out in the terminal's crafting grid, chest in slot 9
        TerminalPartState pt = ((CableBlockEntity) lvl.getBlockEntity(b.offset(-1, 0, 4))).part(Direction.NORTH).terminal;
        // The terminal panel on the NORTH face of (-1,0,4) gets planks in its ghost grid slots
        // 0..8 except 4, the same chest shape as the assembler pattern, and the chest result in
        // slot 9.
        for (int s : new int[] {0, 1, 2, 3, 5, 6, 7, 8}) pt.ghost().setItem(s, new ItemStack(Items.OAK_PLANKS));
        pt.ghost().setItem(9, new ItemStack(Items.CHEST));
        // stock the main network
        Network network = NetworkManager.get(lvl).getNetwork(b.offset(0, 0, 4));
        // The main network is looked up through the NetworkManager instance for the level, at the
        // backbone's first cable (0,0,4). A null result skips all stocking and both crafting jobs.
        if (network != null) {
            // These are plain item insertions with simulate set to false, straight into network
            // storage: 31500 stone, 6400 dirt, 75 saplings, 1250 copper and 512 amethyst.
            network.storage().insert(ItemKey.of(Items.STONE), 31500, false);
            network.storage().insert(ItemKey.of(Items.DIRT), 6400, false);
            network.storage().insert(ItemKey.of(Items.OAK_SAPLING), 75, false);
            network.storage().insert(ItemKey.of(Items.COPPER_INGOT), 1250, false);
            network.storage().insert(ItemKey.of(Items.AMETHYST_SHARD), 512, false);
            // damaged tools
            net.minecraft.world.item.ItemStack pickaxe = new net.minecraft.world.item.ItemStack(Items.DIAMOND_PICKAXE);
            // Each damaged tool's key is built from the whole stack, after its damage value (900
            // for the pickaxe, 120 for the sword) has been set.
            pickaxe.setDamageValue(900);
            network.storage().insert(ItemKey.of(pickaxe), 1, false);
            net.minecraft.world.item.ItemStack sword = new net.minecraft.world.item.ItemStack(Items.IRON_SWORD);
            sword.setDamageValue(120);
            network.storage().insert(ItemKey.of(sword), 1, false);
            // fluids
            network.fluids().insert(dev.nexus.core.fluid.FluidKey.of(net.minecraft.world.level.material.Fluids.WATER),
                    184_000, false);
            // Water and lava go into the network's fluid storage: 184_000 water and 47_500 lava.
            network.fluids().insert(dev.nexus.core.fluid.FluidKey.of(net.minecraft.world.level.material.Fluids.LAVA), 47_500, false);
            // mod materials
            network.storage().insert(ItemKey.of(dev.nexus.registry.NexusItems.RAW_FLUXITE.get()), 48, false);
            // Mod materials are inserted through the same item storage, each as a single insert.
            network.storage().insert(ItemKey.of(dev.nexus.registry.NexusItems.FLUXITE_INGOT.get()), 32, false);
            network.storage().insert(ItemKey.of(dev.nexus.registry.NexusItems.CRISTALITE_SHARD.get()), 96, false);
            network.storage().insert(ItemKey.of(dev.nexus.registry.NexusItems.CRISTALITE_BLOCK.get()), 8, false);
            network.storage().insert(ItemKey.of(dev.nexus.registry.NexusItems.RAW_VOIDITE.get()), 20, false);
            network.storage().insert(ItemKey.of(dev.nexus.registry.NexusItems.VOIDITE_INGOT.get()), 12, false);
            network.storage().insert(ItemKey.of(dev.nexus.registry.NexusItems.SILICON.get()), 24, false);
            // queue crafting jobs
            network.crafting().submit(ItemKey.of(Items.CRAFTING_TABLE), 100, null);
            // The jobs ask for 100 crafting tables and 256 torches. Both outputs have patterns
            // loaded into the assembler earlier in this method. The third argument is passed as
            // null.
            network.crafting().submit(ItemKey.of(Items.TORCH), 256, null);
        }
        // buildLatest uses positions that build has already filled, such as the main drive at
        // (2,0,5), so it runs last.
        buildLatest(lvl, b);
    }

    /** Solar panels, a liquid generator, a filtered cell and a logic controller. */
    private static void buildLatest(ServerLevel lvl, BlockPos b) {
        // solar panels
        lvl.setBlockAndUpdate(b.offset(4, 1, 4), NexusBlocks.SOLAR_PANEL.get().defaultBlockState());
        // Adds solar panels, a liquid generator, a filtered cell and a logic controller to the
        // arena that build made. Each block entity is read with an instanceof pattern, so a
        // missing or mismatched entity skips that step without throwing. The two panels sit above
        // backbone cables at x 4 and 5.
        lvl.setBlockAndUpdate(b.offset(5, 1, 4), NexusBlocks.ADVANCED_SOLAR_PANEL.get().defaultBlockState());
        // liquid generator with lava in its tank
        lvl.setBlockAndUpdate(b.offset(2, 1, 4), NexusBlocks.LIQUID_GENERATOR.get().defaultBlockState());
        // The liquid generator sits at (2,1,4). FluidAction.EXECUTE commits the 4000 lava, and the
        // amount fill returns is ignored.
        if (lvl.getBlockEntity(b.offset(2, 1, 4)) instanceof LiquidGeneratorBlockEntity gen) {
            gen.tank().fill(new FluidStack(Fluids.LAVA, 4000), IFluidHandler.FluidAction.EXECUTE);
        }

        // a basic cell filtered to iron tools, with a fuzzy card
        if (lvl.getBlockEntity(b.offset(2, 0, 5)) instanceof DriveBlockEntity drive) {
            // A new BASIC cell stack gets two components before it goes into drive slot 3:
            // CELL_FILTER holds an iron pickaxe, an iron sword and an iron axe, and CELL_CARDS
            // holds a fuzzy card. The drive is the one build placed at (2,0,5).
            net.minecraft.world.item.ItemStack tools = new net.minecraft.world.item.ItemStack(
                    NexusItems.CELLS.get(dev.nexus.core.cell.CellTier.BASIC).get());
            tools.set(NexusComponents.CELL_FILTER.get(), net.minecraft.world.item.component.ItemContainerContents.fromItems(
                    List.of(new net.minecraft.world.item.ItemStack(Items.IRON_PICKAXE),
                            new net.minecraft.world.item.ItemStack(Items.IRON_SWORD),
                            new net.minecraft.world.item.ItemStack(Items.IRON_AXE))));
            tools.set(NexusComponents.CELL_CARDS.get(), net.minecraft.world.item.component.ItemContainerContents.fromItems(
                    List.of(new net.minecraft.world.item.ItemStack(NexusItems.FUZZY_CARD.get()))));
            drive.cells().setStackInSlot(3, tools);
        }

        // logic controller: rule 0 moves cobblestone to the chest above,
        // rule 1 signals by day
        lvl.setBlockAndUpdate(b.offset(3, 1, 4), NexusBlocks.LOGIC_CONTROLLER.get().defaultBlockState());
        // The chest directly above the logic controller is the target of its address card.
        lvl.setBlockAndUpdate(b.offset(3, 2, 4), Blocks.CHEST.defaultBlockState());
        if (lvl.getBlockEntity(b.offset(3, 1, 4)) instanceof LogicControllerBlockEntity logic) {
            // an address card pointing at the chest above
            net.minecraft.world.item.ItemStack card = new net.minecraft.world.item.ItemStack(NexusItems.ADDRESS_CARD.get());
            // The address is a GlobalPos built from this level's dimension and the chest's
            // position, paired with Direction.DOWN, the chest face that looks at the controller
            // below.
            card.set(dev.nexus.registry.NexusComponents.ADDRESS.get(), new dev.nexus.item.AddressCardItem.Address(
                    net.minecraft.core.GlobalPos.of(lvl.dimension(), b.offset(3, 2, 4)), Direction.DOWN));
            // Cobblestone goes into filter slot 0, and the address card goes into cards slot 1.
            logic.filters().setItem(0, new ItemStack(Items.COBBLESTONE));
            logic.cards().setItem(1, card);
            // Rule 0 pairs the TARGET_BELOW condition with 32 and the MOVE action with 64. Rule 1
            // pairs DAY with 0 and SIGNAL with 1.
            logic.setRule(0, LogicControllerBlockEntity.Condition.TARGET_BELOW, 32,
                    LogicControllerBlockEntity.Action.MOVE, 64);
            logic.setRule(1, LogicControllerBlockEntity.Condition.DAY, 0,
                    LogicControllerBlockEntity.Action.SIGNAL, 1);
        }


    }

    /** A row of ores, cristalite and loaded machines on a flat floor. */
    public static void buildProductionRow(ServerLevel lvl, BlockPos b) {
        // a flat floor for the row
        for (int x = -2; x <= 8; x++) {
            // Builds a standalone production row on its own floor, x -2..8 and z -1..1 one block
            // below b. Machines sit along z = 0, and each block entity is read with an instanceof
            // pattern, so a mismatch skips that step.
            for (int z = -1; z <= 1; z++) {
                lvl.setBlockAndUpdate(b.offset(x, -1, z), Blocks.SMOOTH_STONE.defaultBlockState());
            }
        }
        // custom ores to mine: a fluxite vein (exposed + deep) and a voidite vein
        lvl.setBlockAndUpdate(b.offset(-1, 0, 0), NexusBlocks.DEEPSLATE_FLUXITE_ORE.get().defaultBlockState());
        // The fluxite ores are stacked at x = -1, deepslate below and normal above; voidite ore
        // sits at x = -2.
        lvl.setBlockAndUpdate(b.offset(-1, 1, 0), NexusBlocks.FLUXITE_ORE.get().defaultBlockState());
        lvl.setBlockAndUpdate(b.offset(-2, 0, 0), NexusBlocks.VOIDITE_ORE.get().defaultBlockState());
        // budding cristalite with a cluster and a large bud, an advanced solar
        // panel, and nexite ores
        lvl.setBlockAndUpdate(b.offset(8, 0, 0), NexusBlocks.BUDDING_CRISTALITE.get().defaultBlockState());
        // The cluster sits on top of the budding block. The large bud at (8,0,-1), north of it,
        // has FACING set to NORTH, pointing away from the budding block.
        lvl.setBlockAndUpdate(b.offset(8, 1, 0), NexusBlocks.CRISTALITE_CLUSTER.get().defaultBlockState());
        lvl.setBlockAndUpdate(b.offset(8, 0, -1), NexusBlocks.LARGE_CRISTALITE_BUD.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.AmethystClusterBlock.FACING, Direction.NORTH));
        lvl.setBlockAndUpdate(b.offset(7, 0, -1), NexusBlocks.ADVANCED_SOLAR_PANEL.get().defaultBlockState());
        // The nexite ores are stacked at x = 0, normal below and deepslate above.
        lvl.setBlockAndUpdate(b.offset(0, 0, 0), NexusBlocks.NEXITE_ORE.get().defaultBlockState());
        lvl.setBlockAndUpdate(b.offset(0, 1, 0), NexusBlocks.DEEPSLATE_NEXITE_ORE.get().defaultBlockState());

        // the line: generator → refiner → chip press, then the infuser beside it
        lvl.setBlockAndUpdate(b.offset(2, 0, 0), NexusBlocks.GENERATOR.get().defaultBlockState());
        // The generator, refiner and chip press stand next to each other at x 2, 3 and 4. The
        // machines are given 20_000 energy directly through energy().set.
        lvl.setBlockAndUpdate(b.offset(3, 0, 0), NexusBlocks.REFINER.get().defaultBlockState());
        lvl.setBlockAndUpdate(b.offset(4, 0, 0), NexusBlocks.CHIP_PRESS.get().defaultBlockState());
        if (lvl.getBlockEntity(b.offset(2, 0, 0)) instanceof GeneratorBlockEntity gen) {
            // The generator gets 64 coal in item slot 0.
            gen.items().setStackInSlot(0, new ItemStack(Items.COAL, 64));
        }
        if (lvl.getBlockEntity(b.offset(3, 0, 0)) instanceof MachineBlockEntity refiner) {
            refiner.energy().set(20_000);
            // The refiner gets 64 raw nexite in input slot 0.
            refiner.items().setStackInSlot(0, new ItemStack(NexusItems.RAW_NEXITE.get(), 64));
        }
        if (lvl.getBlockEntity(b.offset(4, 0, 0)) instanceof MachineBlockEntity press) {
            press.energy().set(20_000);
            // The chip press gets 64 nexite crystals in slot 0 and 64 redstone in slot 1.
            press.items().setStackInSlot(0, new ItemStack(NexusItems.NEXITE_CRYSTAL.get(), 64));
            press.items().setStackInSlot(1, new ItemStack(Items.REDSTONE, 64));
        }
        // a machine feeder serving the chip press
        lvl.setBlockAndUpdate(b.offset(4, 1, 0), NexusBlocks.CABLE.get().defaultBlockState());
        // The feeder on the DOWN face of the cable above the press touches the press at (4,0,0).
        if (lvl.getBlockEntity(b.offset(4, 1, 0)) instanceof CableBlockEntity cable) {
            cable.addPart(Direction.DOWN, PartType.MACHINE_FEEDER);
        }
        // an infuser loaded with iron ingots and nexite dust
        lvl.setBlockAndUpdate(b.offset(5, 0, 0), NexusBlocks.INFUSER.get().defaultBlockState());
        // The infuser at x = 5 gets iron ingots in slot 0 and nexite dust in slot 1, 64 of each,
        // with the same 20_000 energy.
        if (lvl.getBlockEntity(b.offset(5, 0, 0)) instanceof MachineBlockEntity infuser) {
            infuser.energy().set(20_000);
            infuser.items().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 64));
            infuser.items().setStackInSlot(1, new ItemStack(NexusItems.NEXITE_DUST.get(), 64));
        }
        // liquid generator with lava in its tank and a lava bucket
        lvl.setBlockAndUpdate(b.offset(1, 0, 0), NexusBlocks.LIQUID_GENERATOR.get().defaultBlockState());
        // The liquid generator at (1,0,0) gets 5500 lava in its tank, committed with EXECUTE, and
        // one lava bucket in item slot 0.
        if (lvl.getBlockEntity(b.offset(1, 0, 0)) instanceof dev.nexus.machine.LiquidGeneratorBlockEntity liquid) {
            liquid.tank().fill(new FluidStack(Fluids.LAVA, 5500), IFluidHandler.FluidAction.EXECUTE);
            liquid.items().setStackInSlot(0, new ItemStack(Items.LAVA_BUCKET, 1));
        }
        // a solar panel
        lvl.setBlockAndUpdate(b.offset(7, 0, 0), NexusBlocks.SOLAR_PANEL.get().defaultBlockState());
        // chest: raw nexite, dust, crystals and logic processors
        lvl.setBlockAndUpdate(b.offset(6, 0, 0), Blocks.CHEST.defaultBlockState());
        // The chest at x = 6 gets 16 each of raw nexite, dust and crystals in slots 0..2, and 8
        // logic processors in slot 3.
        if (lvl.getBlockEntity(b.offset(6, 0, 0)) instanceof ChestBlockEntity chest) {
            chest.setItem(0, new ItemStack(NexusItems.RAW_NEXITE.get(), 16));
            chest.setItem(1, new ItemStack(NexusItems.NEXITE_DUST.get(), 16));
            chest.setItem(2, new ItemStack(NexusItems.NEXITE_CRYSTAL.get(), 16));
            chest.setItem(3, new ItemStack(NexusItems.LOGIC_PROCESSOR.get(), 8));
        }
    }

    /** Terminal panels and machine terminals in all six facings (N/E/S/W/Up/Down). */
    public static void buildRotationRow(ServerLevel lvl, BlockPos b) {
        // Places one pair of parts for each of the six directions, at index i: a terminal panel at
        // b.offset(2i, 1, 0) and a machine terminal at b.offset(2i, 0, -2), each on its own new
        // cable with face dirs[i]. For example, i = 4 (UP) gives a panel at (8,1,0) and a machine
        // terminal at (8,0,-2). The step of two leaves one empty block between neighbouring cables
        // along x.
        Direction[] dirs = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN};
        for (int i = 0; i < dirs.length; i++) {
            BlockPos p = b.offset(i * 2, 1, 0);
            part(lvl, p, PartType.TERMINAL_PANEL, dirs[i]);
            part(lvl, p.below(1).north(2), PartType.MACHINE_TERMINAL, dirs[i]);
        }
    }
}
