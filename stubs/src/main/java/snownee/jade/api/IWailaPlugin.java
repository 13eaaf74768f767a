// Stand-in for Jade's IWailaPlugin: only what nexus_systems overrides.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {}

    default void registerClient(IWailaClientRegistration registration) {}
}
