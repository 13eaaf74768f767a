package dev.nexus.gametest;

import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.gametest.framework.Tests;
import dev.nexus.machine.GeneratorBlockEntity;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;
import dev.nexus.registry.NexusItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Placing parts on machines and on the ends of cables. */
public final class PartPlacementGameTests {
    private PartPlacementGameTests() {}

    private static UseOnContext click(GameTestHelper h, Player player, BlockPos rel, Direction face) {
        BlockPos abs = h.absolutePos(rel);
        // Hit point is the centre of the clicked face: the block centre moved half a block along
        // the face normal, e.g. NORTH gives z - 0.5.
        Vec3 at = Vec3.atCenterOf(abs).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(at, face, abs, false));
    }

    /**
     * Counts every inventory slot, the main hand included, so the held importer stack is counted
     * too.
     */
    private static int count(Player player, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            var s = player.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * A part on a machine brings its cable with it: the cable is taken from
     * the inventory, placed in front of the machine face, and the part on
     * that cable.
     */
    @GameTest(template = "empty")
    public static void partOnAMachineFaceBringsItsCable(GameTestHelper h) {
        // Clicking the chest's NORTH face puts the cable at (1, 1, 1), one step toward negative z.
        h.setBlock(new BlockPos(1, 1, 2), Blocks.CHEST);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // Two importers: one for the north face, one for the top face.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NexusItems.IMPORTER.get(), 2));

        // No cable in the inventory: nothing happens, the part is not used.
        player.getMainHandItem().useOn(click(h, player, new BlockPos(1, 1, 2), Direction.NORTH));
        h.assertBlockNotPresent(NexusBlocks.CABLE.get(), new BlockPos(1, 1, 1));
        h.assertTrue(count(player, NexusItems.IMPORTER.get()) == 2,
                "the importer stays in the hand without a cable");

        // With a cable: it appears on the air block in front of the chest.
        player.getInventory().add(new ItemStack(NexusItems.CABLE.get(), 3));
        player.getMainHandItem().useOn(click(h, player, new BlockPos(1, 1, 2), Direction.NORTH));
        h.assertBlockPresent(NexusBlocks.CABLE.get(), new BlockPos(1, 1, 1));
        CableBlockEntity cable = Tests.be(h, new BlockPos(1, 1, 1));
        // The part sits on the cable side facing back to the chest, which is SOUTH for a cable
        // north of it.
        h.assertTrue(cable.part(Direction.SOUTH) != null
                && cable.part(Direction.SOUTH).type == PartType.IMPORTER, "importer faces the chest");
        h.assertTrue(cable.parts().size() == 1, "only that part");
        h.assertTrue(count(player, NexusItems.CABLE.get()) == 2
                && count(player, NexusItems.IMPORTER.get()) == 1, "one cable and one importer used");

        // The face is taken: another part there uses nothing.
        player.getMainHandItem().useOn(click(h, player, new BlockPos(1, 1, 2), Direction.NORTH));
        h.assertTrue(count(player, NexusItems.CABLE.get()) == 2
                && count(player, NexusItems.IMPORTER.get()) == 1, "an occupied face uses nothing");

        // The face above the chest: a cable goes on top, with the part facing down.
        player.getMainHandItem().useOn(click(h, player, new BlockPos(1, 1, 2), Direction.UP));
        // The UP face puts the new cable directly above the chest, with its part on the DOWN side.
        CableBlockEntity top = Tests.be(h, new BlockPos(1, 2, 2));
        h.assertTrue(top.part(Direction.DOWN) != null, "a part on the cable above the chest, facing down");
        h.assertTrue(count(player, NexusItems.CABLE.get()) == 1
                && count(player, NexusItems.IMPORTER.get()) == 0, "second cable and importer used");
        h.succeed();
    }

    /**
     * A part on a cable end hides the arm under it while the generator still
     * charges the network, and taking the part off puts the arm back.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void partHidesTheCableArmAndEnergyStillComesIn(GameTestHelper h) {
        h.setBlock(new BlockPos(2, 1, 1), NexusBlocks.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 1), NexusBlocks.DRIVE.get()); // far side of the cable
        h.setBlock(new BlockPos(1, 1, 1), NexusBlocks.GENERATOR.get());
        ((GeneratorBlockEntity) Tests.be(h, new BlockPos(1, 1, 1)))
                .items().setStackInSlot(0, new ItemStack(Items.COAL, 8));

        // The WEST arm is the one pointing at the generator at (1, 1, 1).
        BooleanProperty arm = PipeBlock.PROPERTY_BY_DIRECTION.get(Direction.WEST);
        h.assertTrue(h.getBlockState(new BlockPos(2, 1, 1)).getValue(arm),
                "the cable reaches for the generator");

        CableBlockEntity cable = Tests.be(h, new BlockPos(2, 1, 1));
        cable.addPart(Direction.WEST, PartType.EXPORTER);
        // The arm goes false while the part covers that side, but energy from the generator must
        // still arrive.
        h.assertFalse(h.getBlockState(new BlockPos(2, 1, 1)).getValue(arm), "no arm under the part");

        // 40 ticks lets the generator burn coal and charge the network before it is checked.
        h.runAfterDelay(40L, () -> {
            // Looked up again here rather than captured before the delay, so the check sees the
            // network as it is after 40 ticks.
            Network n = NetworkManager.get(h.getLevel()).getNetwork(h.absolutePos(new BlockPos(2, 1, 1)));
            h.assertTrue(n != null && n.energy().stored() > 0,
                    "the generator still charges the network through the part's face: "
                            + (n == null ? "no network" : n.energy().stored()));
            cable.removePart(Direction.WEST, h.getLevel());
            h.assertTrue(h.getBlockState(new BlockPos(2, 1, 1)).getValue(arm),
                    "the arm comes back without the part");
            h.succeed();
        });
    }
}
