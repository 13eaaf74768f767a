/*
 * Draws and drives a storage terminal screen: a tabbed panel whose cell grid shows filtered,
 * sorted item, fluid or chemical entries from the menu, or an energy, diagnostics or access page
 * in the same area. Each frame, renderContent first calls refreshView, which rebuilds the visible
 * lists only when the dirty flag, the tab's change counter or the normalized query changed.
 * Hit-testing, tooltips and clicks then index those lists through cellAt plus the shared scrollbar
 * offset. Clicks become GridActionPayload, FluidActionPayload or ChemicalActionPayload packets, or
 * open craft screens. Sort, view, size, tab and JEI-sync choices live in NexusClientConfig and the
 * search text in a static field, so they survive reopening, while subclasses fill a section below
 * the item grid through the abstract hooks.
 */
package dev.nexus.client.screen;

import dev.nexus.client.NexusClientConfig;
import dev.nexus.client.gui.AccessPage;
import dev.nexus.client.gui.ChemicalRender;
import dev.nexus.client.gui.FluidRender;
import dev.nexus.client.gui.IconButton;
import dev.nexus.client.gui.JeiSearch;
import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.client.gui.Scrollbar;
import dev.nexus.core.energy.NetworkEnergy;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.NetworkDiagnostics;
import dev.nexus.core.search.SearchQuery;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.menu.GridMenu;
import dev.nexus.menu.TerminalTab;
import dev.nexus.net.AccessStatePayload;
import dev.nexus.net.ChemicalActionPayload;
import dev.nexus.net.ChemicalGridPayload;
import dev.nexus.net.DiagnosticsPayload;
import dev.nexus.net.EnergyStatusPayload;
import dev.nexus.net.FluidActionPayload;
import dev.nexus.net.FluidGridPayload;
import dev.nexus.net.GridActionPayload;
import dev.nexus.net.GridEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The terminal screen: tabs, item/fluid/chemical grid (or an energy/diagnostics/access page),
 * search, sorting controls and the player inventory. Subclasses add an extra section below the grid.
 */
public abstract class GridScreen<M extends GridMenu> extends NexusScreen<M> {
    /**
     * Panel width in pixels; tabRect also uses it to place the tab strip 4 pixels inside the right
     * edge.
     */
    public static final int WIDTH = 195;
    /**
     * Grid origin relative to the panel; every cell, scrollbar and hit-test coordinate is offset
     * from here.
     */
    protected static final int GRID_X = 8;
    protected static final int GRID_Y = 19;
    /**
     * Nine 18-pixel cells per row, so the grid is 162 pixels wide, and every list index is scroll
     * row times COLS plus the cell index.
     */
    protected static final int COLS = 9;
    /**
     * Lower bound on grid rows, applied even when the window is too short to fit them.
     */
    protected static final int MIN_ROWS = 3;

    /** Vertical pixels the extra section needs. */
    protected abstract int sectionHeight();

    /** Place the section's widgets at the given top edge. */
    protected abstract void layoutSection(int top);

    /**
     * Hook called from addWidgets only while the active tab shows items; the default adds nothing.
     */
    protected void addSectionWidgets() {
    }

    /**
     * Hook drawn at the very end of renderContent, only on item tabs and after the cells and any
     * message; the default draws nothing.
     */
    protected void renderSection(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    }

    /** The active tab, read from the authoritative menu state. */
    protected TerminalTab tab() {
        // Every tab check in this class goes through here, so a tab the server changes is seen on
        // the next call without a cached copy going stale.
        return menu.tab();
    }

    /** Grid rows drawn by the cell grid. Non-item tabs also take the section's height. */
    protected int gridRows() {
        // Non-item tabs skip the section and give its space to the grid: with rows 6 and a
        // 40-pixel section this returns 6 + 40 / 18 = 8.
        return tab().showsItems() ? rows : rows + sectionHeight() / 18;
    }

    /**
     * Item-grid row count chosen by layout from the window height and the SIZE setting.
     */
    protected int rows;
    /**
     * Panel-relative y of the section's top edge, 4 pixels under the grid.
     */
    protected int sectionTop;

    private EditBox search;
    private IconButton viewButton;
    /**
     * One scrollbar serves every tab; its value is a row offset on grid tabs, a line offset on
     * diagnostics and a player offset on the access page.
     */
    private final Scrollbar scrollbar = new Scrollbar();
    private final AccessPage accessPage = new AccessPage(menu);
    /**
     * The three lists are rebuilt by refreshView; only the one for the active tab is current at
     * any time.
     */
    private List<GridEntry> visible = List.of();
    private List<FluidGridPayload.Entry> visibleFluids = List.of();
    private List<ChemicalGridPayload.Entry> visibleChemicals = List.of();
    /**
     * Change counter seen at the last rebuild, starting at -1 before any rebuild.
     */
    private int seenVersion = -1;
    /**
     * Starts null, so query.equals(seenQuery) fails on the first refresh.
     */
    private String seenQuery;
    /**
     * Tooltip text per item key, filled lazily by tooltipOf and never cleared while this screen
     * exists.
     */
    private final Map<ItemKey, String> tooltips = new HashMap<>();
    /**
     * Last search text read from or sent to JEI; pullJeiSearch ignores JEI text equal to it, so
     * our own push is not read back as a change.
     */
    private String jeiText;
    /**
     * True only while pullJeiSearch writes into the box, so the responder does not push that text
     * back to JEI.
     */
    private boolean pullingJei;
    /**
     * Tab seen on the previous tick, null until the first tick.
     */
    private TerminalTab seenTab;
    /**
     * Forces refreshView to rebuild even when version and query are unchanged; set for config
     * changes that the version cannot show.
     */
    private boolean dirty = true;

    /** Last search text, kept across screens. */
    private static String lastSearch = "";

    /**
     * Tabs are 26 by 22 pixels, stacked every 24 pixels from y 4, which leaves a 2-pixel gap
     * between them.
     */
    private static final int TAB_W = 26;
    private static final int TAB_H = 22;
    private static final int TAB_STEP = 24;
    private static final int TAB_TOP = 4;

    /**
     * Set after the first init, so only the first pass restores the saved tab.
     */
    private boolean tabRestored;

    protected GridScreen(M menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        // Remember the user's last tab across screens and reopens.
        if (!tabRestored) {
            // A saved name that is not one of this menu's tabs is ignored; selectTab tells the
            // server but does not write the setting again.
            TerminalTab saved = TerminalTab.byName(NexusClientConfig.get(NexusClientConfig.TAB));
            if (menu.tabs().contains(saved) && saved != menu.tab()) selectTab(saved);
        }
        // Later init calls, such as the one rebuildWidgets makes after a tab switch, keep the
        // menu's current tab instead of restoring.
        tabRestored = true;
        super.init();
    }

