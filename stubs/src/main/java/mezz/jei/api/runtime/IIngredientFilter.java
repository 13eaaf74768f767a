// Stand-in for JEI's IIngredientFilter: only what nexus_systems calls.
package mezz.jei.api.runtime;

public interface IIngredientFilter {
    String getFilterText();

    void setFilterText(String filterText);
}
