package dev.nexus.core.crafting;

import dev.nexus.core.grid.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A machine that provides patterns and receives them for execution.
 */
public interface PatternHost {

    /**
     * Whether the host is busy.
     */
    boolean isBusy();

    /**
     * The provided patterns.
     */
    List<PatternDetails> getPatterns();

    /**
     * Hands a pattern to the host for the given job; false if it wasn't accepted.
     */
    boolean pushPattern(PatternDetails pattern, JobRef job);

    /**
     * All pattern hosts in the network: the host nodes themselves plus those supplied by {@link Provider} nodes.
     */
    static List<PatternHost> all(Network network) {
        // The network's list is copied before provider hosts are appended. Nothing removes
        // duplicates, so a host reachable both ways appears twice.
        List<PatternHost> out = new ArrayList<>(network.nodesOf(PatternHost.class));
        for (Provider p : network.nodesOf(Provider.class)) p.providePatternHosts(out::add);
        return out;
    }

    /**
     * A node that supplies pattern hosts on demand.
     */
    interface Provider {
        void providePatternHosts(Consumer<PatternHost> sink);
    }
}
