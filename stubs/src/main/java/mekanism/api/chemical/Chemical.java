// Stand-in for Mekanism's Chemical: only what nexus_systems calls.
package mekanism.api.chemical;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A registered chemical (a gas, slurry or infusion type): its name, texture and tint. */
public class Chemical {
    private final Component name;
    private final Identifier icon;
    private final int tint;

    public Chemical(Component name, Identifier icon, int tint) {
        this.name = name;
        this.icon = icon;
        this.tint = tint;
    }

    public Component getTextComponent() {
        return name;
    }

    public Identifier getIcon() {
        return icon;
    }

    public int getTint() {
        return tint;
    }
}
