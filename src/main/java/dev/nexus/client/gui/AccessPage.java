package dev.nexus.client.gui;

import dev.nexus.menu.GridMenu;
import dev.nexus.net.AccessEditPayload;
import dev.nexus.net.AccessStatePayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Access tab: owner line with a badge, the everyone row, the player rows, and an
 * online-player strip. No owner record yet → one Claim button instead. Read-only
 * viewers see the page without any control.
 *
 * Rows hold three permission boxes; the badge beside the owner sums up the everyone
 * row in one word.
 */
public final class AccessPage {
    /**
     * Vertical pitch of every row; the list and click() both step by it.
     */
    private static final int ROW = 12;
    private static final int BOX = 9;
    private static final int LIST_Y = 53; // y-offset where the player rows start

    private final GridMenu menu;
    private int x, y, w, h;
    private int first; // first player row shown
    @Nullable private Component hint;
    /** {name, chip-left, y, width} for the online strip, last frame. */
    private final List<Object[]> chips = new ArrayList<>();

    public AccessPage(GridMenu menu) {
        this.menu = menu;
    }

    @Nullable
    private AccessStatePayload state() {
        return menu.access();
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    private int boxX(int i) {
        // Three box columns anchored to the right edge, 14px apart. With w=200 they sit at x+146,
        // x+160 and x+174; the last ends at x+183, leaving x+191 free for the remove ×.
        return x + w - 54 + i * (BOX + 5);
    }

    /** How many player rows fit between the header and the footer. */
    public int rowsFit() {
        // At least one row, even in a tiny panel. With h=120, editable and chips showing:
        // (120-53-29)/12 = 3. bottomHeight() reads chips, so a call outside render() sees last
        // frame's strip.
        return Math.max(1, (h - LIST_Y - bottomHeight()) / ROW);
    }

    /** The footer differs by mode; the row math must ask the same question. */
    private int bottomHeight() {
        var s = state();
        if (s != null && !s.canEdit()) {
            return 28; // no chips strip, two legend lines
        }
        // 16 for the legend line, plus 13 for the chip strip at h-27 when any chip fits.
        return 16 + (chips.isEmpty() ? 0 : 13);
    }

    /** Online players still missing a row, alphabetical, excluding yourself and the owner. */
    private List<String> onlineToAdd(AccessStatePayload s) {
        var mc = Minecraft.getInstance();
        var out = new ArrayList<String>();
        // No connection or local player yet: offer nobody.
        if (mc.getConnection() == null || mc.player == null) {
            return out;
        }
        var listed = new HashSet<UUID>();
        for (var e : s.players()) {
            listed.add(e.id());
        }
        for (var info : mc.getConnection().getOnlinePlayers()) {
            var profile = info.getProfile();
            // Others are matched by UUID, but the owner only by name, since the state carries the
            // owner as a name.
            if (!profile.id().equals(mc.player.getUUID()) && !profile.name().equals(s.owner())
                    && !listed.contains(profile.id())) {
                out.add(profile.name());
            }
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** The everyone row as one legible sentence instead of three codewords. */
    private static Component everyoneText(int flags) {
        // 0b111 is all three bits (1|2|4). A partial mask lists its words in column order, so 5
        // gives view and config.
        if (flags == 0b111) {
            return Component.translatable("nexus_systems.gui.access.state_open");
        }
        if (flags == 0) {
            return Component.translatable("nexus_systems.gui.access.state_private");
        }
        var can = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            if ((flags & FLAGS[i]) != 0) {
                can.add(Component.translatable("nexus_systems.gui.access.word." + KEYS[i]).getString());
            }
        }
        return Component.translatable(
                "nexus_systems.gui.access.state_some", String.join(", ", can));
    }

    public void render(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY, int scroll) {
        // Cleared every frame; whatever is hovered last in draw order sets it, so chips override
        // rows.
        hint = null;
        var s = state();
        // No state received yet: draw a placeholder. click() ignores input in this case too.
        if (s == null) {
            g.centeredText(font, "…", x + w / 2, y + h / 2 - 4, 0xFF8A94A3);
            return;
        }
        int tx = x + 4;
        // An empty owner means unclaimed. Only editors get the Claim button, and click() sends the
        // claim under the same test.
        if (s.owner().isEmpty()) {
            g.text(
                    font,
                    Component.translatable("nexus_systems.gui.access.no_owner"),
                    tx,
                    y + 4,
                    0xFFF0A030,
                    false);
            g.textWithWordWrap(
                    font,
                    Component.translatable("nexus_systems.gui.access.no_owner_hint"),
                    tx,
                    y + 18,
                    w - 8,
                    0xFF8A94A3);
            if (s.canEdit()) {
                button(g, font, Component.translatable("nexus_systems.gui.access.claim"), claimRect(), mouseX, mouseY);
            }
            return;
        }

        var me = Minecraft.getInstance().player;
        // "You" is decided by comparing profile name with the owner name.
        boolean mine = me != null && me.getGameProfile().name().equals(s.owner());
        Component owner = Component.translatable("nexus_systems.gui.access.owner", s.owner());
        if (mine) {
            owner = owner.copy().append(Component.translatable("nexus_systems.gui.access.you")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        g.text(font, owner, tx, y + 4, 0xFFE6EDF3, false);

        // One word standing for the everyone row: the row below shows the detail.
        int everyone = s.everyone();
        var badge = Component.translatable(everyone == 0b111 ? "nexus_systems.gui.access.badge_open"
                        : everyone == 0 ? "nexus_systems.gui.access.badge_private" : "nexus_systems.gui.access.badge_some")
                .getString();
        int badgeColor = everyone == 0b111 ? 0xFF5FD35F
                : everyone == 0 ? 0xFFE04848 : 0xFFF0A030;
        int bw = font.width(badge) + 6;
        int bx = x + w - 4 - bw;
        // Never badge over the label: keep out of the way when the panel is narrow.
        if (font.width(owner) + 8 < bx - tx) {
            g.fill(bx, y + 2, bx + bw, y + 13, 0xFF0A1016);
            g.outline(bx, y + 2, bw, 11, badgeColor);
            g.text(font, badge, bx + 3, y + 4, badgeColor, false);
        }

        // Column headers: the three letters; hovering one names it.
        for (int i = 0; i < 3; i++) {
            var letter = Component.translatable("nexus_systems.gui.access.short." + KEYS[i]).getString();
            g.centeredText(font, letter, boxX(i) + BOX / 2 + 1, y + 16, 0xFF8A94A3);
            // The hover area is one pixel wider and taller than the box.
            if (over(mouseX, mouseY, boxX(i), y + 15, BOX + 2, BOX + 1)) {
                hint = Component.translatable("nexus_systems.gui.access." + KEYS[i]);
            }
        }

        // The everyone row: the same three boxes, no remove button.
        rowAt(g, font, Component.translatable("nexus_systems.gui.access.everyone").getString(), everyone, y + 27, s.canEdit(), false, mouseX, mouseY);
        // Width w-64 stops short of the box columns at w-54, so boxes keep their own behaviour.
        if (over(mouseX, mouseY, tx, y + 27, w - 64, ROW)) {
            hint = Component.translatable("nexus_systems.gui.access.everyone_hint");
        }
        // Its sentence: whoever can do what.
        var state = everyoneText(everyone);
        g.text(font, font.plainSubstrByWidth(state.getString(), w - 8), tx, y + 39, badgeColor, false);
        // Divider before the player rows
        g.fill(tx, y + 49, x + w - 4, y + 50, 0xFF2A323C);

        // Online strip: one click away from granting, nothing to look up.
        // Nothing to offer in read-only mode: the strip goes with the button.
        chips.clear();
        var online = s.canEdit() ? onlineToAdd(s) : List.<String>of();
        // h-27 puts the strip in the 13px band that bottomHeight() reserves above the legend.
        int cy = y + h - 27;
        int cx = tx + font.width(Component.translatable("nexus_systems.gui.access.online")) + 4;
        for (String n : online) {
            int cw = font.width(n) + 12;
            // Chips that overflow are dropped, not wrapped; click() only knows the ones kept.
            if (cx + cw > x + w - 4) {
                break; // no room for more chips
            }
            // Built before the rows loop, so rowsFit() below sees this frame's strip.
            chips.add(new Object[] {n, cx, cy, cw});
            cx += cw + 3;
        }

        // Remembered so click() walks exactly the rows drawn this frame.
        first = scroll;
        int ry = y + LIST_Y;
        // Stops at list end or at rowsFit(); the same walk is repeated in click().
        for (int i = scroll; i < s.players().size() && i < scroll + rowsFit(); i++, ry += ROW) {
            var e = s.players().get(i);
            // Each player row gets its own remove button.
            rowAt(g, font, e.name(), e.flags(), ry, s.canEdit(), true, mouseX, mouseY);
        }
        // The empty note takes the first row slot.
        if (s.players().isEmpty()) {
            g.text(
                    font,
                    Component.translatable("nexus_systems.gui.access.empty"),
                    tx,
                    ry + 1,
                    0xFF8A94A3,
                    false);
        }

        // One chip per online player, drawn like the buttons.
        if (!chips.isEmpty()) {
            g.text(font, Component.translatable("nexus_systems.gui.access.online"), tx, cy + 2, 0xFF8A94A3, false);
            for (var c : chips) {
                // Height 11 matches the hit-box in click().
                int[] r = {(int) c[1], (int) c[2], (int) c[3], 11};
                boolean hovered = over(mouseX, mouseY, r[0], r[1], r[2], r[3]);
                g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hovered ? 0xFF6FE0EF : 0xFF3D444E);
                g.fill(r[0] + 1, r[1] + 1, r[0] + r[2] - 1, r[1] + r[3] - 1, hovered ? 0xFF1F8FA3 : 0xFF232A33);
                g.text(font, "+" + c[0], r[0] + 3, r[1] + 2, 0xFFE6EDF3, false);
                if (hovered) {
                    hint = Component.translatable("nexus_systems.gui.access.add_online", (String) c[0]);
                }
            }
        }

        // Legend at the bottom; read-only viewers also get a note below it.
        var legend = font.plainSubstrByWidth(
                Component.translatable("nexus_systems.gui.access.legend").getString(), w - 8);
        if (s.canEdit()) {
            g.text(font, legend, tx, y + h - 12, 0xFF8A94A3, false);
        } else {
            // Read-only raises the legend to h-25 and puts the note at h-12, matching the 28px
            // footer in bottomHeight().
            g.text(font, legend, tx, y + h - 25, 0xFF8A94A3, false);
            g.text(
                    font,
                    Component.translatable("nexus_systems.gui.access.read_only"),
                    tx,
                    y + h - 12,
                    0xFF8A94A3,
                    false);
        }
    }

    private void rowAt(GuiGraphicsExtractor g, Font font, String label, int flags, int ry, boolean editable, boolean removable, int mx, int my) {
        // Name first, boxes at the fixed right column: never over one another.
        // A row with a remove button ends sooner; fit the two sets apart or the ×
        // rides on top of the last box.
        int room = w - 8 - 50 - (removable ? 8 : 0);
        // A too-long label is cut to leave room for the ellipsis it gains.
        String shown = font.width(label) <= room
                ? label
                : font.plainSubstrByWidth(label, room - font.width("…")) + "…";
        g.text(font, shown, x + 4, ry + 1, 0xFFE6EDF3, false);
        for (int i = 0; i < 3; i++) {
            int bx = boxX(i);
            boolean on = (flags & FLAGS[i]) != 0;
            // Hover highlight only when editable.
            boolean hovered = editable && over(mx, my, bx, ry, BOX, BOX);
            // Beveled slot: frame, inset, dark well; the check sits inset too.
            g.fill(bx, ry, bx + BOX, ry + BOX, hovered ? 0xFF6FE0EF : 0xFF3D444E);
            g.fill(bx + 1, ry + 1, bx + BOX - 1, ry + BOX - 1, 0xFF05090C);
            if (on) {
                // Checked boxes are dimmer when read-only.
                g.fill(bx + 2, ry + 2, bx + BOX - 2, ry + BOX - 2, editable ? 0xFF3FC9DA : 0xFF5A7F86);
            }
        }
        if (removable && editable) {
            // The × hit-box (x+w-9, width 7) must match the one in click().
            boolean hovered = over(mx, my, x + w - BOX, ry, 7, BOX);
            g.text(font, "×", x + w - BOX, ry + 1, hovered ? 0xFFE04848 : 0xFF8A94A3, false);
            if (hovered) {
                hint = Component.translatable("nexus_systems.gui.access.remove");
            }
        }
    }

    private int[] claimRect() {
        // Shared by render and click so the drawn button and its hit-box agree.
        return new int[] {x + 4, y + 44, 70, 14};
    }

    private static void button(GuiGraphicsExtractor g, Font font, Component text, int[] r, int mx, int my) {
        boolean hovered = over(mx, my, r[0], r[1], r[2], r[3]);
        g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hovered ? 0xFF6FE0EF : 0xFF3D444E);
        g.fill(r[0] + 1, r[1] + 1, r[0] + r[2] - 1, r[1] + r[3] - 1, hovered ? 0xFF1F8FA3 : 0xFF232A33);
        // (14-8)/2 = 3 centres the text vertically in the 14px button.
        g.centeredText(font, text, r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2, 0xFFE6EDF3);
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges fall outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Nullable
    public Component hint() {
        return hint;
    }

    // Permission bits and their translation-key suffixes, by column.
    private static final int[] FLAGS = {1, 2, 4};
    private static final String[] KEYS = {"view", "extract", "config"};

    /**
     * Ops as used in click(): 0 sets a player's flags, 1 removes a player, 2 adds by name, 3 sets
     * everyone's flags, 4 claims. The player id goes as Optional, empty when an op has none.
     */
    private void send(int op, @Nullable UUID player, String name, int flags) {
        ClientPacketDistributor.sendToServer(
                new AccessEditPayload(menu.containerId, op, Optional.ofNullable(player), name, flags));
    }

    public boolean click(double mx, double my) {
        var s = state();
        // Read-only viewers and a missing state never send anything.
        if (s == null || !s.canEdit()) {
            return false;
        }
        if (s.owner().isEmpty()) {
            var r = claimRect();
            if (!over(mx, my, r[0], r[1], r[2], r[3])) {
                return false;
            }
            send(4, null, "", 0);
            return true;
        }
        // Hit-tests the chips laid out in the last render.
        for (var c : chips) {
            if (over(mx, my, (int) c[1], (int) c[2], (int) c[3], 11)) {
                send(2, null, (String) c[0], 0);
                return true;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (over(mx, my, boxX(i), y + 27, BOX, BOX)) {
                // XOR flips one bit and sends the whole new mask: everyone 5, column 1 clicked,
                // sends 7.
                send(3, null, "", s.everyone() ^ FLAGS[i]);
                return true;
            }
        }
        int ry = y + LIST_Y;
        // Starts at the last drawn scroll, not the current one, so hits match what is on screen.
        for (int i = first; i < s.players().size() && i < first + rowsFit(); i++, ry += ROW) {
            var e = s.players().get(i);
            for (int f = 0; f < 3; f++) {
                if (over(mx, my, boxX(f), ry, BOX, BOX)) {
                    send(0, e.id(), "", e.flags() ^ FLAGS[f]);
                    return true;
                }
            }
            if (over(mx, my, x + w - BOX, ry, 7, BOX)) {
                send(1, e.id(), "", 0);
                return true;
            }
        }
        return false;
    }
}
