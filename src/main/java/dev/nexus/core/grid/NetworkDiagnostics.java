/*
 * Turns a network's current state into a short list of lines for display, each with a severity, an
 * icon, translatable text and an optional block position. collect runs the checks for missing
 * storage, nearly full cells, crafting without processors and controller slot problems. It adds an
 * all-good line only when none of those checks fired, then always appends four info lines. The
 * list is sorted so errors come first and is capped at MAX_LINES. Line carries a stream codec so
 * the result can be sent to a client as-is.
 */
package dev.nexus.core.grid;

import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.blockentity.LogicControllerBlockEntity;
import dev.nexus.blockentity.ProductionControllerBlockEntity;
import dev.nexus.core.cell.StorageCellItem;
import dev.nexus.core.crafting.CraftingService;
import dev.nexus.core.energy.NetworkEnergy;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a network's one-glance summary — what it holds, and whether anything about it is wrong.
 * Virtual entries are excluded from the item count.
 */
public final class NetworkDiagnostics {

    /**
     * Lower numbers sort first, so the ascending sort in collect orders lines as errors, warnings,
     * OK, then info.
     */
    public static final int ERROR = 0;
    public static final int WARN = 1;
    public static final int OK = 2;
    public static final int INFO = 3;

    /**
     * Fraction of the cell tier's item capacity at or above which a cell is reported as nearly
     * full.
     */
    private static final double NEARLY_FULL = 0.9;
    private static final int MAX_LINES = 64;

