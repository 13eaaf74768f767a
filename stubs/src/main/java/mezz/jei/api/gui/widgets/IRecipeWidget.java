// Stand-in for JEI's placed recipe widget: only what nexus_systems calls.
package mezz.jei.api.gui.widgets;

public interface IRecipeWidget {
    IRecipeWidget setPosition(int x, int y);
}
