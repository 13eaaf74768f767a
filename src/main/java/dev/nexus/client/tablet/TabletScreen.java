/*
 * Renders a handheld guide with a filterable page index on the left and the selected page's
 * article on the right, inside a drawn device frame. init sizes the frame and rebuilds the search
 * box. refreshNav filters TabletBook pages into the index, and layoutPage turns the current page's
 * JSON blocks into a flat list of fixed-height Row objects. Each frame, extractRenderState walks
 * those rows from the scroll offset. While drawing, rows record the hovered item stack and a link
 * hint in shared fields; these are cleared at the start of every frame and read at its end for
 * tooltips. Clicks find a row by summing heights the same way, and the row's "page:" or "item:"
 * insertion string goes to follow, which pushes the old page id onto a history stack that back
 * pops.
 */
package dev.nexus.client.tablet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.nexus.core.Recipes;
import dev.nexus.core.search.SearchText;
import dev.nexus.machine.MachineKind;
import dev.nexus.machine.MachineRecipe;
import dev.nexus.registry.NexusRecipes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.jetbrains.annotations.Nullable;

/**
 * The Nexus Tablet: a handheld guide screen. A searchable page index on the left, the article on
 * the right, and a device housing around it. Pages come from {@link TabletBook}.
 *
 * <p>Everything here is drawn with solid fills, text and item rendering.</p>
 */
public final class TabletScreen extends Screen {

    /**
     * BEZEL is the frame thickness between the outer device rectangle and the inner screen on
     * every side. NAV_W is the index column width, NAV_ROW the height of one index entry, and
     * TITLE_H the bar above the article.
     */
    private static final int BEZEL = 9;
    private static final int NAV_W = 112;
    private static final int NAV_ROW = 18;
    private static final int TITLE_H = 22;

    /**
     * Top and bottom of the inner screen's vertical gradient. LINE is reused for separators and
     * the search well underline.
     */
    private static final int SCREEN_TOP = 0xFF07141C;
    private static final int SCREEN_BOTTOM = 0xFF0B2230;
    private static final int LINE = 0xFF1D4552;
    private static final int SLOT_BG = 0xFF0C202B;
    private static final int SLOT_EDGE = 0xFF2D6170;

    /**
     * Handed back to setScreen when the tablet closes.
     */
    @Nullable private final Screen previous;
    /**
     * The constructor substitutes TabletBook.home() for a null start, so render and layout can use
     * page without a null check.
     */
    private TabletBook.Page page;
    /**
     * Holds page ids rather than Page objects, so back re-resolves each id and drops any that
     * TabletBook.page no longer finds. Used as a stack: push and pop both work at the head.
     */
    private final Deque<String> history = new ArrayDeque<>();

    // Layout, computed in init().
    private int x0, y0, w, h;         // outer device
    /**
     * The inner screen is the device inset by BEZEL on each side.
     */
    private int ix, iy, iw, ih;       // inner screen
    /**
     * The content column starts 8 px right of the index and ends 8 px before the inner right edge,
     * leaving room for the scrollbar drawn at iw - 4.
     */
    private int cx, cy, cw, ch;       // content column
    /**
     * Recreated on every init; null only before the first one.
     */
    @Nullable private EditBox search;
    /**
     * navScroll is the index, within nav, of the first entry drawn, not a pixel offset.
     */
    private List<TabletBook.Page> nav = List.of();
    private int navScroll;
    /**
     * scroll is a pixel offset into the article, and contentHeight is the sum of every row's
     * height, both maintained by layoutPage.
     */
    private final List<Row> rows = new ArrayList<>();
    private int scroll;
    private int contentHeight;
    /**
     * Per-frame hover state: reset at the top of extractRenderState, set by rows as they render,
     * and read at the end for the tooltip. Recipe.click also reads hovered, so a recipe click acts
     * on what the last rendered frame saw under the pointer.
     */
    private ItemStack hovered = ItemStack.EMPTY;
    /**
     * A link or button tooltip; shown only when no item stack is hovered.
     */
    @Nullable private Component hint;

    public TabletScreen(@Nullable Screen previous, @Nullable TabletBook.Page start) {
        super(Component.translatable("item.nexus_systems.tablet"));
        this.previous = previous;
        this.page = start != null ? start : TabletBook.home();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the tablet is open.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(previous);
    }