    @Override
    protected void layout() {
        // Grow the grid with the window, capped at the user's SIZE setting, never below MIN_ROWS.
        int fixed = GRID_Y + 4 + sectionHeight() + 12 + 76 + 6; // header, section, player inv
        // Example: window height 480 with no section gives fixed 117 and available (480 - 12 -
        // 117) / 18 = 19, so a SIZE of 8 rows yields 8, while a tiny window still yields 3.
        int available = Math.max(MIN_ROWS, (height - 12 - fixed) / 18);
        rows = Math.max(MIN_ROWS, Math.min(NexusClientConfig.get(NexusClientConfig.SIZE).rows, available));

        imageWidth = WIDTH;
        // The fixed 117 pixels plus the section height cover header, section and inventory, and
        // each grid row adds 18.
        imageHeight = fixed + rows * 18;

        sectionTop = GRID_Y + rows * 18 + 4;
        // The section is only laid out on item tabs; on other tabs its height is handed to the
        // grid by gridRows.
        if (tab().showsItems()) layoutSection(sectionTop);
        // The player inventory sits 12 pixels below the section, so it moves down as rows grow.
        placePlayerInventory(8, sectionTop + sectionHeight() + 12);
        titleLabelX = 8;
        titleLabelY = 6;

        // Controls column on the left edge, tabs sticking out of the right edge.
        sidePanels.add(new Rect2i(-24, 6, 25, 8 + (JeiSearch.available() ? 6 : 5) * 18));
        for (int i = 0; i < menu.tabs().size(); i++) extraAreas.add(tabRect(i));
    }

    private Rect2i tabRect(int i) {
        // Tab i sits at y = 4 + 24 * i, so the third tab starts at y 52; x starts 4 pixels inside
        // the panel so the active tab can cover the seam.
        return new Rect2i(WIDTH - 4, TAB_TOP + i * TAB_STEP, TAB_W, TAB_H);
    }

    @Override
    protected void addWidgets() {
        // Text box sits inside the field drawn at x 99, leaving the right end of the field for the
        // clear cross at x 164.
        search = new EditBox(font, leftPos + 102, topPos + 6, 60, 9,
                Component.translatable("nexus_systems.gui.search"));
        search.setBordered(false);
        search.setMaxLength(64);
        search.setTextColor(0xFFE6EDF3);
        search.setValue(lastSearch);
        search.setHint(Component.translatable("nexus_systems.gui.search").withStyle(ChatFormatting.DARK_GRAY));
        // Fires on every text change, including setValue from code: it stores the text for
        // reopening, marks the view dirty, and mirrors to JEI unless pullJeiSearch is the one
        // writing.
        search.setResponder(s -> {
            lastSearch = s;
            dirty = true;
            if (jeiSync() && !pullingJei) pushJeiSearch();
        });
        addRenderableWidget(search);
        // With sync on, a freshly built box takes JEI's current text so both filters start equal.
        if (jeiSync()) pullJeiSearch();

        // Controls column to the left of the grid.
        int bx = leftPos - 20;
        int by = topPos + 10;
        addRenderableWidget(new IconButton(bx, by,
                () -> switch (sort()) {
                    case NAME -> 0;
                    case AMOUNT -> 1;
                    case MOD -> 2;
                },
                () -> Component.translatable("nexus_systems.gui.sort." + sort().name().toLowerCase(Locale.ROOT)),
                () -> {
                    // Cycles to the next Sort constant, wrapping from the last back to the first;
                    // dirty is needed because the repo version does not change.
                    NexusClientConfig.set(NexusClientConfig.SORT,
                            NexusClientConfig.Sort.values()[(sort().ordinal() + 1) % NexusClientConfig.Sort.values().length]);
                    dirty = true;
                }));

        addRenderableWidget(new IconButton(bx, by + 18,
                () -> ascending() ? 3 : 4,
                () -> Component.translatable(ascending() ? "nexus_systems.gui.sort.asc" : "nexus_systems.gui.sort.desc"),
                () -> {
                    // Flips the direction; refreshView reverses the whole comparator when
                    // descending.
                    NexusClientConfig.set(NexusClientConfig.ASCENDING, !ascending());
                    dirty = true;
                }));

        viewButton = addRenderableWidget(new IconButton(bx, by + 36,
                () -> switch (view()) {
                    case ALL -> 5;
                    case STORED -> 6;
                    case CRAFTABLE -> 7;
                    case RECENT -> 29;
                },
                () -> Component.translatable("nexus_systems.gui.view." + view().name().toLowerCase(Locale.ROOT)),
                () -> {
                    // Cycles the view filter the same way as sort, wrapping at the end of the
                    // enum.
                    NexusClientConfig.set(NexusClientConfig.VIEW,
                            NexusClientConfig.View.values()[(view().ordinal() + 1) % NexusClientConfig.View.values().length]);
                    dirty = true;
                }));
        // View filters only apply to items, so the button is disabled on fluid, chemical and page
        // tabs.
        viewButton.active = tab().showsItems();

        // Opens the crafting status screen with this screen as its parent.
        addRenderableWidget(new IconButton(bx, by + 54, () -> 8,
                () -> Component.translatable("nexus_systems.gui.jobs"),
                () -> minecraft.setScreen(new CraftingStatusScreen<>(this, menu))));

        // setSize stores the new size and rebuilds the widgets, so layout recomputes rows with it.
        addRenderableWidget(new IconButton(bx, by + 72, () -> 27,
                () -> Component.translatable("nexus_systems.gui.size", Component.translatable(
                        "nexus_systems.gui.size." + size().name().toLowerCase(Locale.ROOT))),
                () -> setSize(size().next())));

        if (JeiSearch.available()) {
            // Turning sync on pushes our current text to JEI at once; turning it off leaves JEI's
            // text as it is.
            addRenderableWidget(new IconButton(bx, by + 90, () -> jeiSync() ? 30 : 31,
                    () -> Component.translatable(jeiSync()
                            ? "nexus_systems.gui.jei_sync.on" : "nexus_systems.gui.jei_sync.off"),
                    () -> {
                        // After this set, jeiSync() reads the new value, so the push below only
                        // happens when sync was just turned on.
                        NexusClientConfig.set(NexusClientConfig.JEI_SYNC, !jeiSync());
                        if (jeiSync()) pushJeiSearch();
                    }));
        }

        // The track sits 5 pixels right of the grid and spans gridRows, so on non-item tabs it
        // also covers the section's rows.
        scrollbar.setBounds(leftPos + GRID_X + COLS * 18 + 5, topPos + GRID_Y - 1, gridRows() * 18 + 2);
        if (tab().showsItems()) addSectionWidgets();
        // The access page fills the grid area and is only positioned while that tab is active.
        if (tab() == TerminalTab.ACCESS) accessPage.setBounds(leftPos + GRID_X, topPos + GRID_Y, COLS * 18, gridRows() * 18);
        // Rebuilt widgets may mean a new tab or size, so the next frame rebuilds the lists.
        dirty = true;
    }

