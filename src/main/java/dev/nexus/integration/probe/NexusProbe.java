/*
 * Turns Nexus block-entity state into probe output in two steps. First, write runs independent
 * instanceof checks and puts each matching group of values into one sub-tag. An entity that
 * matches several checks gets every matching group. Then lines reads that sub-tag back. For each
 * group whose marker key is present, it emits translated, coloured components. The two methods
 * share only the key names, so a key added or renamed in write needs the same change in lines.
 */
package dev.nexus.integration.probe;

import dev.nexus.blockentity.AntennaBlockEntity;
import dev.nexus.blockentity.CraftingProcessorBlockEntity;
import dev.nexus.blockentity.DriveBlockEntity;
import dev.nexus.core.energy.NetworkEnergy;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.machine.GeneratorBlockEntity;
import dev.nexus.machine.LiquidGeneratorBlockEntity;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.machine.SolarPanelBlockEntity;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Probe integration: writes the observable state of Nexus block entities into
 * a tag and phrases that tag as display lines.
 */
public final class NexusProbe {

    /**
     * Key under which write stores the sub-tag and from which lines reads it.
     */
    public static final String TAG = "nexus_systems_probe";

    /** Block-entity classes this probe handles. */
    public static final List<Class<? extends BlockEntity>> TARGETS = List.of(
            NetworkNodeBlockEntity.class,
            MachineBlockEntity.class,
            GeneratorBlockEntity.class,
            LiquidGeneratorBlockEntity.class,
            SolarPanelBlockEntity.class);

    private NexusProbe() {
    }

    /** Write the observable state of any Nexus block entity. */
    public static void write(BlockEntity be, CompoundTag data) {
        CompoundTag t = new CompoundTag();
        if (be instanceof NetworkNodeBlockEntity node) {
            Network network = node.getNetwork();
            // A node without a network writes no energy fields, and the "energy" marker is set
            // only here.
            if (network != null) {
                NetworkEnergy energy = network.energy();
                t.putBoolean("energy", true);
                t.putBoolean("creative", energy.hasCreativeCell());
                t.putLong("stored", energy.stored());
                t.putLong("capacity", energy.capacity());
            }
        }
        if (be instanceof AntennaBlockEntity a) {
            t.putBoolean("link", a.linkEnabled());
            t.putInt("freq", a.frequency());
            t.putString("name", a.linkName());
            t.putInt("linked", a.linkedCount());
            t.putBoolean("quantum", a.isQuantum());
        }
        if (be instanceof CraftingProcessorBlockEntity p) {
            t.putInt("jobs", p.jobs().size());
            // The job limit comes from the processor's tier.
            t.putInt("maxJobs", p.tier().jobs);
        }
        if (be instanceof DriveBlockEntity d) {
            int cells = 0;
            // Only the first 10 cell slots are counted, and lines shows 10 as the fixed total.
            for (int i = 0; i < 10; i++) {
                if (!d.cells().getStackInSlot(i).isEmpty()) cells++;
            }
            t.putInt("cells", cells);
        }
        if (be instanceof MachineBlockEntity m) {
            // Data slots 0 and 1 are stored as progress and maxProgress, and lines uses
            // maxProgress as this group's marker.
            t.putInt("progress", m.data.get(0));
            t.putInt("maxProgress", m.data.get(1));
        }
        if (be instanceof GeneratorBlockEntity g) {
            // burnMax serves as the marker in lines, which only tests burn against zero.
            t.putInt("burn", g.data.get(0));
            t.putInt("burnMax", g.data.get(1));
        }
        if (be instanceof LiquidGeneratorBlockEntity l) {
            t.putInt("liquidRate", l.rate());
            t.putInt("fuel", l.tank().getFluidAmount());
        }
        if (be instanceof SolarPanelBlockEntity s) {
            // The enum ordinal is stored, and lines maps it back to a Sun constant.
            t.putInt("sun", s.sun().ordinal());
            t.putInt("solarRate", s.rate());
        }
        // If no check matched, data is left untouched and lines will emit nothing.
        if (!t.isEmpty()) data.put(TAG, t);
    }

