/*
 * Shows the recipe entries from `menu.recipes()` as an eight-row scrolling list, filtered by a
 * search box, and sends action packets for the menu's container when rows or bulk buttons are
 * clicked. `init` sends action 0 with no ids. From then on, `refresh` runs at the start of every
 * render and rebuilds `visible` only when the menu's recipe version or the normalized query has
 * changed. Drawing, hover highlight, tooltip and click handling all go through `rowAt`, which maps
 * mouse coordinates to an index into `visible` using the scrollbar offset. A row click sends 2 for
 * an enabled entry and 1 for a disabled one; the bulk buttons send those same codes for every
 * filtered row that needs the change.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.Scrollbar;
import dev.nexus.core.search.SearchText;
import dev.nexus.menu.PatternProviderMenu;
import dev.nexus.net.AutoRecipesActionPayload;
import dev.nexus.net.AutoRecipesPayload;
import dev.nexus.net.AutoRecipesPayload.Entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Searchable per-machine recipe whitelist browser; rows toggle on click and `enable/disable all` acts on the filtered set. */
public final class RecipeListScreen extends PopupScreen<PatternProviderMenu> {
    /**
     * ROW is the row height in pixels and ROWS the number of rows shown, so the list area is 8 ×
     * 20 = 160 pixels tall; LIST_X and LIST_Y offset it from the panel origin.
     */
    private static final int ROW = 20, ROWS = 8, LIST_X = 8, LIST_Y = 36, LIST_W = 206;

    private EditBox search;
    private final Scrollbar scroll = new Scrollbar();
    /**
     * These are the filtered entries that rows, hover and clicks index into; refresh replaces the
     * whole list rather than editing it.
     */
    private List<Entry> visible = List.of();
    /**
     * These hold the recipe version and normalized query that `visible` was last built from;
     * refresh compares them to decide whether to rebuild.
     */
    private int seenVersion = -1;
    private String seenQuery = "";

    public RecipeListScreen(Screen parent, PatternProviderMenu menu) {
        super(parent, menu, Component.translatable("nexus_systems.gui.recipes.title"), 236, 226);
    }

    @Override
    protected void init() {
        super.init();
        // The box sits inside the 118×12 field frame that render draws at top + 19, which is why
        // it has no border of its own.
        search = new EditBox(font, left + LIST_X + 3, top + 21, 112, 9, Component.translatable("nexus_systems.gui.search"));
        search.setBordered(false);
        search.setMaxLength(64);
        search.setTextColor(0xFFE6EDF3);
        search.setHint(Component.translatable("nexus_systems.gui.search").withStyle(ChatFormatting.DARK_GRAY));
        addRenderableWidget(search);
        // The three buttons share one row, 22 pixels above the panel's bottom edge.
        int by = top + panelHeight - 22;
        addRenderableWidget(Button.builder(Component.translatable("nexus_systems.gui.back"), b -> onClose())
                .bounds(left + 8, by, 60, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("nexus_systems.gui.recipes.enable_all"),
                b -> sendAll(1)).bounds(left + 72, by, 76, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("nexus_systems.gui.recipes.disable_all"),
                b -> sendAll(2)).bounds(left + 152, by, 76, 16).build());
        // The scrollbar sits 2 pixels right of the list, and its height of ROWS * ROW + 2 = 162
        // matches the list frame drawn in render.
        scroll.setBounds(left + LIST_X + LIST_W + 2, top + LIST_Y - 1, ROWS * ROW + 2);
        // `init` creates a fresh, empty search box, so resetting the version forces the next
        // refresh with data to rebuild `visible` against it.
        seenVersion = -1;
        send(0, List.of());
    }

    private void send(int action, List<String> ids) {
        ClientPacketDistributor.sendToServer(
                new AutoRecipesActionPayload(menu.containerId, action, ids));
    }

    /** Bulk toggle applies with the current filter: only rows not already in target state are affected. */
    private void sendAll(int action) {
        List<String> ids = new ArrayList<>();
        for (Entry e : visible) if (e.enabled() != (action == 1)) ids.add(e.id());
        // No packet is sent when every filtered row is already in the target state.
        if (ids.isEmpty()) return;
        // Ids go out in chunks of at most 4096 per packet; for example, 9000 ids become packets of
        // 4096, 4096 and 808.
        for (int i = 0; i < ids.size(); i += 4096)
            send(action, ids.subList(i, Math.min(ids.size(), i + 4096)));
    }

