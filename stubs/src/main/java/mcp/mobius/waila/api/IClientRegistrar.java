// Stand-in for WTHIT's IClientRegistrar: only what nexus_systems calls.
package mcp.mobius.waila.api;

public interface IClientRegistrar {
    /** Body lines for blocks of {@code clazz} (or its subclasses). */
    void body(IBlockComponentProvider provider, Class<?> clazz);
}
