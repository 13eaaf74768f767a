// Stand-in for WTHIT's ICommonRegistrar: only what nexus_systems calls.
package mcp.mobius.waila.api;

public interface ICommonRegistrar {
    /** Server data for targets of {@code clazz} (or its subclasses). */
    <T> void blockData(IDataProvider<T> provider, Class<?> clazz);
}
