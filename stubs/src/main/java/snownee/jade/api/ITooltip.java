// Stand-in for Jade's ITooltip: only what nexus_systems calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component component);
}