    @Override
    protected void init() {
        // The device fills the window minus a 10 px margin per side, capped at 420x260 and
        // centred. With a 480x300 GUI: w = 420, h = 260, x0 = 30, y0 = 20, iw = 402, ih = 242, cw
        // = 274, ch = 214.
        w = Math.min(this.width - 20, 420);
        h = Math.min(this.height - 20, 260);
        x0 = (this.width - w) / 2;
        y0 = (this.height - h) / 2;
        ix = x0 + BEZEL;
        iy = y0 + BEZEL;
        iw = w - BEZEL * 2;
        ih = h - BEZEL * 2;
        cx = ix + NAV_W + 8;
        cy = iy + TITLE_H + 2;
        cw = iw - NAV_W - 16;
        ch = ih - TITLE_H - 6;

        // init runs again on every resize, so the typed query is saved before the old EditBox is
        // replaced.
        String typed = search == null ? "" : search.getValue();
        search = new EditBox(this.font, ix + 6, iy + 6, NAV_W - 12, 10,
                Component.translatable("nexus_systems.tablet.search"));
        search.setBordered(false);
        search.setMaxLength(40);
        search.setTextColor(0xFFD8E4EC);
        search.setHint(Component.translatable("nexus_systems.tablet.search").withColor(0xFF5E7886));
        search.setValue(typed);
        // The responder is set after setValue, so restoring the query does not trigger a refilter;
        // the explicit refreshNav call below covers that.
        search.setResponder(s -> refreshNav());
        this.addRenderableWidget(search);
        refreshNav();
        // Wrapping depends on cw, so a resize must re-lay the article.
        layoutPage();
    }

    /** Rebuild the page index from the current query. */
    private void refreshNav() {
        // The query is folded with SearchText.fold before it is compared against each page's
        // searchText.
        String q = search == null ? "" : SearchText.fold(search.getValue());
        List<TabletBook.Page> out = new ArrayList<>();
        for (TabletBook.Page p : TabletBook.pages().values()) {
            // An empty query keeps every page, in the iteration order of TabletBook.pages().
            if (q.isEmpty() || pageMatches(p, q, false)) out.add(p);
        }
        // Forgiving fallback when the strict match found nothing.
        if (out.isEmpty() && !q.isEmpty()) {
            for (TabletBook.Page p : TabletBook.pages().values()) {
                if (pageMatches(p, q, true)) out.add(p);
            }
        }
        nav = out;
        // Clamps navScroll to [0, nav.size() - navFit()]. Example: 30 pages with navFit 12 allow
        // at most 18; if the filter leaves 5 pages, navScroll drops to 0. navFit reads ih, so init
        // must set the layout before this runs.
        navScroll = Math.max(0, Math.min(navScroll, Math.max(0, nav.size() - navFit())));
    }

    private static boolean pageMatches(TabletBook.Page p, String q, boolean forgiving) {
        String text = p.searchText();
        // Every space-separated word must match, so the words are combined with AND.
        for (String word : q.split(" ")) {
            boolean ok = forgiving ? SearchText.nearlyContains(text, word) : SearchText.contains(text, word);
            if (!ok) return false;
        }
        return true;
    }

    private int navFit() {
        // Whole index rows that fit below the 26 px search area: (242 - 26) / 18 = 12 for ih =
        // 242. It never returns less than 1.
        return Math.max(1, (ih - 26) / NAV_ROW);
    }

    // ------------------------------------------------------------------ navigation

    public void open(TabletBook.Page target) {
        // Reopening the current page leaves history and scroll untouched.
        if (target == page) return;
        history.push(page.id());
        page = target;
        scroll = 0;
        layoutPage();
    }

    private void back() {
        // Pops until an id resolves. With an empty history, nothing changes.
        while (!history.isEmpty()) {
            TabletBook.Page p = TabletBook.page(history.pop());
            if (p != null) {
                page = p;
                scroll = 0;
                layoutPage();
                return;
            }
        }
    }

    private void follow(@Nullable String insertion) {
        if (insertion == null) return;
        // "page:<id>" opens a page by id, and "item:<registry key>" opens whatever page
        // TabletBook.pageFor maps that item to. Both prefixes are five characters long; any target
        // that does not resolve is ignored.
        if (insertion.startsWith("page:")) {
            TabletBook.Page p = TabletBook.page(insertion.substring(5));
            if (p != null) open(p);
        } else if (insertion.startsWith("item:")) {
            TabletBook.Page p = TabletBook.pageFor(TabletBook.item(insertion.substring(5)));
            if (p != null) open(p);
        }
    }

    // ------------------------------------------------------------------ layout model

    /** One laid-out piece of an article. */
    private interface Row {
        /**
         * Heights are fixed after layout; render, hit testing and scrolling all rely on summing
         * them in list order.
         */
        int height();

        void render(GuiGraphicsExtractor g, int x, int y, int mx, int my);

        /**
         * Returns the insertion string for a click at (mx, my) when the row's top-left is (x, y),
         * or null if the click hits no link.
         */
        default @Nullable String click(int x, int y, double mx, double my) {
            return null;
        }
    }

    // ------------------------------------------------------------------ page layout

