// Stand-in for WTHIT's IDataReader: only what nexus_systems calls.
package mcp.mobius.waila.api;

import net.minecraft.nbt.CompoundTag;

/** The data the server providers sent, on the client. */
public interface IDataReader {
    CompoundTag raw();
}
