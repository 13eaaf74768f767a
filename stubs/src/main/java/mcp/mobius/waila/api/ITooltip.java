// Stand-in for WTHIT's ITooltip: only what nexus_systems calls.
package mcp.mobius.waila.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void addLine(Component line);
}