    private void layoutPage() {
        // Each block needs a string "t" naming its kind. Text kinds also read "s", and "li" reads
        // an integer "d". Unknown kinds fall to default and add nothing.
        rows.clear();
        for (JsonObject b : page.blocks()) {
            String t = b.get("t").getAsString();
            switch (t) {
                case "h1" -> {
                    // An h1 gets leading space only when it is not the first row, and a Rule goes
                    // under it.
                    if (!rows.isEmpty()) spacer(4);
                    text(b.get("s").getAsString(), 0, false, 0xFF6FE0EF, true);
                    rows.add(new Rule());
                }
                case "h2", "h3" -> {
                    spacer(5);
                    text(b.get("s").getAsString(), 0, false, 0xFF6FE0EF, true);
                    spacer(2);
                }
                case "p" -> {
                    text(b.get("s").getAsString(), 0, false, 0xFFD8E4EC, false);
                    spacer(4);
                }
                // Indent is 2 + 8 per depth level: d = 0 gives 2, d = 1 gives 10. text() then adds
                // 8 more for the bullet.
                case "li" -> text(b.get("s").getAsString(), 2 + 8 * b.get("d").getAsInt(), true, 0xFFD8E4EC, false);
                case "icons" -> {
                    List<Item> items = new ArrayList<>();
                    for (JsonElement e : b.getAsJsonArray("items")) items.add(TabletBook.item(e.getAsString()));
                    rows.add(new Icons(items));
                }
                case "recipe" -> rows.add(new Recipe(TabletBook.item(b.get("item").getAsString())));
                case "table" -> table(b);
                case "subpages" -> {
                    // Lists every page except the current one and the one with id "index", each
                    // written as {link:id|title} markup for TabletText.parse.
                    for (TabletBook.Page p : TabletBook.pages().values()) {
                        if (p == page || p.id().equals("index")) continue;
                        text("{link:" + p.id() + "|" + p.title() + "}", 2, true, 0xFFD8E4EC, false);
                    }
                }
                default -> {
                }
            }
        }
        // Recomputed after every rebuild. scroll is clamped because a resize or a shorter page can
        // leave the old offset past the new end.
        contentHeight = 0;
        for (Row r : rows) contentHeight += r.height();
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int maxScroll() {
        // The article starts 2 px below cy, so 4 px of slack leaves equal padding at both ends.
        // Example: contentHeight 300 and ch 214 give maxScroll 90.
        return Math.max(0, contentHeight - ch + 4);
    }

    private void spacer(int px) {
        rows.add(new Spacer(px));
    }

    /** Word-wrap {@code src} into 10px lines starting at {@code indent}. */
    private void text(String src, int indent, boolean bullet, int color, boolean heading) {
        // Heading bold is applied on top of whatever styles the parsed markup already set.
        MutableComponent comp = TabletText.parse(src, color);
        if (heading) comp = comp.withStyle(st -> st.withBold(true));
        // Available width is cw minus the indent, 8 px for a bullet and a 6 px right margin,
        // floored at 40 px. Example: cw 274 and a depth-1 bullet give 274 - 10 - 8 - 6 = 250.
        int room = cw - indent - (bullet ? 8 : 0) - 6;
        List<FormattedCharSequence> lines = font.split(comp, Math.max(40, room));
        for (int i = 0; i < lines.size(); i++) {
            // Only the first wrapped line draws the bullet; continuation lines share the same text
            // indent, so they align under it.
            rows.add(new Line(lines.get(i), indent + (bullet ? 8 : 0), bullet && i == 0));
        }
    }

    /** Lay out a {@code table} block: the first column fits its labels (up to 45%), the rest share the remainder. */
    private void table(JsonObject b) {
        // "rows" is an array of string arrays. cols is the widest row's length; shorter rows are
        // padded with empty cells below.
        List<List<String>> data = new ArrayList<>();
        int cols = 0;
        for (JsonElement r : b.getAsJsonArray("rows")) {
            List<String> cells = new ArrayList<>();
            for (JsonElement c : r.getAsJsonArray()) cells.add(c.getAsString());
            cols = Math.max(cols, cells.size());
            data.add(cells);
        }
        // With no cells at all, the table adds nothing, not even its spacers.
        if (cols == 0) return;
        int first = 0;
        // The first column fits its widest label plus 6 px, capped at 45% of cw - 6. The others
        // split the rest evenly by integer division. Example: cw 274 gives a cap of 268 * 45 / 100
        // = 120. A widest label of 70 px gives 76, and with 3 columns each other column gets (268
        // - 76) / 2 = 96.
        for (List<String> r : data) if (!r.isEmpty()) first = Math.max(first, font.width(TabletText.parse(r.get(0), 0xFFD8E4EC)));
        int[] widths = new int[cols];
        widths[0] = Math.min(first + 6, (cw - 6) * 45 / 100);
        // With a single column this loop does not run, so cols - 1 is never zero as a divisor.
        for (int c = 1; c < cols; c++) widths[c] = (cw - 6 - widths[0]) / (cols - 1);
        spacer(2);
        for (int r = 0; r < data.size(); r++) {
            List<List<FormattedCharSequence>> cells = new ArrayList<>();
            int lines = 1;
            for (int c = 0; c < cols; c++) {
                String s = c < data.get(r).size() ? data.get(r).get(c) : "";
                // Row 0 is the header, drawn bold in the accent colour. Each row's height is its
                // tallest cell's line count * 10 + 4, and odd rows are shaded.
                MutableComponent comp = TabletText.parse(s, r == 0 ? 0xFF6FE0EF : 0xFFD8E4EC);
                if (r == 0) comp = comp.withStyle(st -> st.withBold(true));
                // Cells wrap to their column width minus 6 px padding, but never narrower than 20
                // px.
                List<FormattedCharSequence> split = font.split(comp, Math.max(20, widths[c] - 6));
                cells.add(split);
                lines = Math.max(lines, split.size());
            }
            rows.add(new TableRow(cells, widths, lines * 10 + 4, r == 0, r % 2 == 1));
        }
        spacer(5);
    }

    // ------------------------------------------------------------------ row kinds

    private final class Spacer implements Row {
        /**
         * A blank vertical gap that draws nothing.
         */
        private final int px;

        Spacer(int px) {
            this.px = px;
        }

        @Override
        public int height() {
            return px;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
        }
    }

    /**
     * A 5 px row: a solid accent line with a translucent line under it, spanning cw - 6 to match
     * the text margin.
     */
    private final class Rule implements Row {
        @Override
        public int height() {
            return 5;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
            g.fillGradient(x, y + 1, x + cw - 6, y + 2, 0xFF3FC9DA, 0xFF3FC9DA);
            g.fill(x, y + 2, x + cw - 6, y + 3, 0x553FC9DA);
        }
    }

    /**
     * One wrapped 10 px text line. indent already includes the bullet's 8 px, so the bullet square
     * sits 6 to 3 px left of the text.
     */
    private final class Line implements Row {
        private final FormattedCharSequence line;
        private final int indent;
        private final boolean bullet;

        Line(FormattedCharSequence line, int indent, boolean bullet) {
            this.line = line;
            this.indent = indent;
            this.bullet = bullet;
        }

        @Override
        public int height() {
            return 10;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
            if (bullet) g.fill(x + indent - 6, y + 3, x + indent - 3, y + 6, 0xFF3FC9DA);
            g.text(font, line, x + indent, y + 1, 0xFFD8E4EC, false);
            // The hint appears whenever the pointer is over a styled run that carries an
            // insertion, whichever prefix that insertion uses.
            if (styleAt(x, y, mx, my) != null) hint = Component.translatable("nexus_systems.tablet.open_page");
        }

        private @Nullable String styleAt(int x, int y, double mx, double my) {
            // The pointer must lie within the row's 10 px band and right of the text start; its
            // offset from the text start goes to styleAtWidth.
            if (my < y || my >= y + 10 || mx < x + indent) return null;
            Style style = styleAtWidth(line, (int) (mx - x - indent));
            return style == null ? null : style.getInsertion();
        }

        @Override
        public @Nullable String click(int x, int y, double mx, double my) {
            return styleAt(x, y, mx, my);
        }
    }

    /**
     * A strip of item slots spaced every 22 px. Hovering feeds the tooltip, and a click yields an
     * "item:" link that follow resolves to that item's page.
     */
    private final class Icons implements Row {
        private final List<Item> items;

        Icons(List<Item> items) {
            this.items = items;
        }

        @Override
        public int height() {
            return 24;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
            for (int i = 0; i < items.size(); i++) {
                int ax = x + 2 + i * 22;
                slot(g, ax, y + 3, 18);
                ItemStack s = new ItemStack(items.get(i));
                g.item(s, ax + 1, y + 4);
                if (mx >= ax && mx < ax + 18 && my >= y + 3 && my < y + 21) hovered = s;
            }
        }

        @Override
        public @Nullable String click(int x, int y, double mx, double my) {
            for (int i = 0; i < items.size(); i++) {
                int ax = x + 2 + i * 22;
                if (mx >= ax && mx < ax + 18 && my >= y + 3 && my < y + 21) {
                    // The registry key's string form is the namespaced id that TabletBook.item and
                    // pageFor read back in follow.
                    return "item:" + BuiltInRegistries.ITEM.getKey(items.get(i));
                }
            }
            return null;
        }
    }

    /**
     * A recipe drawn either as a crafting grid or as machine inputs -> machine -> result.
     * Every ingredient slot cycles through its matching items and is itself a link.
     */
    private final class Recipe implements Row {
        /**
         * All recipe lookup happens once, in the constructor, when the page is laid out; render
         * only reads the fields found.
         */
        private final Item item;
        /** Non-null for a crafting recipe: the ingredient grid, {@code gridW} cells wide (null = empty cell). */
        @Nullable private final List<Ingredient> grid;
        private final int gridW;
        /** Non-null for a machine recipe: drawn as inputs -> machine -> result. */
        @Nullable private final MachineRecipe machine;
        private final ItemStack result;

        Recipe(Item item) {
            this.item = item;
            List<Ingredient> foundGrid = null;
            // 3 is the default width, so a shapeless ingredient list fills the 3x3 display row by
            // row.
            int foundW = 3;
            MachineRecipe foundMachine = null;
            ItemStack out = new ItemStack(item);
            // With no client level loaded, nothing is found and the row shows the no_recipe text.
            ClientLevel level = TabletScreen.this.minecraft.level;
            if (level != null) {
                // The first crafting recipe whose result is this item wins. Its result stack
                // replaces out, so the shown count matches the recipe.
                for (RecipeHolder<CraftingRecipe> holder :
                        Recipes.byType(level, RecipeType.CRAFTING)) {
                    ItemStack r = Recipes.result(holder.value(), level);
                    if (!r.is(item)) continue;
                    out = r;
                    if (holder.value() instanceof ShapedRecipe shaped) {
                        // The shaped grid, laid out getWidth() cells per row.
                        foundGrid = new ArrayList<>();
                        for (Optional<Ingredient> ing : shaped.getIngredients()) {
                            // Empty grid positions become null entries, which cycle() draws as
                            // empty slots.
                            foundGrid.add(ing.orElse(null));
                        }
                        foundW = shaped.getWidth();
                    } else {
                        foundGrid = new ArrayList<>(Recipes.ingredients(holder.value()));
                    }
                    break;
                }
                // Machine recipes are searched only when no crafting recipe matched. MachineKind
                // declaration order decides precedence, and both loops stop at the first match.
                if (foundGrid == null) {
                    for (MachineKind kind : MachineKind.values()) {
                        for (RecipeHolder<MachineRecipe> holder :
                                Recipes.byType(level, NexusRecipes.machineType(kind))) {
                            if (!holder.value().result().is(item)) continue;
                            foundMachine = holder.value();
                            out = holder.value().result();
                            break;
                        }
                        if (foundMachine != null) break;
                    }
                }
            }
            this.grid = foundGrid;
            this.gridW = foundW;
            this.machine = foundMachine;
            this.result = out;
        }

        @Override
        public int height() {
            // A crafting grid needs three 19 px rows plus margins, 62 px in all; the machine
            // layout and the no_recipe text fit in 30.
            return grid != null ? 62 : 30;
        }

        /** The cycling display stack for one ingredient, advancing once per ~1.2s. */
        private ItemStack cycle(@Nullable Ingredient ing) {
            if (ing == null) return ItemStack.EMPTY;
            List<ItemStack> options = Recipes.stacks(ing);
            if (options.isEmpty()) return ItemStack.EMPTY;
            // Picks option (ms / 1200) % size. Example: 3 options at 5000 ms gives 5000 / 1200 =
            // 4, and 4 % 3 = 1, the second option. Every slot shares the clock, so they all step
            // together.
            return options.get((int) ((System.currentTimeMillis() / 1200) % options.size()));
        }

        /**
         * The slot frame is drawn even for an empty stack, so empty grid cells still show as
         * slots. itemDecorations draws the stack count.
         */
        private void item(GuiGraphicsExtractor g, ItemStack s, int ax, int ay, int mx, int my) {
            slot(g, ax, ay, 18);
            if (s.isEmpty()) return;
            g.item(s, ax + 1, ay + 1);
            g.itemDecorations(font, s, ax + 1, ay + 1);
            if (mx >= ax && mx < ax + 18 && my >= ay && my < ay + 18) hovered = s;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
            if (grid != null) {
                for (int i = 0; i < 9; i++) {
                    int gx = i % 3, gy = i / 3;
                    // Map display cells onto the recipe's real grid; cells outside it
                    // are empty on purpose.
                    int index = gx < gridW ? gy * gridW + gx : -1;
                    // Example: a 2-wide shaped recipe with 4 ingredients. Cell (1,1) maps to 1 * 2
                    // + 1 = 3. Column 2 gets -1, and row 2 gets indices 4 and 5, which are at or
                    // past grid.size(); all of these draw empty.
                    ItemStack s = index < 0 || index >= grid.size() ? ItemStack.EMPTY : cycle(grid.get(index));
                    item(g, s, x + 4 + gx * 19, y + 2 + gy * 19, mx, my);
                }
                // The arrow and result line up with the middle grid row.
                arrow(g, x + 68, y + 25);
                item(g, result, x + 92, y + 21, mx, my);
            } else if (machine != null) {
                int ax = x + 4;
                for (MachineRecipe.Input in : machine.inputs()) {
                    // copyWithCount makes the slot show how many of the input the machine needs.
                    ItemStack s = cycle(in.ingredient()).copyWithCount(in.count());
                    item(g, s, ax, y + 6, mx, my);
                    ax += 21;
                }
                // The switch expression covers every MachineKind constant, mapping each to the
                // item path of its machine block.
                String device = switch (machine.kind()) {
                    case REFINING -> "refiner";
                    case PRESSING -> "chip_press";
                    case INFUSING -> "infuser";
                };
                ItemStack dev = new ItemStack(TabletBook.item("nexus_systems:" + device));
                // The machine icon is drawn without a slot frame and hit-tested as a 16 px box.
                g.item(dev, ax + 6, y + 1);
                // Clicking the machine drawing opens the Tablet's own article about it.
                if (mx >= ax + 6 && mx < ax + 22 && my >= y + 1 && my < y + 17) hovered = dev;
                arrow(g, ax + 4, y + 18);
                item(g, result, ax + 30, y + 6, mx, my);
            } else {
                g.text(font, Component.translatable("nexus_systems.tablet.no_recipe"),
                        x + 4, y + 10, 0xFF8A9AA8, false);
            }
        }

        @Override
        public @Nullable String click(int x, int y, double mx, double my) {
            // Does no hit test of its own: it links to whatever the last frame left in hovered,
            // unless that is empty or this row's own item.
            return !hovered.isEmpty() && !hovered.is(item) ? "item:" + BuiltInRegistries.ITEM.getKey(hovered.getItem()) : null;
        }
    }

    /**
     * cells holds the wrapped lines per column. widths is the array shared by every row of one
     * table, and height was fixed by table().
     */
    private final class TableRow implements Row {
        private final List<List<FormattedCharSequence>> cells;
        private final int[] widths;
        private final int height;
        private final boolean header;
        private final boolean shaded;

        TableRow(List<List<FormattedCharSequence>> cells, int[] widths, int height, boolean header, boolean shaded) {
            this.cells = cells;
            this.widths = widths;
            this.height = height;
            this.header = header;
            this.shaded = shaded;
        }

        @Override
        public int height() {
            return height;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
            int right = x + cw - 6;
            // Header rows get an accent fill and odd rows a faint one; every row gets a divider on
            // its bottom pixel.
            if (header) g.fill(x, y, right, y + height, 0x553FC9DA);
            else if (shaded) g.fill(x, y, right, y + height, 0x22FFFFFF);
            g.fill(x, y + height - 1, right, y + height, 0x332D6170);
            int cx0 = x;
            for (int c = 0; c < cells.size(); c++) {
                int ly = y + 2;
                for (FormattedCharSequence l : cells.get(c)) {
                    g.text(font, l, cx0 + 3, ly + 1, 0xFFD8E4EC, false);
                    // Sets the link hint when the pointer is on a line whose style under it
                    // carries an insertion.
                    if (mx >= cx0 + 3 && my >= ly && my < ly + 10) {
                        Style st = styleAtWidth(l, mx - cx0 - 3);
                        if (st != null && st.getInsertion() != null) hint = Component.translatable("nexus_systems.tablet.open_page");
                    }
                    ly += 10;
                }
                cx0 += widths[c];
            }
        }

        @Override
        public @Nullable String click(int x, int y, double mx, double my) {
            int cx0 = x;
            for (int c = 0; c < cells.size(); c++) {
                if (mx >= cx0 && mx < cx0 + widths[c]) {
                    int line = (int) (my - y - 2) / 10;
                    if (line < 0 || line >= cells.get(c).size()) return null;
                    // The 3 px offset matches the x where render draws cell text.
                    Style st = styleAtWidth(cells.get(c).get(line), (int) (mx - cx0 - 3));
                    return st == null ? null : st.getInsertion();
                }
                cx0 += widths[c];
            }
            return null;
        }
    }

    // ------------------------------------------------------------------ drawing

    /** An inventory-style slot: dark face, one-pixel edge. Solid fills only. */
    private static void slot(GuiGraphicsExtractor g, int x, int y, int size) {
        // The edge fill covers the whole square, then the face is drawn 1 px inside it.
        g.fill(x, y, x + size, y + size, SLOT_EDGE);
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, SLOT_BG);
    }