    private void refresh() {
        AutoRecipesPayload data = menu.recipes();
        // Lower-casing and trimming mean that a change of case or surrounding spaces alone does
        // not trigger a rebuild.
        String query = search.getValue().toLowerCase(Locale.ROOT).trim();
        // Rebuild the filtered list only when the payload version or the query changed.
        if (data == null || (seenVersion == menu.recipesVersion() && query.equals(seenQuery))) return;
        // While `data` is null, the early return keeps `visible` and `seenVersion` unchanged, so a
        // rebuild happens once a payload arrives.
        seenVersion = menu.recipesVersion();
        seenQuery = query;
        List<Entry> list = new ArrayList<>();
        // An empty folded query skips the filter, so every entry is kept.
        String folded = SearchText.fold(query);
        for (Entry e : data.entries()) {
            if (!folded.isEmpty() && !matches(e, folded, false)) continue;
            list.add(e);
        }
        if (list.isEmpty() && !folded.isEmpty()) {
            // Forgiving fallback, used only when the exact search matched nothing.
            for (Entry e : data.entries()) if (matches(e, folded, true)) list.add(e);
        }
        visible = list;
        // The scroll range is the entry count minus the eight shown rows; with 30 entries, the
        // maximum offset is 22, and the last page shows entries 22 to 29. Fewer than eight entries
        // give a negative value.
        scroll.setMax(list.size() - ROWS);
    }

