// Stand-in for NeoForge's StandaloneModelKey: only what nexus_systems calls (a named key).
package net.neoforged.neoforge.client.model.standalone;

import java.util.function.Supplier;

public final class StandaloneModelKey<T> {
    private final Supplier<String> name;

    public StandaloneModelKey(Supplier<String> name) {
        this.name = name;
    }

    public String getName() {
        return name.get();
    }
}