    /** Phrase the written state as display lines. */
    public static void lines(CompoundTag data, Consumer<Component> sink) {
        if (!data.contains(TAG)) return;
        CompoundTag t = data.getCompoundOrEmpty(TAG);

        // A creative cell replaces the stored/capacity line; otherwise both values are shown
        // through NetworkEnergy.format.
        if (t.contains("energy")) {
            if (t.getBooleanOr("creative", false)) {
                sink.accept(Component.translatable("nexus_systems.probe.energy_creative")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                sink.accept(Component.translatable("nexus_systems.probe.energy",
                        NetworkEnergy.format(t.getLongOr("stored", 0L)),
                        NetworkEnergy.format(t.getLongOr("capacity", 0L)))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        if (t.contains("link")) {
            // A disabled link gives one line. An enabled one gives two lines, and the translation
            // key depends on whether the name is empty, though frequency and name are passed
            // either way.
            if (!t.getBooleanOr("link", false)) {
                sink.accept(Component.translatable("nexus_systems.probe.link_off")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                var name = t.getStringOr("name", "");
                sink.accept(Component.translatable(name.isEmpty()
                        ? "nexus_systems.probe.link" : "nexus_systems.probe.link_named",
                        t.getIntOr("freq", 0), name).withStyle(ChatFormatting.AQUA));
                sink.accept(Component.translatable("nexus_systems.probe.linked",
                        t.getIntOr("linked", 0)).withStyle(ChatFormatting.GRAY));
            }
        }
        if (t.contains("jobs")) {
            sink.accept(Component.translatable("nexus_systems.probe.jobs",
                    t.getIntOr("jobs", 0), t.getIntOr("maxJobs", 0))
                    .withStyle(ChatFormatting.GRAY));
        }
        if (t.contains("cells")) {
            sink.accept(Component.translatable("nexus_systems.probe.cells",
                    t.getIntOr("cells", 0), 10)
                    .withStyle(ChatFormatting.GRAY));
        }
        if (t.contains("maxProgress")) {
            int max = t.getIntOr("maxProgress", 0);
            // This is an integer percentage: progress 37 of max 120 gives 3700 / 120 = 30.
            // Checking max first avoids division by zero, and a max of 0 shows idle instead.
            if (max > 0) {
                sink.accept(Component.translatable("nexus_systems.probe.progress",
                        t.getIntOr("progress", 0) * 100 / max).withStyle(ChatFormatting.GREEN));
            } else {
                sink.accept(Component.translatable("nexus_systems.probe.idle")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        if (t.contains("liquidRate")) {
            // A positive rate shows as generating at that rate, and zero shows no fuel.
            sink.accept(t.getIntOr("liquidRate", 0) > 0
                    ? Component.translatable("nexus_systems.probe.generating",
                            t.getIntOr("liquidRate", 0)).withStyle(ChatFormatting.GREEN)
                    : Component.translatable("nexus_systems.probe.no_fuel")
                            .withStyle(ChatFormatting.GRAY));
            // Fuel is shown against a fixed 8000.
            sink.accept(Component.translatable("nexus_systems.probe.fuel",
                    t.getIntOr("fuel", 0), 8000)
                    .withStyle(ChatFormatting.GRAY));
        }
        if (t.contains("sun")) {
            var all = SolarPanelBlockEntity.Sun.values();
            // floorMod keeps the index in range even for a stored ordinal that is negative or too
            // large; with n constants, -1 maps to n - 1.
            var sun = all[Math.floorMod(t.getIntOr("sun", 0), all.length)];
            int rate = t.getIntOr("solarRate", 0);
            // The translation key is built from the lowercased constant name, and the rate suffix
            // is added only when the rate is positive, which also picks the colour.
            sink.accept(Component.translatable(
                            "nexus_systems.gui.solar." + sun.name().toLowerCase(Locale.ROOT))
                    .append(rate > 0
                            ? Component.literal(" \u00b7 ").append(Component.translatable(
                                    "nexus_systems.gui.generator.rate", rate))
                            : Component.empty())
                    .withStyle(rate > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        if (t.contains("burnMax")) {
            // A positive burn value shows generating with the fixed value 40 rather than a stored
            // rate; otherwise no fuel is shown.
            sink.accept(t.getIntOr("burn", 0) > 0
                    ? Component.translatable("nexus_systems.probe.generating",
                            40).withStyle(ChatFormatting.GREEN)
                    : Component.translatable("nexus_systems.probe.no_fuel")
                            .withStyle(ChatFormatting.GRAY));
        }
    }
}
