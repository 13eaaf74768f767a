// Stand-in for WTHIT's IDataWriter: only what nexus_systems calls.
package mcp.mobius.waila.api;

import net.minecraft.nbt.CompoundTag;

/** The data a server provider writes for the client. */
public interface IDataWriter {
    CompoundTag raw();
}
