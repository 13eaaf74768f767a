package dev.nexus.dev;

import dev.nexus.block.CableBlock;
import dev.nexus.block.CableColor;
import dev.nexus.block.SwitchCableBlock;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.blockentity.LevelEmitterBlockEntity;
import dev.nexus.core.cell.CellTier;
import dev.nexus.machine.GeneratorBlockEntity;
import dev.nexus.machine.LiquidGeneratorBlockEntity;
import dev.nexus.machine.MachineBlock;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Builds the <b>device showcase</b>: a room in front of the viewer where the mod's machines,
 * cables, parts, ores and crystals are placed together, powered and loaded with work.
 */
public final class ShowcaseBuilder {

    /**
     * The room spans r = -9..9, which is 19 blocks across. The outermost columns get the polished
     * floor edge.
     */
    public static final int HALF_WIDTH = 9;
    /**
     * Blocks are cleared from height 0 to 8, and the floor sits at height -1.
     */
    public static final int HEIGHT = 9;
    /**
     * Cleared rows run from f = -2 to 5, eight rows deep, so two open rows lie in front of the
     * machines.
     */
    public static final int DEPTH = 5;

    private final ServerLevel level;
    private final BlockPos origin;    // lower middle block of the front row
    private final Direction forward;  // away from the viewer
    private final Direction right;    // viewer's right
    private final Direction toViewer; // faces the viewer

    /**
     * right and toViewer are derived once here. forward must be horizontal, because getClockWise
     * throws for UP and DOWN.
     */
    private ShowcaseBuilder(ServerLevel level, BlockPos origin, Direction forward) {
        this.level = level;
        this.origin = origin;
        this.forward = forward;
        this.right = forward.getClockWise();
        this.toViewer = forward.getOpposite();
    }

    /** Builds the room six blocks in front of {@code viewer}, facing them. Returns its origin. */
    public static BlockPos buildInFrontOf(ServerLevel level, BlockPos viewer, Direction forward) {
        // The origin is six ahead and clearing starts at f = -2, so the cleared area begins four
        // blocks in front of the viewer and never covers the viewer's own block.
        BlockPos origin = viewer.relative(forward, 6);
        new ShowcaseBuilder(level, origin, forward).build();
        return origin;
    }

    /**
     * Builds the same room at an exact origin, without the six-block offset.
     */
    public static void build(ServerLevel level, BlockPos origin, Direction forward) {
        new ShowcaseBuilder(level, origin, forward).build();
    }

