package dev.nexus.gametest;

import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.blockentity.EnergyCellBlockEntity;
import dev.nexus.blockentity.LegacyPortBlockEntity;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.machine.GeneratorBlockEntity;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlockEntities;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;

/**
 * Game tests for energy transfer over cables and for converting old port blocks,
 * block entities and items into their cable-part replacements.
 */
public final class PortsAndEnergyGameTests {

    private PortsAndEnergyGameTests() {
    }

    /** The network at {@code at}. Throws rather than returning null. */
    private static Network network(GameTestHelper h, BlockPos at) {
        // Throwing here matters for identity checks: two missing networks would compare equal and
        // let a "same network" assertion pass with nothing there.
        var n = NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(at));
        if (n == null) throw new IllegalStateException("no network at " + at);
        return n;
    }

    /** Whether {@code cable} extends an arm on {@code side}. */
    private static boolean arm(GameTestHelper h, BlockPos cable, Direction side) {
        // Reads the per-side boolean state property. This requires the cable state to define all
        // six.
        return h.getBlockState(cable).getValue(net.minecraft.world.level.block.PipeBlock.PROPERTY_BY_DIRECTION.get(side));
    }

    @GameTest(template = "empty", batch = "nexus_energy", timeoutTicks = 200)
    public static void cableReachesForGeneratorsAndTakesTheirEnergy(GameTestHelper h) {
        // A cable touching a generator grows an arm toward it, and the generator's
        // output lands in the network's energy cell.
        var cable = new BlockPos(1, 1, 0);
        h.setBlock(cable, NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.ENERGY_CELL.get());
        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.GENERATOR.get());
        // A machine that only *takes* energy must not grow the arm.
        h.setBlock(new BlockPos(0, 1, 0), NexusBlocks.REFINER.get());

        // These run straight after setBlock, so arms must update on placement and neighbour
        // change, not on a later tick. Cable (1,1,0): generator at x+1 is EAST, refiner at x-1 is
        // WEST, cell at z+1 is SOUTH.
        h.assertTrue(arm(h, cable, Direction.EAST), "the cable reaches for the generator placed next to it");
        h.assertTrue(!arm(h, cable, Direction.WEST), "but not for a machine that only takes energy");
        h.assertTrue(arm(h, cable, Direction.SOUTH), "and still links to the Energy Cell");

        GeneratorBlockEntity generator = Tests.be(h, new BlockPos(2, 1, 0));
        // One coal in slot 0 is the generator's only fuel.
        generator.items().setStackInSlot(0, new ItemStack(net.minecraft.world.item.Items.COAL, 1));

        EnergyCellBlockEntity cell = Tests.be(h, new BlockPos(1, 1, 1));
        // Retried every tick until the cell holds more than 1_000 or the 200-tick timeout ends the
        // test.
        h.succeedWhen(() -> h.assertTrue(cell.stored() > 1_000L,
                "the generator charged the network's cell, has " + cell.stored()));
    }

    @GameTest(template = "empty", batch = "nexus_energy", timeoutTicks = 200)
    public static void energyImporterPullsFromABattery(GameTestHelper h) {
        // A charged cell acts as a battery on its own network; an Energy Importer
        // on our cable moves its energy into our network's cell.
        h.setBlock(new BlockPos(3, 1, 0), NexusBlocks.ENERGY_CELL.get());
        EnergyCellBlockEntity battery = Tests.be(h, new BlockPos(3, 1, 0));
        battery.insert(100_000L, false);

        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.ENERGY_CELL.get());
        EnergyCellBlockEntity ours = Tests.be(h, new BlockPos(1, 1, 0));

        h.setBlock(new BlockPos(2, 1, 0), NexusBlocks.CABLE.get());
        // Toggle the side facing the battery so the two stay separate networks.
        dev.nexus.block.CableBlock.toggleSide(h.getLevel(), h.absolutePos(new BlockPos(2, 1, 0)), Direction.EAST);
        CableBlockEntity cable = Tests.be(h, new BlockPos(2, 1, 0));
        h.assertTrue(cable.addPart(Direction.EAST, PartType.ENERGY_IMPORTER), "energy importer on the cable");

        // On one shared network the battery's energy would already count as ours, and the importer
        // would prove nothing.
        h.assertTrue(network(h, new BlockPos(2, 1, 0)) != network(h, new BlockPos(3, 1, 0)), "two separate networks");
        h.assertTrue(ours.stored() == 0, "ours starts empty");
        h.succeedWhen(() -> {
            h.assertTrue(battery.stored() == 0, "the battery was emptied, has " + battery.stored());
            // Above 90_000 lets up to a tenth of the 100_000 go missing in transfer.
            h.assertTrue(ours.stored() > 90_000L, "into our network's cell, has " + ours.stored());
            // The battery held exactly 100_000, so anything above that was created.
            h.assertTrue(ours.stored() <= 100_000L, "nothing made from nothing: " + ours.stored());
        });
    }

    @GameTest(template = "empty")
    public static void oldPortsAreRemembered(GameTestHelper h) {
        // The old port block entity ids now load as the legacy port.
        var reg = h.getLevel().registryAccess();
        h.assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(dev.nexus.NexusMod.id("intake_port"))
                == NexusBlockEntities.LEGACY_PORT.get(), "the old block entity ids load as the legacy port");

        // A saved Output Port block entity still loads by its old id.
        var saved = new net.minecraft.nbt.CompoundTag();
        saved.putString("id", "nexus_systems:output_port");
        // The type is resolved from the tag's "id" string, not from the block state passed here.
        var loaded = net.minecraft.world.level.block.entity.BlockEntity.loadStatic(h.absolutePos(new BlockPos(4, 1, 4)),
                NexusBlocks.LEGACY_OUTPUT_PORT.get().defaultBlockState(), saved, reg);
        h.assertTrue(loaded instanceof LegacyPortBlockEntity, "a saved Output Port block entity still loads: " + loaded);

        // Port items inside stacks read from a save are translated to their replacements.
        var stack = new net.minecraft.nbt.CompoundTag();
        stack.putString("id", "nexus_systems:intake_port");
        // The count must survive translation. The check below expects exactly 3.
        stack.putInt("count", 3);
        var item = dev.nexus.core.NbtBridge.parseStack(reg, stack);
        h.assertTrue(item.is(NexusItems.IMPORTER.get()) && item.getCount() == 3, "an Intake Port item in a chest becomes an Importer: " + item);

        // The old block item id resolves to the part item.
        h.assertTrue(BuiltInRegistries.ITEM.getValue(dev.nexus.NexusMod.id("machine_feeder_block")) == NexusItems.MACHINE_FEEDER.get(),
                "the feeder block item becomes the part");
        // Every check above runs synchronously, so the test can pass at once.
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void oldPortBlocksTurnIntoCableParts(GameTestHelper h) {
        // Old port blocks turn into cables carrying the matching part. Their saved
        // settings are taken from the save of a real part.
        var reg = h.getLevel().registryAccess();
        h.setBlock(new BlockPos(5, 1, 5), NexusBlocks.CABLE.get());
        // This cable only produces real part save data. It is never linked to the ports at x = 1.
        CableBlockEntity scratch = Tests.be(h, new BlockPos(5, 1, 5));
        scratch.addPart(Direction.EAST, PartType.IMPORTER);
        scratch.addPart(Direction.WEST, PartType.MACHINE_FEEDER);
        var importer = scratch.part(Direction.EAST).transfer;
        importer.filter().container().setItem(0, new ItemStack(net.minecraft.world.item.Items.COBBLESTONE));
        importer.upgrades().setStackInSlot(0, new ItemStack(NexusItems.SPEED_CARD.get()));
        var card = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        card.set(NexusComponents.ENCODED_PATTERN.get(), new dev.nexus.core.crafting.EncodedPattern(true,
                java.util.List.of(new dev.nexus.core.crafting.EncodedPattern.Entry(0,
                        dev.nexus.core.storage.ItemKey.of(net.minecraft.world.item.Items.COBBLESTONE), 1)),
                java.util.List.of(new dev.nexus.core.crafting.EncodedPattern.Entry(0,
                        dev.nexus.core.storage.ItemKey.of(net.minecraft.world.item.Items.STONE), 1))));
        // A copy goes into the slot so that the original card stays untouched for the
        // ItemStack.matches check after conversion.
        scratch.part(Direction.WEST).feeder.patterns().setStackInSlot(0, card.copy());
        var intakeTag = new net.minecraft.nbt.CompoundTag();
        // Saved now, while the scratch parts hold the filter, speed card and pattern, so the tags
        // carry real part data.
        importer.save(intakeTag, reg);
        var feederTag = new net.minecraft.nbt.CompoundTag();
        scratch.part(Direction.WEST).feeder.save(feederTag, reg);
        // FACING is WEST because the converted part is expected on the WEST face of the new cable.
        h.setBlock(new BlockPos(1, 1, 0), NexusBlocks.LEGACY_INTAKE_PORT.get().defaultBlockState()
                .setValue(dev.nexus.block.LegacyPortBlock.FACING, Direction.WEST));
        ((LegacyPortBlockEntity) Tests.be(h, new BlockPos(1, 1, 0))).loadWithComponents(dev.nexus.core.NbtBridge.input(intakeTag, reg));
        h.setBlock(new BlockPos(1, 1, 2), NexusBlocks.LEGACY_MACHINE_FEEDER.get().defaultBlockState()
                .setValue(dev.nexus.block.LegacyPortBlock.FACING, Direction.WEST));
        ((LegacyPortBlockEntity) Tests.be(h, new BlockPos(1, 1, 2))).loadWithComponents(dev.nexus.core.NbtBridge.input(feederTag, reg));
        // Joins the two converted ports into one cable line.
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.CABLE.get());

        // Conversion may take ticks, so the checks retry until they pass or the test times out.
        h.succeedWhen(() -> {
            h.assertTrue(h.getBlockState(new BlockPos(1, 1, 0)).is(NexusBlocks.CABLE.get()), "the Intake Port became a cable");
            CableBlockEntity a = Tests.be(h, new BlockPos(1, 1, 0));
            var part = a.part(Direction.WEST);
            // A null part fails here first, so the lines below can use it without a null check.
            h.assertTrue(part != null && part.type == PartType.IMPORTER, "with an Importer on the same face");
            h.assertTrue(part.transfer.filter().container().getItem(0).is(net.minecraft.world.item.Items.COBBLESTONE), "the filter came along");
            h.assertTrue(part.transfer.upgrades().getStackInSlot(0).is(NexusItems.SPEED_CARD.get()), "and the speed card");
            CableBlockEntity b = Tests.be(h, new BlockPos(1, 1, 2));
            var feederPart = b.part(Direction.WEST);
            h.assertTrue(feederPart != null && feederPart.type == PartType.MACHINE_FEEDER,
                    "the feeder block became a Machine Feeder part");
            h.assertTrue(net.minecraft.world.item.ItemStack.matches(feederPart.feeder.patterns().getStackInSlot(0), card),
                    "with its recipe card");
            // Both converted ports count as one line only through the cable placed between them at
            // (1, 1, 1).
            h.assertTrue(network(h, new BlockPos(1, 1, 0)) == network(h, new BlockPos(1, 1, 2)), "and both are on the cable line");
        });
    }

}
