/*
 * Builds the showcase stand in an empty test area, waits 100 ticks, then scans one fixed box
 * around the stand in a single pass, collecting every block, every cable part type and every block
 * whose LIT property is true. It then checks these sets against the NEXUS block register (legacy
 * port blocks excepted), against all PartType constants, and against five machines that must be
 * lit.
 */
package dev.nexus.gametest;

import dev.nexus.block.LegacyPortBlock;
import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.dev.ShowcaseBuilder;
import dev.nexus.gametest.framework.GameTest;
import dev.nexus.machine.MachineBlock;
import dev.nexus.part.PartType;
import dev.nexus.registry.NexusBlocks;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Keeps the showcase stand in step with the code: if NEXUS gains a block or a cable part and nobody adds it to the stand, this test stops passing. */
public final class ShowcaseGameTests {

    private ShowcaseGameTests() {}

    @GameTest(template = "big_empty", timeoutTicks = 300)
    public static void showcaseStandHasEveryBlockAndPart(final GameTestHelper helper) {
        // The origin is given relative to the test structure; the builder and the later scan both
        // work in absolute level coordinates.
        final BlockPos origin = helper.absolutePos(new BlockPos(10, 2, 4));
        // The stand is placed facing SOUTH, and the scan box below is sized to that facing.
        ShowcaseBuilder.build(helper.getLevel(), origin, Direction.SOUTH);

        // Give the machines 5 seconds to start running before checking the stand.
        helper.runAfterDelay(100L, () -> {
            final Set<Block> blocks = new HashSet<>();
            final Set<PartType> parts = EnumSet.noneOf(PartType.class);
            final Set<Block> lit = new HashSet<>();

            // The box is inclusive on both corners: x from -9 to +9, y from -1 to +9, z from -2 to
            // +5 around the origin. Anything the builder places outside it counts as missing.
            for (final BlockPos pos : BlockPos.betweenClosed(origin.offset(-9, -1, -2), origin.offset(9, 9, 5))) {
                final BlockState state = helper.getLevel().getBlockState(pos);
                blocks.add(state.getBlock());
                if (state.hasProperty(MachineBlock.LIT) && state.getValue(MachineBlock.LIT)) {
                    lit.add(state.getBlock());
                }
                // Only cable block entities add part types. Parts of every face are gathered,
                // whichever face holds them.
                if (helper.getLevel().getBlockEntity(pos) instanceof CableBlockEntity cable) {
                    parts.addAll(cable.parts().values().stream().map(part -> part.type).toList());
                }
            }

            for (final DeferredHolder<Block, ? extends Block> entry : NexusBlocks.REGISTER.getEntries()) {
                final Block block = entry.get();
                // Legacy port blocks stay registered but are not required on the stand.
                if (block instanceof LegacyPortBlock) {
                    continue;
                }
                helper.assertTrue(blocks.contains(block), "the stand is missing " + entry.getId());
            }

            // A size comparison is enough because parts is an EnumSet and holds each type at most
            // once. Equal size means every constant was found. The message is built even when the
            // assertion passes.
            helper.assertTrue(
                    parts.size() == PartType.values().length, "every cable part is on the stand, missing: "
                            + EnumSet.complementOf(EnumSet.copyOf(parts.isEmpty()
                                    ? EnumSet.of(PartType.TERMINAL_PANEL) : parts)));

            // Each of these machines must be running, which shows as lit.
            for (final Block machine : new Block[] {
                NexusBlocks.GENERATOR.get(), NexusBlocks.LIQUID_GENERATOR.get(),
                NexusBlocks.REFINER.get(), NexusBlocks.CHIP_PRESS.get(), NexusBlocks.INFUSER.get()
            }) {
                // This passes only if the scan saw at least one block of that machine with LIT
                // true.
                helper.assertTrue(lit.contains(machine), "running (lit): " + machine);
            }
            helper.succeed();
        });
    }
}