    private static NexusClientConfig.Sort sort() {
        return NexusClientConfig.get(NexusClientConfig.SORT);
    }

    private static boolean ascending() {
        return NexusClientConfig.get(NexusClientConfig.ASCENDING);
    }

    private static NexusClientConfig.View view() {
        return NexusClientConfig.get(NexusClientConfig.VIEW);
    }

    private static NexusClientConfig.Size size() {
        return NexusClientConfig.get(NexusClientConfig.SIZE);
    }

    private static boolean jeiSync() {
        // Sync needs both the stored setting and JEI being present; without JEI the setting has no
        // effect.
        return NexusClientConfig.get(NexusClientConfig.JEI_SYNC) && JeiSearch.available();
    }

    /** Take the search text from JEI's box so the two boxes stay one filter. */
    private void pullJeiSearch() {
        String jei = JeiSearch.get();
        // Null or already-seen JEI text changes nothing, so polling every tick only acts on new
        // text.
        if (jei == null || jei.equals(jeiText)) return;
        jeiText = jei;
        String ours = SearchQuery.fromJei(jei);
        // Leave our text alone when it already means the same query.
        if (ours.equals(SearchQuery.fromJei(SearchQuery.toJei(search.getValue())))) return;
        // The flag wraps setValue because the responder fires from inside it and would otherwise
        // send the converted text straight back to JEI.
        pullingJei = true;
        search.setValue(ours);
        pullingJei = false;
    }

    /** Mirror the search text into JEI so it filters its ingredient list too. */
    private void pushJeiSearch() {
        // jeiText is updated before sending, so the next pull sees JEI holding our own text and
        // ignores it.
        jeiText = SearchQuery.toJei(search.getValue());
        JeiSearch.set(jeiText);
    }

    public void setSize(NexusClientConfig.Size value) {
        NexusClientConfig.set(NexusClientConfig.SIZE, value);
        rebuildWidgets();
    }

    private static final int CLEAR_X = 164;
    private static final int CLEAR_Y = 6;

    private boolean overClear(double mx, double my) {
        // The clear cross is a 7-by-7 box at panel (164, 6); it only counts while the search has
        // text, matching when renderContent draws it.
        int x = (int) mx - leftPos - CLEAR_X;
        int y = (int) my - topPos - CLEAR_Y;
        return search != null && !search.getValue().isEmpty() && x >= 0 && x < 7 && y >= 0 && y < 7;
    }

    /** Switch to another tab; the menu syncs from the server, the UI is rebuilt. */
    public void switchTab(TerminalTab value) {
        // Unknown or already active tabs are ignored, so clicking the current tab does nothing.
        if (!menu.tabs().contains(value) || value == menu.tab()) return;
        // Clear the shared filter so the other tab never opens pre-filtered to nothing.
        if (search != null) search.setValue("");
        selectTab(value);
        // Offsets from the old tab's list would point past the new list's rows, so scrolling
        // starts at the top.
        scrollbar.setValue(0);
        // Only user switches are saved; the restore in init and server-driven changes go through
        // selectTab alone.
        NexusClientConfig.set(NexusClientConfig.TAB, value.name());
        rebuildWidgets();
    }

