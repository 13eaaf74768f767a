/*
 * Builds the mod's NeoForge config spec once, when the class loads. It holds energy transfer
 * rates, wireless ranges and a machine speed multiplier, each with a default and an allowed range.
 * Each push must pair with a pop so that every key lands in its own section, such as
 * energy.exporterRate. The accessors read the live value. If get throws IllegalStateException
 * because the config is not loaded yet, they return a fallback that matches the default.
 */
package dev.nexus.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NexusConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue ENERGY_EXPORTER_RATE;
    public static final ModConfigSpec.IntValue ENERGY_IMPORTER_RATE;
    public static final ModConfigSpec.IntValue WIRELESS_BASE_RANGE;
    public static final ModConfigSpec.IntValue WIRELESS_RANGE_PER_AMPLIFIER;
    public static final ModConfigSpec.IntValue WIRELESS_DIRECT_RANGE;
    public static final ModConfigSpec.DoubleValue MACHINE_SPEED;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("energy");
        ENERGY_EXPORTER_RATE = builder
            .comment("FE per tick an Energy Exporter part sends to the block it touches.")
            .defineInRange("exporterRate", 4000, 1, 1_000_000);
        ENERGY_IMPORTER_RATE = builder
            .comment("FE per tick an Energy Importer part pulls from the block it touches.")
            .defineInRange("importerRate", 4000, 1, 1_000_000);
        builder.pop();

        builder.push("wireless");
        WIRELESS_BASE_RANGE = builder
            .comment("Range in blocks of an Antenna without upgrades (wireless terminals and the wireless link).")
            .defineInRange("antennaRange", 64, 1, 100_000);
        // A minimum of 0 lets amplifiers be set to add no range at all.
        WIRELESS_RANGE_PER_AMPLIFIER = builder
            .comment("Extra blocks per Range Amplifier in an Antenna.")
            .defineInRange("rangePerAmplifier", 128, 0, 100_000);
        WIRELESS_DIRECT_RANGE = builder
            .comment("Range of a Wireless Terminal from the block it is linked to (without antennas).")
            .defineInRange("terminalRange", 96, 1, 100_000);
        builder.pop();

        builder.push("machines");
        // Accepts values from 0.1 to 100, with the default of 1.0 meaning normal speed.
        MACHINE_SPEED = builder
            .comment("Speed of the Refiner, Chip Press and Infusion Chamber (2.0 = twice as fast;"
                + " energy per operation stays the same).")
            .defineInRange("speedMultiplier", 1.0D, 0.1D, 100.0D);
        builder.pop();

        SPEC = builder.build();
    }

    private NexusConfig() {
    }

    /**
     * Each fallback repeats the default given to defineInRange, so changing a default means
     * changing both places.
     */
    public static int energyExporterRate() {
        return intOr(ENERGY_EXPORTER_RATE, 4000);
    }

    public static int energyImporterRate() {
        return intOr(ENERGY_IMPORTER_RATE, 4000);
    }

    public static int antennaRange() {
        return intOr(WIRELESS_BASE_RANGE, 64);
    }

    public static int rangePerAmplifier() {
        return intOr(WIRELESS_RANGE_PER_AMPLIFIER, 128);
    }

    public static int terminalRange() {
        return intOr(WIRELESS_DIRECT_RANGE, 96);
    }

    /**
     * Kept apart from intOr because it reads a DoubleValue, but it uses the same not-loaded
     * fallback.
     */
    public static double machineSpeed() {
        try {
            return MACHINE_SPEED.get();
        } catch (IllegalStateException notLoaded) {
            return 1.0D;
        }
    }

    /**
     * Shared by every int accessor, so code that runs before the config loads gets a usable value
     * instead of an exception.
     */
    private static int intOr(ModConfigSpec.IntValue value, int fallback) {
        try {
            return value.get();
        } catch (IllegalStateException notLoaded) {
            return fallback;
        }
    }
}
