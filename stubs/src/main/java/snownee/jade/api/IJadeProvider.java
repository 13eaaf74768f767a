// Stand-in for Jade's IJadeProvider: only what nexus_systems needs.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

public interface IJadeProvider {
    Identifier getUid();
}
