// Stand-in for JEI's IRecipeExtrasBuilder: only what nexus_systems calls.
package mezz.jei.api.gui.widgets;

import net.minecraft.network.chat.Component;

public interface IRecipeExtrasBuilder {
    IRecipeWidget addAnimatedRecipeArrowWidget(int ticksPerCycle);

    ITextWidget addText(Component text, int maxWidth, int maxHeight);
}
