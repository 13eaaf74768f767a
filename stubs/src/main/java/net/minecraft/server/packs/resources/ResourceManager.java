// Stand-in for Minecraft's ResourceManager: only what nexus_systems calls; reads assets from the class path.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** The client's assets: {@code assets/<namespace>/<path>} on the class path. */
    static ResourceManager classpath(String root) {
        return id -> {
            String name = root + "/" + id.getNamespace() + "/" + id.getPath();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return loader.getResource(name) == null ? Optional.empty()
                    : Optional.of(new Resource(() -> loader.getResourceAsStream(name)));
        };
    }
}
