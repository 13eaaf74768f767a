// Stand-in for Mekanism's MekanismDataComponents: only what nexus_systems uses.
package mekanism.common.registries;

import java.util.function.Supplier;

import mekanism.common.component.qio.DriveContents;
import mekanism.common.component.qio.DriveMetadata;

import net.minecraft.core.component.DataComponentType;

/** The QIO drive's components (kept on the stack in memory; not saved here). */
public final class MekanismDataComponents {
    private MekanismDataComponents() {}

    private static final DataComponentType<DriveContents> CONTENTS = DataComponentType.<DriveContents>builder().build();
    private static final DataComponentType<DriveMetadata> METADATA = DataComponentType.<DriveMetadata>builder().build();

    public static final Supplier<DataComponentType<DriveContents>> DRIVE_CONTENTS = () -> CONTENTS;

    public static final Supplier<DataComponentType<DriveMetadata>> DRIVE_METADATA = () -> METADATA;
}