    /** Server-authoritative tab change, without persisting. */
    private void selectTab(TerminalTab value) {
        // The menu is updated locally at once, then button id 100 plus the tab's ordinal is sent,
        // so that id depends on TerminalTab's declaration order.
        menu.setTab(value);
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 100 + value.ordinal());
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // JEI is only read while our box is unfocused, so the user's typing is not overwritten
        // mid-edit.
        if (jeiSync() && search != null && !search.isFocused()) pullJeiSearch();
        // The server can change the tab itself.
        if (seenTab != null && seenTab != menu.tab()) rebuildWidgets();
        // seenTab is null on the first tick, so opening the screen never triggers a rebuild here.
        seenTab = menu.tab();
    }

    private void refreshView() {
        // The query is lowercased and trimmed, so case or surrounding spaces alone never force a
        // rebuild.
        String query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT).trim();
        // Each kind of list has its own change counter; any tab that is neither items nor
        // chemicals, including energy, diagnostics and access, reads the fluid counter and builds
        // the fluid list.
        int version = tab().showsItems() ? menu.repo().version()
                : tab() == TerminalTab.CHEMICALS ? menu.chemicalVersion() : menu.fluidVersion();
        // Nothing is rebuilt unless dirty was set or the version or query changed; sort, view and
        // pin changes rely on setting dirty.
        if (!dirty && seenVersion == version && query.equals(seenQuery)) return;
        dirty = false;
        seenVersion = version;
        seenQuery = query;
        SearchQuery q = SearchQuery.parse(query);
        int count;
        if (tab().showsItems()) {
            // View filter: STORED drops zero amounts, CRAFTABLE keeps craftable entries, RECENT
            // keeps items whose recent index is 0 or more, and ALL keeps everything.
            List<GridEntry> list = filter(menu.repo().all(),
                    q, e -> SearchQuery.of(e.key(), e.amount(), this::tooltipOf),
                    e -> (view() != NexusClientConfig.View.STORED || e.amount() > 0)
                            && (view() != NexusClientConfig.View.CRAFTABLE || e.craftable())
                            && (view() != NexusClientConfig.View.RECENT
                                    || NexusClientConfig.recentIndex(e.key().item()) >= 0));
            Comparator<GridEntry> byName = Comparator.comparing(
                    e -> e.key().displayStack().getHoverName().getString().toLowerCase(Locale.ROOT));
            Comparator<GridEntry> cmp = switch (sort()) {
                case NAME -> byName;
                // Equal amounts are broken by reversed name, so after the descending reversal ties
                // read A to Z.
                case AMOUNT -> Comparator.comparingLong(GridEntry::amount).thenComparing(byName.reversed());
                case MOD -> Comparator.comparing((GridEntry e) -> e.key().modId()).thenComparing(byName);
            };
            // Descending reverses the whole comparator, tie-breakers included.
            list.sort(ascending() ? cmp : cmp.reversed());
            // List.sort is stable, so these second sorts regroup by recent index or pin state
            // while keeping the first order within each group.
            if (view() == NexusClientConfig.View.RECENT) {
                // Ordered by recent index, lowest first.
                list.sort(Comparator.comparingInt(e -> NexusClientConfig.recentIndex(e.key().item())));
            } else {
                // Pinned always hit the top of their sort order.
                list.sort(Comparator.comparingInt(e -> NexusClientConfig.isPinned(e.key().item()) ? 0 : 1));
            }
            visible = list;
            count = list.size();
        } else if (tab() == TerminalTab.CHEMICALS) {
            // Chemicals are matched on display name, registry name, mod id and amount, with no
            // view filter.
            List<ChemicalGridPayload.Entry> list = filter(menu.chemicals(),
                    q, e -> SearchQuery.of(ChemicalRender.name(e.key()).getString(), e.key().registryName(),
                            e.key().modId(), e.amount()),
                    e -> true);
            Comparator<ChemicalGridPayload.Entry> byName = Comparator.comparing(
                    e -> ChemicalRender.name(e.key()).getString().toLowerCase(Locale.ROOT));
            // Only AMOUNT differs for chemicals; NAME and MOD both sort by display name.
            Comparator<ChemicalGridPayload.Entry> cmp = sort() == NexusClientConfig.Sort.AMOUNT
                    ? Comparator.comparingLong(ChemicalGridPayload.Entry::amount).thenComparing(byName.reversed())
                    : byName;
            list.sort(ascending() ? cmp : cmp.reversed());
            visibleChemicals = list;
            count = list.size();
        } else {
            // Fluids are matched on the same four fields as chemicals and also ignore the view
            // setting.
            List<FluidGridPayload.Entry> list = filter(menu.fluids(),
                    q, e -> SearchQuery.of(fluidName(e.key()), e.key().registryName(), e.key().modId(),
                            e.amount()),
                    e -> true);
            Comparator<FluidGridPayload.Entry> byName = Comparator.comparing(
                    e -> fluidName(e.key()).toLowerCase(Locale.ROOT));
            Comparator<FluidGridPayload.Entry> cmp = switch (sort()) {
                case NAME -> byName;
                case AMOUNT -> Comparator.comparingLong(FluidGridPayload.Entry::amount).thenComparing(byName.reversed());
                case MOD -> Comparator.comparing((FluidGridPayload.Entry e) -> e.key().modId()).thenComparing(byName);
            };
            list.sort(ascending() ? cmp : cmp.reversed());
            visibleFluids = list;
            count = list.size();
        }
        // Scroll range is whole rows minus visible rows: 20 entries on 2 rows gives (20 + 8) / 9 -
        // 2 = 1.
        scrollbar.setMax((count + COLS - 1) / COLS - gridRows());
    }

    /** Shared search/filter pass for every tab: strict query first, tolerant fallback second. */
    private static <T> List<T> filter(Iterable<T> all, SearchQuery q,
            Function<T, SearchQuery.Subject> subject, Predicate<T> shown) {
        // Entries are tested in source order, so the result keeps that order until the caller
        // sorts it.
        List<T> list = new ArrayList<>();
        for (T e : all) {
            if (shown.test(e) && q.test(subject.apply(e))) list.add(e);
        }
        // The tolerant pass runs only when the strict pass kept nothing, and a null from
        // tolerant() skips it; the view predicate still applies in both passes.
        SearchQuery tolerant = list.isEmpty() ? q.tolerant() : null;
        if (tolerant != null) {
            for (T e : all) {
                if (shown.test(e) && tolerant.test(subject.apply(e))) list.add(e);
            }
        }
        return list;
    }

    private static String fluidName(FluidKey key) {
        // Display name of the fluid's display stack, used both for search and for name sorting.
        return key.displayStack().getHoverName().getString();
    }

    /** Client-built tooltip text per item, cached for tooltip search. */
    private String tooltipOf(ItemKey key) {
        // Built once per key from the tooltip lines for the current level and player, joined with
        // newlines, so later tooltip changes for that key are not seen by search.
        return tooltips.computeIfAbsent(key, k -> {
            StringBuilder out = new StringBuilder();
            for (Component line : k.displayStack().getTooltipLines(
                    Item.TooltipContext.of(minecraft.level), minecraft.player, TooltipFlag.NORMAL)) {
                out.append(line.getString()).append('\n');
            }
            return out.toString();
        });
    }

    private void renderEnergy(GuiGraphicsExtractor g, int x, int y, int h) {
        EnergyStatusPayload e = menu.energy();
        int w = COLS * 18;
        int tx = x + 4;
        // Until the energy payload arrives, only a placeholder is drawn.
        if (e == null) {
            g.centeredText(font, "…", x + w / 2, y + h / 2 - 4, 0xFF8A94A3);
            return;
        }
        // At or above this fixed stored amount, the text shows an infinity sign instead of stored
        // and capacity.
        boolean infinite = e.stored() >= 1152921504606846975L;
        g.text(font, Component.translatable("nexus_systems.gui.energy_tab.title"), tx, y + 4, 0xFFE6EDF3, false);

        int by = y + 16;
        int bw = w - 8;
        g.fill(tx, by, tx + bw, by + 8, 0xFF05090C);
        // A capacity of zero or less gives an empty bar, and the ratio is clamped at 1, so stored
        // above capacity cannot overflow the bar.
        double fraction = e.capacity() <= 0 ? 0.0 : Math.min(1.0, (double) e.stored() / e.capacity());
        // Example: w 162 gives bw 154; half full fills round(152 * 0.5) = 76 pixels inside the
        // 1-pixel border.
        int fill = (int) Math.round((bw - 2) * fraction);
        if (fill > 0) {
            g.fillGradient(tx + 1, by + 1, tx + 1 + fill, by + 7, 0xFF6FE0EF, 0xFF1F8FA3);
        }
        String amount = infinite
                ? "\u221E FE" // ∞
                : NetworkEnergyText.fe(e.stored()) + " / " + NetworkEnergyText.fe(e.capacity()) + " FE";
        g.centeredText(font, amount, x + w / 2, by + 11, 0xFFE6EDF3);

        int ly = by + 24;
        g.text(font, Component.translatable("nexus_systems.gui.energy_tab.input", NetworkEnergyText.fe(e.input())),
                tx, ly, 0xFF5FD35F, false);

        int dy = ly + 22;
        for (FormattedCharSequence line : font.split(
                Component.translatable("nexus_systems.gui.energy_tab.free_network"), w - 8)) {
            // Wrapped lines that would run past the bottom of the area are dropped.
            if (dy + 9 > y + h) break;
            g.text(font, line, tx, dy, 0xFF8A94A3, false);
            dy += 10;
        }
    }

    /** Formats energy amounts as FE text. */
    private static final class NetworkEnergyText {
        static String fe(long v) {
            return NetworkEnergy.format(v);
        }
    }

    private int cellAt(double mx, double my) {
        // Energy and diagnostics pages have no cells, so they report -1 and clicks or scrolls fall
        // through.
        if (tab() == TerminalTab.ENERGY || tab() == TerminalTab.DIAGNOSTICS) return -1;
        int x = (int) mx - leftPos - GRID_X;
        int y = (int) my - topPos - GRID_Y;
        if (x < 0 || y < 0 || x >= COLS * 18 || y >= gridRows() * 18) return -1;
        // Example: a point 40 pixels right of and 20 below the grid origin is column 2, row 1,
        // which is cell 11.
        return (y / 18) * COLS + x / 18;
    }

    private static final int DIAG_ROW = 20;

    /** Two-line report rows, scrolled with the grid's scrollbar. */
    private void renderDiagnostics(GuiGraphicsExtractor g, int x, int y, int h, int mouseX, int mouseY) {
        DiagnosticsPayload d = menu.diagnostics();
        int w = COLS * 18;
        int tx = x + 4;
        g.text(font, Component.translatable("nexus_systems.gui.diag.title"), tx, y + 4, 0xFFE6EDF3, false);
        if (d == null) {
            g.centeredText(font, "…", x + w / 2, y + h / 2 - 4, 0xFF8A94A3);
            return;
        }
        int top = y + 16;
        // Whole 20-pixel rows that fit under the title: a 144-pixel area gives (144 - 16) / 20 =
        // 6.
        int fit = Math.max(1, (y + h - top) / DIAG_ROW);
        List<NetworkDiagnostics.Line> lines = d.lines();
        // Replaces refreshView's range each frame so the bar scrolls by report lines: 10 lines
        // with 6 fitting gives a max of 4.
        scrollbar.setMax(Math.max(0, lines.size() - fit));
        scrollbar.render(g);

        int cy = top;
        Component hovered = null;
        // Rows start at the scroll offset and stop as soon as a full row no longer fits.
        for (int i = scrollbar.value(); i < lines.size() && cy + DIAG_ROW <= y + h; i++, cy += DIAG_ROW) {
            NetworkDiagnostics.Line line = lines.get(i);
            // Severities 0 to 2 pick red, orange and green; any other value falls back to grey.
            int sevColor = switch (line.severity()) {
                case 0 -> 0xFFE04848;
                case 1 -> 0xFFF0A030;
                case 2 -> 0xFF5FD35F;
                default -> 0xFF8A94A3;
            };
            // Colour strip on the row's left edge; the OR keeps it opaque.
            g.fill(x + 1, cy, x + 3, cy + DIAG_ROW - 2, 0xFF000000 | sevColor);
            g.item(line.icon(), tx, cy + 1);

            // Text gets the row width minus the 19-pixel icon column and 8 pixels of margin;
            // longer text is cut to leave room for an ellipsis.
            int room = w - 19 - 8;
            String text = line.text().getString();
            boolean cut = font.width(text) > room;
            g.text(font, cut ? font.plainSubstrByWidth(text, room - font.width("…")) + "…" : text,
                    tx + 19, cy + 1, line.severity() == 3 ? 0xFFE6EDF3 : sevColor, false);

            if (line.pos().isPresent()) {
                BlockPos p = line.pos().get();
                // A line with a position gets its block coordinates on the second text line.
                g.text(font, p.getX() + " " + p.getY() + " " + p.getZ(), tx + 19, cy + 10, 0xFF8A94A3, false);
            }

            // Only cut lines get a hover tooltip, since full lines already show their whole text.
            if (cut && mouseX >= x && mouseX < x + w && mouseY >= cy && mouseY < cy + DIAG_ROW) {
                hovered = line.text();
            }
        }
        // Remembered and emitted in the tooltip pass, so later rows can't cover it.
        if (hovered != null) diagnosticsHover = hovered;
    }

    /**
     * Set while drawing diagnostics and cleared by extractTooltip after one use, so the full text
     * only shows while a cut row is hovered.
     */
    @Nullable
    private Component diagnosticsHover;

    @Nullable
    private GridEntry entryAt(int cell) {
        if (cell < 0 || !tab().showsItems()) return null;
        // Example: scroll offset 2 and cell 11 give index 2 * 9 + 11 = 29; an index past the end
        // of the list is an empty cell.
        int index = scrollbar.value() * COLS + cell;
        return index < visible.size() ? visible.get(index) : null;
    }

    @Nullable
    private ChemicalGridPayload.Entry chemicalAt(int cell) {
        // Same index rule as entryAt, but only on the chemicals tab.
        if (cell < 0 || tab() != TerminalTab.CHEMICALS) return null;
        int index = scrollbar.value() * COLS + cell;
        return index < visibleChemicals.size() ? visibleChemicals.get(index) : null;
    }

    @Nullable
    private FluidGridPayload.Entry fluidAt(int cell) {
        // Same index rule, only on the fluids tab.
        if (cell < 0 || tab() != TerminalTab.FLUIDS) return null;
        int index = scrollbar.value() * COLS + cell;
        return index < visibleFluids.size() ? visibleFluids.get(index) : null;
    }

    /** Tab under the cursor, -1 for none. */
    private int tabAt(double mx, double my) {
        for (int i = 0; i < menu.tabs().size(); i++) {
            Rect2i r = tabRect(i);
            // The hit area starts 4 pixels in, at the panel's right edge, so the part of a tab
            // under the panel does not count.
            if (mx >= leftPos + r.getX() + 4 && mx < leftPos + r.getX() + r.getWidth()
                    && my >= topPos + r.getY() && my < topPos + r.getY() + r.getHeight()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void renderBehindPanel(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int i = 0; i < menu.tabs().size(); i++) {
            if (menu.tabs().get(i) == tab()) continue; // the active tab is drawn over the panel
            Rect2i r = tabRect(i);
            int x = leftPos + r.getX();
            int y = topPos + r.getY();
            NexusGui.panel(g, x, y, r.getWidth(), r.getHeight());
            // A hovered inactive tab gets a lighter overlay than the others.
            g.fill(x + 4, y + 2, x + r.getWidth() - 2, y + r.getHeight() - 2,
                    tabAt(mouseX, mouseY) == i ? 0x18000000 : 0x38000000);
            g.item(menu.tabs().get(i).icon(), x + 6 + 1, y + 3);
        }
    }

    private void renderActiveTab(GuiGraphicsExtractor g) {
        // Drawn from renderContent, after the panel, so it covers the panel edge; a tab missing
        // from the list draws nothing.
        int i = menu.tabs().indexOf(tab());
        if (i < 0) return;
        Rect2i r = tabRect(i);
        int x = leftPos + r.getX();
        int y = topPos + r.getY();
        NexusGui.panel(g, x, y, r.getWidth(), r.getHeight());
        g.fill(x, y + 4, x + 4, y + r.getHeight() - 4, 0xFFC6C6C6); // overlap the terminal's edge
        g.item(tab().icon(), x + 6 + 1, y + 3);
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // The lists must be current before any cell drawing or hit-testing this frame.
        refreshView();
        renderActiveTab(g);

        // Search field + inline clear button.
        NexusGui.field(g, leftPos + 99, topPos + 4, 74, 12);

        // The cross is a 5-pixel X made of 1-pixel squares, one per diagonal per step, white while
        // hovered.
        if (search != null && !search.getValue().isEmpty()) {
            int cx = leftPos + CLEAR_X;
            int cy = topPos + CLEAR_Y;
            int color = overClear(mouseX, mouseY) ? 0xFFFFFFFF : 0xFF8A94A3;
            for (int i = 0; i < 5; i++) {
                g.fill(cx + 1 + i, cy + 1 + i, cx + 2 + i, cy + 2 + i, color);
                g.fill(cx + 5 - i, cy + 1 + i, cx + 6 - i, cy + 2 + i, color);
            }
        }

        int gx = leftPos + GRID_X;
        int gy = topPos + GRID_Y;
        int gridRows = gridRows();
        NexusGui.screen(g, gx - 1, gy - 1, COLS * 18 + 2, gridRows * 18 + 2);

        // Page tabs take the whole grid area and return before any cells or messages are drawn.
        if (tab() == TerminalTab.ENERGY) {
            renderEnergy(g, gx, gy, gridRows * 18);
            return;
        }
        if (tab() == TerminalTab.DIAGNOSTICS) {
            renderDiagnostics(g, gx, gy, gridRows * 18, mouseX, mouseY);
            return;
        }
        if (tab() == TerminalTab.ACCESS) {
            AccessStatePayload state = menu.access();
            accessPage.render(g, font, mouseX, mouseY, scrollbar.value());
            // The range is players minus the rows that fit, never below 0, and the bar only
            // appears once there are more players than rows.
            scrollbar.setMax(Math.max(0, (state == null ? 0 : state.players().size()) - accessPage.rowsFit()));
            if (state != null && state.players().size() > accessPage.rowsFit()) scrollbar.render(g);
            return;
        }
        scrollbar.render(g);

        int hovered = cellAt(mouseX, mouseY);
        boolean items = tab().showsItems();
        // Every cell frame is drawn even when empty; the contents come from the lists through the
        // scroll offset.
        for (int cell = 0; cell < gridRows * COLS; cell++) {
            int x = gx + (cell % COLS) * 18;
            int y = gy + (cell / COLS) * 18;
            NexusGui.blit(g, NexusGui.GRID_CELL, x, y);
            if (items) {
                GridEntry e = entryAt(cell);
                // On item tabs the hover highlight goes under the item, while fluid and chemical
                // tabs draw it over the contents.
                if (cell == hovered) NexusGui.blit(g, NexusGui.CELL_HOVER, x, y);
                if (e != null) {
                    g.item(e.key().displayStack(), x + 1, y + 1);
                    g.itemDecorations(font, e.key().displayStack(), x + 1, y + 1, ""); // custom counts only
                    // An amount of zero or less shows the craft label in place of a count.
                    if (e.amount() > 0) {
                        NexusGui.smallTextRight(g, font, NexusGui.compact(e.amount()), x + 17, y + 13, 0xFFFFFFFF);
                    } else {
                        NexusGui.smallTextRight(g, font,
                                Component.translatable("nexus_systems.gui.craft").getString(), x + 17, y + 13, 0xFF3FD2E4);
                    }
                    if (e.craftable() && e.amount() > 0) g.fill(x + 1, y + 1, x + 3, y + 3, 0xFF3FD2E4); // craftable dot
                    if (NexusClientConfig.isPinned(e.key().item())) pinMark(g, x, y);
                }
            } else if (tab() == TerminalTab.CHEMICALS) {
                ChemicalGridPayload.Entry c = chemicalAt(cell);
                if (c != null) {
                    ChemicalRender.draw(g, c.key(), x + 1, y + 1, 16, 16);
                    craftLabel(g, x, y, c.amount(), c.craftable());
                }
                if (cell == hovered) NexusGui.blit(g, NexusGui.CELL_HOVER, x, y);
            } else {
                FluidGridPayload.Entry f = fluidAt(cell);
                if (f != null) {
                    FluidRender.draw(g, f.key().displayStack(), x + 1, y + 1, 16, 16);
                    craftLabel(g, x, y, f.amount(), f.craftable());
                }
                if (cell == hovered) NexusGui.blit(g, NexusGui.CELL_HOVER, x, y);
            }
        }

        Component msg = null;
        // Offline messages for the active tab win over the empty message, and only one message is
        // shown.
        if (items && !menu.isOnline()) msg = Component.translatable("nexus_systems.gui.offline");
        else if (tab() == TerminalTab.CHEMICALS && !menu.isChemicalOnline()) msg = Component.translatable("nexus_systems.gui.chemical_offline");
        else if (tab() == TerminalTab.FLUIDS && !menu.isFluidOnline()) msg = Component.translatable("nexus_systems.gui.fluid_offline");
        else if (items ? visible.isEmpty() : tab() == TerminalTab.CHEMICALS ? visibleChemicals.isEmpty() : visibleFluids.isEmpty())
            msg = Component.translatable("nexus_systems.gui.empty");
        if (msg != null) {
            int lines = font.split(msg, COLS * 18 - 12).size();
            // Centres the message block: 6 rows and 2 wrapped lines give gy + 54 - 9 = gy + 45.
            NexusGui.wrapped(g, font, msg, gx + 6,  gy + gridRows * 9 - lines * 9 / 2, COLS * 18 - 12, 0xFF8A94A3);
        }
        if (items) renderSection(g, mouseX, mouseY);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Titles wider than 88 pixels are cut to 82 pixels plus an ellipsis.
        String t = font.width(title) <= 88
                ? title.getString()
                : font.plainSubstrByWidth(title.getString(), 82) + "…";
        g.text(font, t, titleLabelX, titleLabelY, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Checked in priority order, each returning: diagnostics hover, clear cross, search help,
        // tab names, access hint, then chemical, fluid and item cells.
        if (diagnosticsHover != null) {
            Component text = diagnosticsHover;
            // Cleared before use, so the tooltip lasts only as long as rendering keeps setting it.
            diagnosticsHover = null;
            g.setTooltipForNextFrame(font, font.split(text, 220), mouseX, mouseY);
            return;
        }
        if (overClear(mouseX, mouseY) && menu.getCarried().isEmpty()) {
            g.setTooltipForNextFrame(font, Component.translatable("nexus_systems.gui.search_clear"), mouseX, mouseY);
            return;
        }
        // Search help only shows while the box is unfocused and the hand is empty, so it does not
        // cover typing.
        if (search != null && !search.isFocused() && search.isMouseOver(mouseX, mouseY)
                && menu.getCarried().isEmpty()) {
            List<Component> help = new ArrayList<>();
            help.add(Component.translatable("nexus_systems.gui.search_help.title"));
            for (String k : new String[] {"words", "mod", "tag", "tooltip", "not", "or", "amount", "accents"}) {
                help.add(Component.translatable("nexus_systems.gui.search_help." + k).withStyle(ChatFormatting.GRAY));
            }
            help.add(Component.translatable("nexus_systems.gui.search_help.clear")
                    .withStyle(ChatFormatting.DARK_GRAY));
            g.setComponentTooltipForNextFrame(font, help, mouseX, mouseY);
            return;
        }
        int tabIndex = tabAt(mouseX, mouseY);
        if (tabIndex >= 0) {
            g.setTooltipForNextFrame(font,
                    Component.translatable(menu.tabs().get(tabIndex).translationKey()), mouseX, mouseY);
            return;
        }
        if (tab() == TerminalTab.ACCESS && accessPage.hint() != null) {
            g.setTooltipForNextFrame(font, accessPage.hint(), mouseX, mouseY);
            return;
        }
        int cell = cellAt(mouseX, mouseY);
        ChemicalGridPayload.Entry chem = chemicalAt(cell);
        if (chem != null) {
            g.setComponentTooltipForNextFrame(font, List.of(
                    ChemicalRender.name(chem.key()),
                    Component.translatable("nexus_systems.gui.fluid_stored",
                            NexusGui.grouped(chem.amount())).withStyle(ChatFormatting.GRAY),
                    Component.translatable("nexus_systems.gui.chemical_hint")
                            .withStyle(ChatFormatting.AQUA)), mouseX, mouseY);
            return;
        }
        FluidGridPayload.Entry f = fluidAt(cell);
        if (f != null) {
            List<Component> lines = new ArrayList<>();
            lines.add(f.key().displayStack().getHoverName());
            lines.add(Component.translatable("nexus_systems.gui.fluid_stored",
                    NexusGui.grouped(f.amount())).withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("nexus_systems.gui.fluid_hint_take").withStyle(ChatFormatting.AQUA));
            lines.add(Component.translatable("nexus_systems.gui.fluid_hint").withStyle(ChatFormatting.AQUA));
            g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            return;
        }
        // While something is carried, item cells show no tooltip and fall through to the default
        // one.
        GridEntry e = menu.getCarried().isEmpty() ? entryAt(cell) : null;
        if (e == null) {
            super.extractTooltip(g, mouseX, mouseY);
            return;
        }
        ItemStack stack = e.key().displayStack();
        List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(stack));
        if (stack.isDamageableItem() && !minecraft.options.advancedItemTooltips) {
            // Add the durability line when advanced tooltips are off.
            lines.add(Component.translatable("item.durability",
                    stack.getMaxDamage() - stack.getDamageValue(), stack.getMaxDamage()).withStyle(ChatFormatting.GRAY));
        }
        // Stored amount, craft hint and pin hint are appended after the stack's own lines.
        lines.add(Component.translatable("nexus_systems.gui.stored", NexusGui.grouped(e.amount()))
                .withStyle(ChatFormatting.GRAY));
        if (e.craftable()) {
            lines.add(Component.translatable("nexus_systems.gui.craft_hint").withStyle(ChatFormatting.AQUA));
        }
        lines.add(Component.translatable(NexusClientConfig.isPinned(e.key().item())
                ? "nexus_systems.gui.unpin_hint" : "nexus_systems.gui.pin_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        // The stack's tooltip image is passed on, so items with a visual tooltip keep it in the
        // grid.
        g.setTooltipForNextFrame(font, lines, stack.getTooltipImage(), mouseX, mouseY);
    }

    private void send(GridMenu.Action action, @Nullable ItemKey key) {
        // The action travels as its ordinal, so GridMenu.Action order is part of the packet; a
        // null key becomes an empty Optional.
        ClientPacketDistributor.sendToServer(new GridActionPayload(menu.containerId, action.ordinal(),
                Optional.ofNullable(key)));
    }

    private void sendFluid(GridMenu.FluidAction action, @Nullable FluidKey key) {
        // Same encoding as send, for fluid actions.
        ClientPacketDistributor.sendToServer(new FluidActionPayload(menu.containerId, action.ordinal(),
                Optional.ofNullable(key)));
    }

    /** Set the search text from another screen. */
    public void setSearch(String text) {
        // Goes through the responder, so the view refreshes and JEI sync applies as if typed.
        if (search != null) search.setValue(text);
    }

    /** Re-derive the visible grid on the next frame. */
    public void refreshViewLater() {
        // Only sets the flag; the rebuild happens in the next refreshView.
        dirty = true;
    }

    public void openCraftAmount(ItemKey key) {
        // Opens the amount screen with this screen as parent; items, fluids and chemicals all go
        // through here.
        minecraft.setScreen(new CraftAmountScreen(this, menu, key));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        // Handlers run in order and the first to take the click wins: tabs, scrollbar, search
        // clearing, access page, then cells.
        int tabIndex = tabAt(mx, my);
        if (tabIndex >= 0) {
            switchTab(menu.tabs().get(tabIndex));
            return true;
        }
        if (scrollbar.mouseClicked(mx, my)) return true;
        // Right-click on the box or left-click on the cross clears the search.
        if ((search.isMouseOver(mx, my) && button == 1) || (overClear(mx, my) && button == 0)) {
            search.setValue("");
            return true;
        }
        if (tab() == TerminalTab.ACCESS && button == 0 && accessPage.click(mx, my)) return true;

        int cell = cellAt(mx, my);
        // Clicks off the grid, and every click on energy or diagnostics pages, go to the default
        // container handling.
        if (cell < 0) return super.mouseClicked(event, doubleClick);

        if (tab() == TerminalTab.CHEMICALS) {
            ChemicalGridPayload.Entry c = chemicalAt(cell);
            // A chemical craft request is wrapped into a virtual item key for the shared amount
            // screen.
            if (c != null && wantsCraft(button, c.amount(), c.craftable())) {
                openCraftAmount(VirtualKeys.chemical(c.key()));
                return true;
            }
            if (!menu.getCarried().isEmpty()) {
                // Action 1 for a right-click or an empty cell, otherwise 0, sent with the clicked
                // chemical's key if any; an empty hand sends nothing.
                int action = button == 1 || c == null ? 1 : 0;
                ClientPacketDistributor.sendToServer(new ChemicalActionPayload(menu.containerId, action,
                        Optional.ofNullable(c == null ? null : c.key())));
            }
            return true;
        }
        if (!tab().showsItems()) {
            // Fluids: craft, fill/empty the held container, or take a bucket.
            clickFluid(fluidAt(cell), button);
            return true;
        }
        // Holding something inserts it even over an empty cell: right-click inserts one, any other
        // button the whole carried stack.
        if (!menu.getCarried().isEmpty()) {
            send(button == 1 ? GridMenu.Action.INSERT_ONE : GridMenu.Action.INSERT_CARRIED, null);
            return true;
        }
        GridEntry e = entryAt(cell);
        if (e == null) return true;
        // Alt+left-click toggles pinning.
        if (button == 0 && Minecraft.getInstance().hasAltDown()) {
            NexusClientConfig.togglePin(e.key().item());
            dirty = true;
            return true;
        }
        // Unlike wantsCraft, any click on a zero-amount item means craft, and a non-craftable one
        // then does nothing.
        boolean wantsCraft = button == 2
                || e.amount() <= 0
                || (button == 0 && Minecraft.getInstance().hasControlDown());
        if (wantsCraft) {
            if (e.craftable()) openCraftAmount(e.key());
            return true;
        }
        // Shift with any remaining button moves the stack into the inventory; otherwise
        // right-click takes half and other buttons a full stack.
        if (Minecraft.getInstance().hasShiftDown()) {
            send(GridMenu.Action.MOVE_TO_INVENTORY, e.key());
        } else {
            send(button == 1 ? GridMenu.Action.PICKUP_HALF : GridMenu.Action.PICKUP_STACK, e.key());
        }
        return true;
    }

    private void craftLabel(GuiGraphicsExtractor g, int x, int y, long amount, boolean craftable) {
        // Amount text uses the fluid format; a zero amount shows the craft label only when
        // craftable, else nothing.
        if (amount > 0) {
            NexusGui.smallTextRight(g, font, FluidRender.amount(amount), x + 17, y + 13, 0xFFFFFFFF);
        } else if (craftable) {
            NexusGui.smallTextRight(g, font,
                    Component.translatable("nexus_systems.gui.craft").getString(), x + 17, y + 13, 0xFF3FD2E4);
        }
        // The dot marks craftable entries that also have stock; zero-stock ones already show the
        // craft label.
        if (craftable && amount > 0) g.fill(x + 1, y + 1, x + 3, y + 3, 0xFF3FD2E4);
    }

    /** Pinned cells get a pin mark: a small pin in the top-right corner. */
    private static void pinMark(GuiGraphicsExtractor g, int x, int y) {
        int gold = 0xFFE6B72F;
        // Two fills form the pin: a 3-pixel head and a 2-pixel stem near the top-right corner.
        g.fill(x + 14, y + 1, x + 17, y + 2, gold);
        g.fill(x + 15, y + 2, x + 16, y + 4, gold);
    }

    /** Middle-click, Control+left-click, or an empty-handed click on a missing amount means craft. */
    private boolean wantsCraft(int button, long amount, boolean craftable) {
        // Non-craftable entries never mean craft; an empty-handed click on a zero amount does, but
        // not while carrying, so a held container still reaches the fill and empty actions.
        if (!craftable) return false;
        return button == 2
                || (button == 0 && Minecraft.getInstance().hasControlDown())
                || (amount <= 0 && menu.getCarried().isEmpty());
    }

    /** Fluid click: craft, fill/empty the held container, or take a bucket. */
    private void clickFluid(@Nullable FluidGridPayload.Entry f, int button) {
        if (f != null && wantsCraft(button, f.amount(), f.craftable())) {
            openCraftAmount(VirtualKeys.fluid(f.key()));
            return;
        }
        if (!menu.getCarried().isEmpty()) {
            // Right-click or an empty cell sends EMPTY with no key; a left-click on a fluid sends
            // FILL with its key.
            if (button == 1 || f == null) sendFluid(GridMenu.FluidAction.EMPTY, null);
            else sendFluid(GridMenu.FluidAction.FILL, f.key());
        } else if (f != null) {
            // Shift moves the filled bucket to the inventory; a plain click takes it into the hand.
            sendFluid(Minecraft.getInstance().hasShiftDown()
                    ? GridMenu.FluidAction.TAKE_BUCKET_TO_INVENTORY
                    : GridMenu.FluidAction.TAKE_BUCKET, f.key());
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double my = event.y();
        // Dragging the scrollbar takes priority over slot dragging.
        return scrollbar.mouseDragged(my) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Always released, so a drag that ends off the bar still stops.
        scrollbar.mouseReleased();
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Page tabs have no cells, so they scroll while the cursor is anywhere over the grid area.
        boolean overGrid = mx >= leftPos + GRID_X && mx < leftPos + GRID_X + COLS * 18
                && my >= topPos + GRID_Y && my < topPos + GRID_Y + gridRows() * 18;
        if (cellAt(mx, my) >= 0
                || ((tab() == TerminalTab.ENERGY || tab() == TerminalTab.ACCESS
                        || tab() == TerminalTab.DIAGNOSTICS) && overGrid)
                || (mx >= leftPos + GRID_X + COLS * 18 + 5 && mx < leftPos + GRID_X + COLS * 18 + 17)) {
            scrollbar.scroll(scrollY);
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // While the search is focused it takes every key but Escape, so typing never triggers
        // inventory or hotbar keys.
        if (search.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
            // Enter only unfocuses the box; the filter is already applied as the text changes.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) search.setFocused(false);
            else search.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Nullable
    public ItemStack ingredientUnderMouse(double mx, double my) {
        // Null off the grid or on non-item tabs, since entryAt rejects both.
        GridEntry e = entryAt(cellAt(mx, my));
        return e == null ? null : e.key().displayStack();
    }

    @Nullable
    public FluidStack fluidUnderMouse(double mx, double my) {
        FluidGridPayload.Entry f = fluidAt(cellAt(mx, my));
        // Gives one bucket's volume of the hovered fluid, or null when no fluid cell is under the
        // point.
        return f == null ? null : f.key().toStack(FluidType.BUCKET_VOLUME);
    }

    public Rect2i cellRect(double mx, double my) {
        // One cell per hover, like vanilla's slot under the cursor.
        int cell = cellAt(mx, my);
        // The point must be over a cell: when cellAt returns -1, the column comes out as -1 and
        // the row as 0.
        return new Rect2i(leftPos + GRID_X + (cell % COLS) * 18 + 1,
                topPos + GRID_Y + (cell / COLS) * 18 + 1, 16, 16);
    }
}