    public record Line(int severity, ItemStack icon, Component text, Optional<BlockPos> pos) {
        /**
         * The codec writes and reads fields in the order listed, which matches the record's
         * constructor order used by Line::new.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Line::severity,
                ItemStack.OPTIONAL_STREAM_CODEC, Line::icon,
                ComponentSerialization.STREAM_CODEC, Line::text,
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC), Line::pos,
                Line::new);
    }

    private NetworkDiagnostics() {
    }

    private static Line line(int severity, ItemStack icon, @Nullable BlockPos pos, String key, Object... args) {
        // Every key is prefixed with the shared translation namespace, and a null position becomes
        // an empty Optional.
        return new Line(severity, icon, Component.translatable("nexus_systems.diag." + key, args), Optional.ofNullable(pos));
    }

    public static List<Line> collect(Network network, long gameTime) {
        List<Line> out = new ArrayList<>();
        if (network.storage().storageCount() == 0) {
            out.add(line(ERROR, new ItemStack(NexusItems.DRIVE.get()), null, "no_storage"));
        }
        cells(network, out);
        crafting(network, out);
        controllers(network, out);
        // This is checked before overview runs, because overview always adds info lines and would
        // make the list non-empty.
        boolean problems = !out.isEmpty();
        if (!problems) {
            out.add(line(OK, new ItemStack(Items.LIME_DYE), null, "all_good"));
        }
        overview(network, gameTime, out);
        // List.sort is stable, so lines of equal severity keep the order in which the checks added
        // them.
        out.sort(Comparator.comparingInt(Line::severity));
        // Truncating after the sort drops the highest-numbered severities first, usually info
        // lines. The sublist is copied because subList is only a view of out.
        return out.size() > MAX_LINES ? List.copyOf(out.subList(0, MAX_LINES)) : out;
    }

    private static void cells(Network network, List<Line> out) {
        for (DriveBlockEntity drive : network.nodesOf(DriveBlockEntity.class)) {
            ItemStackHandler cells = drive.cells();
            for (int slot = 0; slot < cells.getSlots(); slot++) {
                ItemStack cell = cells.getStackInSlot(slot);
                if (!(cell.getItem() instanceof StorageCellItem cellItem)) {
                    continue;
                }
                NexusComponents.CellSummary s = cell.get(NexusComponents.CELL_SUMMARY.get());
                if (s == null) {
                    continue;
                }
                // The type check takes precedence, so a cell that has reached 63 types and is also
                // nearly full gets only the types warning.
                if (s.types() >= 63) {
                    out.add(line(WARN, cell.copyWithCount(1), drive.getBlockPos(), "cell_types_full",
                            cell.getHoverName(), 63));
                } else if (s.items() >= cellItem.tier().capacity() * NEARLY_FULL) {
                    // Integer percentage, for example 9500 items in a 10000 capacity cell gives
                    // 950000 / 10000 = 95. Math.max keeps a zero capacity from dividing by zero,
                    // and Math.min caps the result at 100.
                    out.add(line(WARN, cell.copyWithCount(1), drive.getBlockPos(), "cell_nearly_full",
                            cell.getHoverName(), (int) Math.min(100L, s.items() * 100L / Math.max(1L, cellItem.tier().capacity()))));
                }
            }
        }
    }

    private static void crafting(Network network, List<Line> out) {
        CraftingService crafting = network.crafting();
        // Warns only when patterns provide craftable keys but no processor is available to run
        // them.
        if (!crafting.craftableKeys().isEmpty() && crafting.processors().isEmpty()) {
            out.add(line(WARN, new ItemStack(NexusItems.CRAFTING_PROCESSOR.get()), null, "no_processor"));
        }
    }

    private static void controllers(Network network, List<Line> out) {
        for (ProductionControllerBlockEntity pc : network.nodesOf(ProductionControllerBlockEntity.class)) {
            // Each controller is checked across six slots. Slot numbers in the message are
            // one-based (i + 1).
            for (int i = 0; i < 6; i++) {
                ProductionControllerBlockEntity.Status s = pc.status(i);
                if (s == ProductionControllerBlockEntity.Status.MISSING || s == ProductionControllerBlockEntity.Status.NO_PATTERN) {
                    ItemStack item = pc.items().getItem(i);
                    out.add(line(WARN, item.copyWithCount(1), pc.getBlockPos(),
                            s == ProductionControllerBlockEntity.Status.NO_PATTERN ? "production_no_pattern" : "production_missing",
                            i + 1, item.getHoverName()));
                }
            }
        }
        for (LogicControllerBlockEntity lc : network.nodesOf(LogicControllerBlockEntity.class)) {
            for (int i = 0; i < 6; i++) {
                LogicControllerBlockEntity.Status s = lc.status(i);
                String key = switch (s) {
                    case NO_TARGET -> "logic_no_target";
                    case NO_PATTERN -> "logic_no_pattern";
                    default -> null;
                };
                if (key != null) {
                    // A missing target is reported as an error, while a missing pattern is only a
                    // warning.
                    out.add(line(s == LogicControllerBlockEntity.Status.NO_TARGET ? ERROR : WARN,
                            new ItemStack(NexusItems.LOGIC_CONTROLLER.get()), lc.getBlockPos(), key, i + 1));
                }
            }
        }
    }

    private static void overview(Network network, long gameTime, List<Line> out) {
        long types = 0;
        long items = 0;
        // Virtual keys are skipped for both the type count and the item total, so neither includes
        // them.
        for (Object2LongMap.Entry<ItemKey> e : network.storage().cachedInventory(gameTime).entries()) {
            if (VirtualKeys.isVirtual(e.getKey())) {
                continue;
            }
            types++;
            items += e.getLongValue();
        }
        out.add(line(INFO, new ItemStack(NexusItems.CABLE.get()), null, "devices", network.nodes().size()));
        out.add(line(INFO, new ItemStack(Items.CHEST), null, "stored", NetworkEnergy.format(items), types));
        out.add(line(INFO, new ItemStack(NexusItems.ENCODED_PATTERN.get()), null, "recipes", network.crafting().craftableKeys().size()));
        int jobs = network.crafting().jobSummaries().size();
        out.add(line(INFO, new ItemStack(NexusItems.CRAFTING_PROCESSOR.get()), null, "jobs", jobs, network.crafting().processors().size()));
    }
}
