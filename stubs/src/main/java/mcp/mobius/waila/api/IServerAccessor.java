// Stand-in for WTHIT's IServerAccessor: only what nexus_systems calls.
package mcp.mobius.waila.api;

public interface IServerAccessor<T> {
    T getTarget();
}