    /**
     * Builds the text "output / input / input…" from hover names, folds it, and requires every
     * space-separated word of the query to be found in it, either exactly or, in forgiving mode,
     * by `nearlyContains`.
     */
    private static boolean matches(Entry e, String folded, boolean forgiving) {
        StringBuilder names = new StringBuilder(e.output().getHoverName().getString());
        for (ItemStack in : e.inputs()) names.append(" / ").append(in.getHoverName().getString());
        String text = SearchText.fold(names.toString());
        for (String word : folded.split(" ")) {
            boolean ok = forgiving ? SearchText.nearlyContains(text, word)
                                   : SearchText.contains(text, word);
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Converts the mouse position to list-relative pixels and returns -1 outside the 206×160 area.
     * Inside it, adds the scroll offset to the row under the cursor; for example, y = 45 with
     * scroll 3 gives 3 + 2 = 5. Returns -1 for blank space below the last entry.
     */
    private int rowAt(double mx, double my) {
        int x = (int) mx - left - LIST_X, y = (int) my - top - LIST_Y;
        if (x < 0 || y < 0 || x >= LIST_W || y >= ROWS * ROW) return -1;
        int index = scroll.value() + y / ROW;
        return index < visible.size() ? index : -1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Refreshing first means the rows drawn and the hover index used this frame come from the
        // same `visible` list.
        refresh();
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        AutoRecipesPayload data = menu.recipes();
        Component machine = data == null ? Component.empty() : data.machine();
        // The title is joined with the machine name and cut to the panel width minus 16.
        String title = this.title.getString() + ": " + machine.getString();
        g.text(font, font.plainSubstrByWidth(title, panelWidth - 16), left + LIST_X, top + 7, 0xFF404040, false);
        NexusGui.field(g, left + LIST_X, top + 19, 118, 12);
        // These counts cover all entries in the payload, not only the filtered rows.
        long on = data == null ? 0 : data.entries().stream().filter(Entry::enabled).count();
        int total = data == null ? 0 : data.entries().size();
        NexusGui.textRight(g, font,
                Component.translatable("nexus_systems.gui.recipes.count", on, total).getString(),
                left + panelWidth - 8, top + 21, 0xFF404040);

        int lx = left + LIST_X, ly = top + LIST_Y;
        NexusGui.screen(g, lx - 1, ly - 1, LIST_W + 2, ROWS * ROW + 2);
        scroll.render(g);
        int hovered = rowAt(mouseX, mouseY);
        for (int r = 0; r < ROWS; r++) {
            int index = scroll.value() + r;
            if (index >= visible.size()) break;
            Entry e = visible.get(index);
            int y = ly + r * ROW;
            if (index == hovered) g.fill(lx, y, lx + LIST_W, y + ROW, 0x303FD2E4);
            g.text(font, e.enabled() ? "✔" : "✖", lx + 4, y + 6,
                    e.enabled() ? 0xFF5FD35F : 0xFFE04848, false);
            int x = lx + 14;
            // At most two input icons are drawn, 17 pixels apart; further inputs are summarized,
            // so five inputs show two icons and then "+3".
            for (int i = 0; i < Math.min(2, e.inputs().size()); i++) {
                g.item(e.inputs().get(i), x, y + 2);
                g.itemDecorations(font, e.inputs().get(i), x, y + 2);
                x += 17;
            }
            if (e.inputs().size() > 2) {
                g.text(font, "+" + (e.inputs().size() - 2), x, y + 6, 0xFF8A94A3, false);
                x += 12;
            }
            g.text(font, "→", x + 1, y + 6, 0xFF8A94A3, false);
            x += 10;
            g.item(e.output(), x, y + 2);
            g.itemDecorations(font, e.output(), x, y + 2);
            x += 20;
            // The name is clipped to the width left between the current x and the list's right
            // edge, minus 4.
            String name = font.plainSubstrByWidth(e.output().getHoverName().getString(),
                    lx + LIST_W - x - 4);
            g.text(font, name, x, y + 6, e.enabled() ? 0xFFE6EDF3 : 0xFF8A94A3, false);
            // Disabled rows get a translucent overlay drawn after their contents, leaving the
            // 12-pixel status mark column uncovered.
            if (!e.enabled()) g.fill(lx + 12, y + 1, lx + LIST_W, y + ROW - 1, 0x60101318);
        }
        // With no payload, a calculating message is shown. With a payload but no visible rows, the
        // "none" text appears when there are no entries at all, and the empty text when the search
        // filtered everything out.
        if (data == null) g.centeredText(font, Component.translatable("nexus_systems.gui.plan.calculating"),
                lx + LIST_W / 2, ly + ROWS * ROW / 2 - 4, 0xFF8A94A3);
        else if (visible.isEmpty()) g.centeredText(font,
                Component.translatable(total == 0 ? "nexus_systems.gui.recipes.none" : "nexus_systems.gui.empty"),
                lx + LIST_W / 2, ly + ROWS * ROW / 2 - 4, 0xFF8A94A3);
        // The tooltip is queued last, after all rows are drawn.
        if (hovered >= 0) renderRowTooltip(g, visible.get(hovered), mouseX, mouseY);
    }

    /**
     * The tooltip lists the output name in white, one gray "countx name" line per input, then a
     * green or red status line.
     */
    private void renderRowTooltip(GuiGraphicsExtractor g, Entry e, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        lines.add(e.output().getHoverName().copy().withStyle(ChatFormatting.WHITE));
        for (ItemStack in : e.inputs())
            lines.add(Component.literal(in.getCount() + "x ").append(in.getHoverName()).withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable(e.enabled() ? "nexus_systems.gui.recipes.on"
                : "nexus_systems.gui.recipes.off")
                .withStyle(e.enabled() ? ChatFormatting.GREEN : ChatFormatting.RED));
        g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The scrollbar gets the click first, so pressing it never toggles the row underneath.
        double mx = event.x(), my = event.y(); int button = event.button(); if (scroll.mouseClicked(mx, my)) return true;
        int row = rowAt(mx, my);
        if (row >= 0) {
            Entry e = visible.get(row);
            // Only this entry's id is sent; its mark changes once the menu's recipe version moves
            // and refresh rebuilds `visible`.
            send(e.enabled() ? 2 : 1,
                    List.of(e.id()));
            return true;
        }
        // Right-clicking the search box clears it, and the next refresh sees the changed query and
        // refilters.
        if (search.isMouseOver(mx, my) && button == 1) { search.setValue(""); return true; }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Dragging goes to the scrollbar first and falls back to the default handling only when the
     * scrollbar does not consume it.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { double mx = event.x(), my = event.y(); int button = event.button(); return scroll.mouseDragged(my) || super.mouseDragged(event, dx, dy); }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) { double mx = event.x(), my = event.y(); int button = event.button(); scroll.mouseReleased(); return super.mouseReleased(event); }

    /**
     * Only the vertical wheel delta is used, and the event is always reported as handled.
     */
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        scroll.scroll(scrollY);
        return true;
    }

    /**
     * This may return null until the menu has received recipe data.
     */
    @Nullable public AutoRecipesPayload data() { return menu.recipes(); }
}
