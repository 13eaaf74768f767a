// Stand-in for AE2's IActionSource: only what nexus_systems calls.
package appeng.api.networking.security;

import java.util.Optional;

/** Who makes a storage or crafting call: nobody in particular, or a machine. */
public interface IActionSource {
    Optional<IActionHost> machine();

    static IActionSource empty() {
        return Optional::empty;
    }

    static IActionSource ofMachine(IActionHost host) {
        return () -> Optional.of(host);
    }
}
