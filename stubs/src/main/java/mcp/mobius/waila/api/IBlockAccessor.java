// Stand-in for WTHIT's IBlockAccessor: only what nexus_systems calls.
package mcp.mobius.waila.api;

public interface IBlockAccessor {
    IDataReader getData();
}