    /** A small pixel arrow pointing at a recipe result. */
    private static void arrow(GuiGraphicsExtractor g, int x, int y) {
        // A 14x2 shaft, then four 1 px columns whose spans shrink from 8 to 6, 4 and 2 px to form
        // the head.
        g.fill(x, y + 3, x + 14, y + 5, 0xFF3FC9DA);
        for (int i = 0; i < 4; i++) {
            g.fill(x + 14 + i, y + i, x + 15 + i, y + 8 - i, 0xFF3FC9DA);
        }
    }

    /** A filled rounded rect by stacking offset fills. */
    private static void rounded(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Three overlapping fills cut the corners: a full-height band inset 3 px, a 1 px-inset
        // band, and a full-width band inset 3 px vertically.
        g.fill(x + 3, y, x + w - 3, y + h, color);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, color);
        g.fill(x, y + 3, x + w, y + h - 3, color);
    }

    /**
     * Later fills paint over earlier ones, so the outline, body and bevel must be drawn in this
     * order.
     */
    private void drawDevice(GuiGraphicsExtractor g) {
        // Housing: rounded chassis, lit bevel top-left, shadow bottom-right, lens.
        rounded(g, x0 - 1, y0 - 1, w + 2, h + 2, 0xFF07090C); // outline
        rounded(g, x0, y0, w, h, 0xFF2B313A); // body
        g.fill(x0 + 4, y0 + 1, x0 + w - 4, y0 + 2, 0xFF4A535F); // lit top edge
        g.fill(x0 + 1, y0 + 4, x0 + 2, y0 + h - 4, 0xFF3D4550);
        g.fill(x0 + 4, y0 + h - 2, x0 + w - 4, y0 + h - 1, 0xFF181C22); // shadow
        g.fill(x0 + w - 2, y0 + 4, x0 + w - 1, y0 + h - 4, 0xFF1D2229);
        // Lens dot at the top centre.
        g.fill(x0 + w / 2 - 1, y0 + 3, x0 + w / 2 + 2, y0 + 6, 0xFF0B0E12);
        g.fill(x0 + w / 2, y0 + 4, x0 + w / 2 + 1, y0 + 5, 0xFF3FC9DA);
        // Inner screen with faint scanlines.
        g.fill(ix - 1, iy - 1, ix + iw + 1, iy + ih + 1, 0xFF040608);
        g.fillGradient(ix, iy, ix + iw, iy + ih, SCREEN_TOP, SCREEN_BOTTOM);
        // A low-alpha scanline every 3 px across the inner screen.
        for (int y = iy + 1; y < iy + ih; y += 3) g.fill(ix, y, ix + iw, y + 1, 0x0C6FE0EF);
        // Panel separator between nav and content.
        g.fill(ix + NAV_W, iy + 4, ix + NAV_W + 1, iy + ih - 4, LINE);
        // Search well.
        g.fill(ix + 4, iy + 4, ix + NAV_W - 4, iy + 18, 0xFF061017);
        g.fill(ix + 4, iy + 17, ix + NAV_W - 4, iy + 18, LINE);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // Cleared before any row renders, since rows only ever set these fields.
        hovered = ItemStack.EMPTY;
        hint = null;
        this.extractTransparentBackground(g);
        drawDevice(g);

        // --- page index -------------------------------------------------------------
        int ny = iy + TITLE_H;
        // The scissor clips the index to its column, cutting off a partly visible last entry.
        g.enableScissor(ix, ny, ix + NAV_W, iy + ih - 2);
        // Draws one entry past navFit() so the partly visible row at the bottom still appears.
        for (int i = navScroll; i < nav.size() && i < navScroll + navFit() + 1; i++) {
            TabletBook.Page p = nav.get(i);
            int ry = ny + (i - navScroll) * NAV_ROW;
            boolean selected = p == page;
            boolean over = mx >= ix && mx < ix + NAV_W && my >= ry && my < ry + NAV_ROW;
            if (selected) {
                g.fill(ix + 2, ry, ix + NAV_W - 2, ry + NAV_ROW - 1, 0x403FC9DA);
                g.fill(ix + 2, ry, ix + 4, ry + NAV_ROW - 1, 0xFF3FC9DA);
            } else if (over) {
                g.fill(ix + 2, ry, ix + NAV_W - 2, ry + NAV_ROW - 1, 0x22FFFFFF);
            }
            // Pages that have a parent are indented 8 px.
            int indent = p.parent() == null ? 0 : 8;
            g.item(p.icon(), ix + 6 + indent, ry + 1);
            String title = p.title();
            int room = NAV_W - 30 - indent;
            // Long titles are cut to fit with an ellipsis. Example: an indented entry has 112 - 30
            // - 8 = 74 px, minus the ellipsis width.
            if (font.width(title) > room) title = font.plainSubstrByWidth(title, room - font.width("\u2026")) + "\u2026";
            g.text(font, title, ix + 25 + indent, ry + 5, selected ? 0xFF6FE0EF : 0xFFD8E4EC, false);
        }
        if (nav.isEmpty()) {
            g.text(font, Component.translatable("nexus_systems.tablet.empty"), ix + 6, ny + 4, 0xFF8A9AA8, false);
        }
        g.disableScissor();

        // --- title bar ---------------------------------------------------------------
        g.item(page.icon(), cx, iy + 4);
        g.text(font, Component.literal(page.title()).withStyle(st -> st.withBold(true)), cx + 20, iy + 8, 0xFF6FE0EF, false);
        // Back is drawn dimmed and ignores hover while history is empty; home is always active.
        button(g, backRect(), "\u2190", !history.isEmpty(), mx, my, "nexus_systems.tablet.back");
        button(g, homeRect(), "\u2302", true, mx, my, "nexus_systems.tablet.home");
        g.fill(cx, iy + TITLE_H, ix + iw - 4, iy + TITLE_H + 1, LINE);

        // --- article -----------------------------------------------------------------
        g.enableScissor(cx, cy, cx + cw, cy + ch);
        // Rows start 2 px below cy, shifted up by scroll. Only rows overlapping the view are
        // drawn, but y advances past every row, so positions match the walk in mouseClicked.
        int y = cy + 2 - scroll;
        for (Row r : rows) {
            if (y + r.height() >= cy && y < cy + ch) {
                // Outside the content column the pointer is reported at x = -1000, so no row finds
                // a hover.
                r.render(g, cx, y, inContent(mx, my) ? mx : -1000, my);
            }
            y += r.height();
        }
        g.disableScissor();
        // Slim scrollbar.
        if (maxScroll() > 0) {
            // The thumb height is ch² / contentHeight, at least 12 px, and its position is
            // proportional to scroll. Example: ch 214 and content 400 give 114 px; maxScroll is
            // 190, so scroll 95 puts the thumb at cy + 100 * 95 / 190 = cy + 50.
            int barH = Math.max(12, ch * ch / Math.max(1, contentHeight));
            int barY = cy + (ch - barH) * scroll / maxScroll();
            g.fill(ix + iw - 4, cy, ix + iw - 2, cy + ch, 0x221D4552);
            g.fill(ix + iw - 4, barY, ix + iw - 2, barY + barH, 0xFF2D8FA0);
        }

        // The superclass draws the registered widgets, including the search box, over the device
        // frame.
        super.extractRenderState(g, mx, my, partialTick);

        // Item tooltips take precedence over link hints.
        if (!hovered.isEmpty()) {
            List<Component> lines = new ArrayList<>(getTooltipFromItem(minecraft, hovered));
            // The extra line appears only when the item has a page and that page is not the one
            // already open.
            if (TabletBook.pageFor(hovered.getItem()) != null && TabletBook.pageFor(hovered.getItem()) != page) {
                lines.add(Component.translatable("nexus_systems.tablet.open_page").withColor(0xFF6FE0EF));
            }
            g.setComponentTooltipForNextFrame(font, lines, mx, my);
        } else if (hint != null) {
            g.setTooltipForNextFrame(font, hint, mx, my);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // The background is drawn in extractRenderState.
    }

    // ------------------------------------------------------------------ input

    private int[] backRect() {
        // Rectangles are {x, y, width, height}; back sits 16 px left of home.
        return new int[] {ix + iw - 34, iy + 5, 13, 13};
    }

    private int[] homeRect() {
        return new int[] {ix + iw - 18, iy + 5, 13, 13};
    }

    private void button(GuiGraphicsExtractor g, int[] r, String label, boolean active, int mx, int my, String tooltip) {
        // Hover requires active, so a disabled button shows neither highlight nor hint.
        boolean over = active && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
        g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], over ? 0xFF3FC9DA : 0xFF1D4552);
        g.fill(r[0] + 1, r[1] + 1, r[0] + r[2] - 1, r[1] + r[3] - 1, over ? 0xFF13505C : 0xFF0A1C25);
        g.centeredText(font, label, r[0] + r[2] / 2 + 1, r[1] + 3, active ? 0xFFD8E4EC : 0xFF3B5562);
        if (over) hint = Component.translatable(tooltip);
    }

    private boolean inContent(double mx, double my) {
        return mx >= cx && mx < cx + cw && my >= cy && my < cy + ch;
    }

    private static boolean in(int[] r, double mx, double my) {
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        int button = event.button();
        // Button 3 goes back from anywhere, before widgets get a chance at the click.
        if (button == 3) { // mouse back
            back();
            return true;
        }
        // Widgets, including the search box, get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (button != 0) return false;
        if (in(backRect(), mx, my)) {
            back();
            return true;
        }
        if (in(homeRect(), mx, my)) {
            open(TabletBook.home());
            return true;
        }
        int ny = iy + TITLE_H;
        // Any left click in the index column is consumed. The row is derived from the pointer's y,
        // and space below the last entry opens nothing.
        if (mx >= ix && mx < ix + NAV_W && my >= ny && my < iy + ih) {
            int i = navScroll + (int) (my - ny) / NAV_ROW;
            if (i >= 0 && i < nav.size()) open(nav.get(i));
            return true;
        }
        if (inContent(mx, my)) {
            // The same top-down height walk as render. A click on a row with no link is still
            // consumed.
            int y = cy + 2 - scroll;
            for (Row r : rows) {
                if (my >= y && my < y + r.height()) {
                    follow(r.click(cx, y, mx, my));
                    return true;
                }
                y += r.height();
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Left of the index's right edge, each wheel notch moves the index one entry. Elsewhere
        // the article moves 14 px per unit: scrollY = 1 subtracts 14 from scroll.
        if (mx < ix + NAV_W) {
            navScroll = Math.max(0, Math.min(Math.max(0, nav.size() - navFit()), navScroll - (int) Math.signum(scrollY)));
        } else {
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (scrollY * 14)));
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // While the search box has focus, every key except 256 goes to it and is consumed, whether
        // or not the box used it.
        if (search != null && search.isFocused() && key != 256) {
            if (!search.keyPressed(event)) {
                // swallow everything else so typed letters never trigger hotbar/inventory keys
            }
            return true;
        }
        // Backspace reaches here only when the search box is unfocused, so it navigates back
        // instead of editing.
        if (key == 259 /* backspace */) {
            back();
            return true;
        }
        return super.keyPressed(event);
    }

    // ------------------------------------------------------------------ helpers

    /** The style under a horizontal pixel offset within one wrapped line. */
    private @Nullable Style styleAtWidth(FormattedCharSequence line, int x) {
        // Adds up glyph widths one code point at a time and returns the style of the first glyph
        // whose right edge passes x, or null past the end of the line. Example: with 6 px glyphs
        // and x = 13, the running widths are 6, 12, 18, so the third glyph's style is returned.
        if (x < 0) return null;
        StringSplitter splitter = font.getSplitter();
        float[] width = {0};
        Style[] hit = {null};
        line.accept((index, style, codepoint) -> {
            width[0] += splitter.stringWidth(FormattedCharSequence.codepoint(codepoint, style));
            if (width[0] <= x) return true;
            hit[0] = style;
            return false;
        });
        return hit[0];
    }
}
