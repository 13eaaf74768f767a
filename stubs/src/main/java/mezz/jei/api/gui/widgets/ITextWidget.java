// Stand-in for JEI's ITextWidget: only what nexus_systems calls.
package mezz.jei.api.gui.widgets;

public interface ITextWidget {
    ITextWidget setPosition(int x, int y);

    ITextWidget setColor(int color);
}
