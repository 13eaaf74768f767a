// Stand-in for JEI's IDrawable: only what nexus_systems needs (nothing is drawn here).
package mezz.jei.api.gui.drawable;

public interface IDrawable {
    int getWidth();

    int getHeight();
}