    /**
     * Small scene of a generator, refiner and drive joined by cables carrying an exporter,
     * a machine feeder and an importer.
     */
    public static void buildPartsScene(ServerLevel level, BlockPos pos) {
        // Clear the area and lay the floor.
        for (int x = -3; x <= 4; x++) {
            // This scene uses fixed world axes, not the viewer frame. It spans x -3..4 and z
            // -2..2, and its machines face south. Air is set with UPDATE_CLIENTS, which updates clients
            // without neighbor updates; the floor gets full updates.
            for (int z = -2; z <= 2; z++) {
                for (int y = 0; y <= 3; y++) level.setBlock(pos.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlockAndUpdate(pos.offset(x, -1, z), Blocks.POLISHED_DEEPSLATE.defaultBlockState());
            }
        }
        // The height-1 cables from x -1 to 3 sit above the refiner, the generator, the two ground
        // cables and the drive, joining them into one run.
        for (int x = -1; x <= 3; x++) {
            level.setBlockAndUpdate(pos.offset(x, 1, 0), NexusBlocks.CABLE.get().defaultBlockState());
        }
        level.setBlockAndUpdate(pos.offset(1, 0, 0), NexusBlocks.CABLE.get().defaultBlockState());
        level.setBlockAndUpdate(pos.offset(3, 0, 0), NexusBlocks.DRIVE.get().defaultBlockState());
        level.setBlockAndUpdate(pos.offset(2, 0, 0), NexusBlocks.CABLE.get().defaultBlockState());
        // Machines are placed after the cables. Parts are attached only at the end, once every
        // block entity exists.
        level.setBlockAndUpdate(pos, NexusBlocks.GENERATOR.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(pos.offset(-1, 0, 0), NexusBlocks.REFINER.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.SOUTH));
        if (level.getBlockEntity(pos) instanceof GeneratorBlockEntity gen) {
            gen.items().setStackInSlot(0, new ItemStack(Items.COAL, 64));
        }
        // An exporter on the west face points at the generator at x 0.
        if (level.getBlockEntity(pos.offset(1, 0, 0)) instanceof CableBlockEntity fwd) fwd.addPart(Direction.WEST, PartType.EXPORTER);
        // A feeder on the bottom face of the cable above the refiner points down into it.
        if (level.getBlockEntity(pos.offset(-1, 1, 0)) instanceof CableBlockEntity top) top.addPart(Direction.DOWN, PartType.MACHINE_FEEDER);
        // An importer sits on the bottom face of the cable above the generator.
        if (level.getBlockEntity(pos.offset(0, 1, 0)) instanceof CableBlockEntity cb) cb.addPart(Direction.DOWN, PartType.IMPORTER);
    }

    /** Room position in the viewer's frame: right, height, depth-from-front. */
    private BlockPos at(int r, int y, int f) {
        // Example: forward NORTH gives right EAST, so at(2, 1, 3) is 2 east, 1 up and 3 north of
        // the origin.
        return origin.relative(right, r).above(y).relative(forward, f);
    }

    /**
     * Uses a full update, unlike the bare air clearing in build.
     */
    private void set(int r, int y, int f, BlockState state) {
        level.setBlockAndUpdate(at(r, y, f), state);
    }

    private void set(int r, int y, int f, Block block) {
        set(r, y, f, block.defaultBlockState());
    }

    /** Places a block, turned toward the viewer if it has a facing. */
    private void machine(int r, int y, int f, Block block) {
        BlockState state = block.defaultBlockState();
        // Only blocks with the MachineBlock facing property are turned; others keep their default
        // state.
        if (state.hasProperty(MachineBlock.FACING)) {
            state = state.setValue(MachineBlock.FACING, toViewer);
        }
        set(r, y, f, state);
    }

    /** Cable of a color at a room offset; returns its block entity. */
    private CableBlockEntity cable(int r, int y, int f, CableColor color) {
        set(r, y, f, NexusBlocks.CABLE.get());
        // Recoloring acts on the block already placed, so it must follow set. NONE leaves the
        // default cable.
        if (color != CableColor.NONE) {
            CableBlock.recolor(level, at(r, y, f), color);
        }
        // Callers chain addPart on the result, which relies on the cable block creating a
        // CableBlockEntity when placed.
        return (CableBlockEntity) level.getBlockEntity(at(r, y, f));
    }

    private void build() {
        // 1. Clear the room and lay the floor; the front row and side edges get polished deepslate.
        for (int r = -HALF_WIDTH; r <= HALF_WIDTH; r++) {
            for (int f = -2; f <= DEPTH; f++) {
                for (int y = 0; y < HEIGHT; y++) {
                    // UPDATE_CLIENTS clears without neighbor updates.
                    level.setBlock(at(r, y, f), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                set(r, -1, f, (f == -2 || Math.abs(r) == HALF_WIDTH)
                        ? Blocks.POLISHED_DEEPSLATE : Blocks.DEEPSLATE_TILES);
            }
        }

        // Raised deck behind the front row.
        for (int r = -5; r <= 5; r++) {
            set(r, 0, 1, Blocks.POLISHED_DEEPSLATE);
            set(r, 0, 2, Blocks.POLISHED_DEEPSLATE);
            set(r, 1, 2, Blocks.POLISHED_DEEPSLATE);
        }

        // 2. Front row: power, storage and the processing machines, flanked by potted azaleas.
        machine(-4, 0, 0, NexusBlocks.GENERATOR.get());
        // fillAndRun and work find the front row by these r offsets: -4 generator, -3 energy cell,
        // -2 liquid generator, -1 drive, and 2 to 4 for the worked machines. Moving a block here
        // needs the same change there.
        machine(-3, 0, 0, NexusBlocks.ENERGY_CELL.get());
        machine(-2, 0, 0, NexusBlocks.LIQUID_GENERATOR.get());
        machine(-1, 0, 0, NexusBlocks.DRIVE.get());
        machine(0, 0, 0, NexusBlocks.ASSEMBLER.get());
        machine(1, 0, 0, NexusBlocks.INTERFACE.get());
        machine(2, 0, 0, NexusBlocks.REFINER.get());
        machine(3, 0, 0, NexusBlocks.CHIP_PRESS.get());
        machine(4, 0, 0, NexusBlocks.INFUSER.get());
        set(-5, 0, 0, Blocks.POTTED_FLOWERING_AZALEA);
        set(5, 0, 0, Blocks.POTTED_FLOWERING_AZALEA);

        // 3. On the deck: energy cells, level emitter, crafting processors and controllers.
        machine(-4, 1, 1, NexusBlocks.DENSE_ENERGY_CELL.get());
        // Deck blocks stand at height 1 on the deck step at f 1. fillAndRun expects the dense cell
        // at -4 and the level emitter at -2.
        machine(-3, 1, 1, NexusBlocks.CREATIVE_ENERGY_CELL.get());
        machine(-2, 1, 1, NexusBlocks.LEVEL_EMITTER.get());
        machine(-1, 1, 1, NexusBlocks.CRAFTING_PROCESSOR.get());
        machine(0, 1, 1, NexusBlocks.CRAFTING_PROCESSOR_ADVANCED.get());
        machine(1, 1, 1, NexusBlocks.CRAFTING_PROCESSOR_ELITE.get());
        machine(2, 1, 1, NexusBlocks.PRODUCTION_CONTROLLER.get());
        machine(3, 1, 1, NexusBlocks.LOGIC_CONTROLLER.get());
        machine(4, 1, 1, NexusBlocks.ROUTER_CONTROLLER.get());

        // 4. Heights 2 and 3: one colored cable column per part pair, parts facing the viewer.
        CableColor[] colors = {CableColor.ORANGE, CableColor.LIME, CableColor.RED,
                CableColor.PURPLE, CableColor.CYAN, CableColor.YELLOW, CableColor.MAGENTA};
        // top, bottom and colors must have the same length, because i runs over colors and indexes
        // both part arrays.
        PartType[] top = {PartType.INVENTORY_CONNECTOR, PartType.IMPORTER, PartType.EXPORTER,
                PartType.MACHINE_FEEDER, PartType.BLOCK_BREAKER, PartType.BLOCK_PLACER,
                PartType.ENERGY_IMPORTER};
        PartType[] bottom = {PartType.FLUID_CONNECTOR, PartType.FLUID_IMPORTER, PartType.FLUID_EXPORTER,
                PartType.CHEMICAL_CONNECTOR, PartType.CHEMICAL_IMPORTER, PartType.CHEMICAL_EXPORTER,
                PartType.ENERGY_EXPORTER};
        for (int i = 0; i < colors.length; i++) {
            // i from 0 to 6 gives r from -3 to 3, centered under the antenna at r 0.
            int r = i - 3;
            // At f 2 the deck's top block is at height 1, so each column starts at height 2.
            // Bottom parts go at height 2 and top parts at height 3.
            cable(r, 2, 2, colors[i]).addPart(toViewer, bottom[i]);
            cable(r, 3, 2, colors[i]).addPart(toViewer, top[i]);
        }
        // Blue cables on the left end; a plain cable under an upward switch cable on the right.
        cable(-5, 2, 2, CableColor.BLUE);
        // Heights 2 and 3 stay empty at r -4 and 4.
        cable(-5, 3, 2, CableColor.BLUE);
        cable(5, 2, 2, CableColor.NONE);
        set(5, 3, 2, NexusBlocks.SWITCH_CABLE.get().defaultBlockState()
                .setValue(SwitchCableBlock.FACING, Direction.UP));

        // 5. Height 4: a plain cable run carrying the terminals, the order panel and a stock
        //    monitor watching diamonds.
        for (int r = -5; r <= 5; r++) {
            // This run spans r -5..5 over every column and over the gaps at r -4 and 4.
            cable(r, 4, 2, CableColor.NONE);
        }
        // at4 reads back the cables just laid, and every part faces the viewer.
        at4(-5).addPart(toViewer, PartType.TERMINAL_PANEL);
        at4(-4).addPart(toViewer, PartType.MACHINE_TERMINAL);
        at4(4).addPart(toViewer, PartType.ORDER_PANEL);
        CableBlockEntity monitor = at4(5);
        // addPart reports whether the part was added, and the watched item is set only then.
        if (monitor.addPart(toViewer, PartType.STOCK_MONITOR)) {
            monitor.part(toViewer).monitor.watch(new ItemStack(Items.DIAMOND), false);
        }

        // 6. Height 5: antenna and solar panels on top of the cable run.
        set(0, 5, 2, NexusBlocks.ANTENNA.get());
        machine(-2, 5, 2, NexusBlocks.SOLAR_PANEL.get());
        machine(2, 5, 2, NexusBlocks.ADVANCED_SOLAR_PANEL.get());

        // 7. Ore and crystal stacks on both sides.
        set(-7, 0, 1, NexusBlocks.DEEPSLATE_NEXITE_ORE.get());
        set(-7, 1, 1, NexusBlocks.NEXITE_ORE.get());
        set(-7, 2, 1, NexusBlocks.DEEPSLATE_FLUXITE_ORE.get());
        set(-7, 3, 1, NexusBlocks.FLUXITE_ORE.get());
        set(7, 0, 1, NexusBlocks.VOIDITE_ORE.get());
        set(7, 1, 1, NexusBlocks.CRISTALITE_BLOCK.get());
        set(7, 2, 1, NexusBlocks.CRISTALITE_BLOCK.get());
        set(7, 3, 1, NexusBlocks.BUDDING_CRISTALITE.get());
        set(7, 4, 1, NexusBlocks.CRISTALITE_CLUSTER.get());
        set(6, 0, 0, NexusBlocks.SMALL_CRISTALITE_BUD.get());
        set(7, 0, 0, NexusBlocks.MEDIUM_CRISTALITE_BUD.get());
        set(8, 0, 1, NexusBlocks.LARGE_CRISTALITE_BUD.get());
        // The left stack is topped by a cristalite block and an upward cluster.
        set(-7, 4, 1, NexusBlocks.CRISTALITE_BLOCK.get());
        set(-7, 5, 1, NexusBlocks.CRISTALITE_CLUSTER.get()
                .defaultBlockState()
                .setValue(AmethystClusterBlock.FACING, Direction.UP));

        // Runs last, because filling needs every block entity placed above.
        fillAndRun();
    }

    /** Cable block entity of the height-4 cable run. */
    private CableBlockEntity at4(int r) {
        // Valid only after step 5 has laid the run. Any other block entity at this position fails
        // the cast.
        return (CableBlockEntity) level.getBlockEntity(at(r, 4, 2));
    }

    /** Loads cells, energy, fuel and machine inputs so the showcase starts running. */
    private void fillAndRun() {
        // Each fill is guarded by instanceof, so a position holding something else is skipped
        // without error.
        if (level.getBlockEntity(at(-1, 0, 0)) instanceof DriveBlockEntity drive) {
            drive.cells().setStackInSlot(0, new ItemStack(NexusItems.CELLS.get(CellTier.ELITE).get()));
            drive.cells().setStackInSlot(1, new ItemStack(NexusItems.CELLS.get(CellTier.ADVANCED).get()));
            drive.cells().setStackInSlot(2, new ItemStack(NexusItems.FLUID_CELLS.get(CellTier.ADVANCED).get()));
            drive.cells().setStackInSlot(3, new ItemStack(NexusItems.CELLS.get(CellTier.BASIC).get()));
        }
        if (level.getBlockEntity(at(-3, 0, 0)) instanceof EnergyCellBlockEntity energyCell) {
            energyCell.insert(600_000L, false);
        }
        if (level.getBlockEntity(at(-4, 1, 1)) instanceof EnergyCellBlockEntity denseCell) {
            denseCell.insert(12_000_000L, false);
        }
        if (level.getBlockEntity(at(-4, 0, 0)) instanceof GeneratorBlockEntity gen) {
            gen.items().setStackInSlot(0, new ItemStack(Items.COAL, 64));
        }
        if (level.getBlockEntity(at(-2, 0, 0)) instanceof LiquidGeneratorBlockEntity liquid) {
            // 8_000 mB is eight buckets. A smaller tank takes only up to its capacity, and the
            // amount filled is ignored.
            liquid.tank().fill(new FluidStack(Fluids.LAVA, 8_000),
                    IFluidHandler.FluidAction.EXECUTE);
        }
        // The refiner gets one input; the chip press and infuser get two.
        work(2, new ItemStack(NexusItems.RAW_NEXITE.get(), 64), ItemStack.EMPTY);
        work(3, new ItemStack(NexusItems.NEXITE_CRYSTAL.get(), 64), new ItemStack(Items.REDSTONE, 64));
        work(4, new ItemStack(Items.IRON_INGOT, 64), new ItemStack(NexusItems.NEXITE_DUST.get(), 64));
        // The level emitter watches diamonds.
        if (level.getBlockEntity(at(-2, 1, 1)) instanceof LevelEmitterBlockEntity emitter) {
            emitter.item().setItem(0, new ItemStack(Items.DIAMOND));
        }
    }

    private void work(int r, ItemStack first, ItemStack second) {
        // r picks a front-row machine: 2 is the refiner, 3 the chip press and 4 the infuser.
        if (level.getBlockEntity(at(r, 0, 0)) instanceof MachineBlockEntity machine) {
            // Energy is set to 100_000 outright rather than added.
            machine.energy().set(100_000);
            machine.items().setStackInSlot(0, first);
            // An empty second stack leaves slot 1 as it was.
            if (!second.isEmpty()) {
                machine.items().setStackInSlot(1, second);
            }
        }
    }

}
