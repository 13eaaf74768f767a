// Stand-in for WTHIT's IDataProvider: only what nexus_systems implements.
package mcp.mobius.waila.api;

@FunctionalInterface
public interface IDataProvider<T> {
    void appendData(IDataWriter data, IServerAccessor<T> accessor, IPluginConfig config);
}
