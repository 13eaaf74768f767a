package dev.nexus.client.gui;

import dev.nexus.NexusMod;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The shared pixel art for every Nexus screen: one atlas texture plus the
 * common chrome helpers. Each screen decides only WHICH parts it shows; the
 * pixels live here.
 */
public final class NexusGui {

    /**
     * Every blit in this class passes 256 as the texture width and height, so this atlas must be a
     * 256×256 image or all UVs shift.
     */
    public static final Identifier ATLAS =
            NexusMod.id("textures/gui/widgets.png");

    /** A sprite rectangle inside the atlas. */
    public record Sprite(int u, int v, int w, int h) {}

    // Nine-slice sources
    public static final Sprite PANEL        = new Sprite(0, 0, 16, 16);
    public static final Sprite SCREEN       = new Sprite(16, 0, 16, 16);

    // Fixed sprites
    public static final Sprite SLOT         = new Sprite(32, 0, 18, 18);
    public static final Sprite SLOT_LARGE   = new Sprite(50, 0, 26, 26);
    public static final Sprite GRID_CELL    = new Sprite(76, 0, 18, 18);
    public static final Sprite CELL_HOVER   = new Sprite(94, 0, 18, 18);
    public static final Sprite THUMB        = new Sprite(112, 0, 12, 15);
    public static final Sprite THUMB_DISABLED = new Sprite(124, 0, 12, 15);
    public static final Sprite ARROW        = new Sprite(0, 48, 24, 17);
    public static final Sprite PROGRESS_BG  = new Sprite(0, 72, 64, 6);
    public static final Sprite PROGRESS_FILL = new Sprite(0, 80, 64, 6);
    public static final Sprite FIELD        = new Sprite(32, 48, 16, 16);
    public static final Sprite GHOST_FRAME  = new Sprite(48, 48, 18, 18);

    /** Button background sprite for the given state, laid out left to right from u=136. */
    public static Sprite button(int state) {
        // States sit in 16 px steps to the right of u=136, so state 2 reads from u=168.
        return new Sprite(136 + state * 16, 0, 16, 16);
    }

    // Icons are 16 px tiles on three atlas rows; icon(index) maps an index
    // to its sprite.
    public static final int ICON_SORT_NAME = 0;
    public static final int ICON_SORT_AMOUNT = 1;
    public static final int ICON_SORT_MOD = 2;
    public static final int ICON_ASC = 3;
    public static final int ICON_DESC = 4;
    public static final int ICON_VIEW_ALL = 5;
    public static final int ICON_VIEW_STORED = 6;
    public static final int ICON_VIEW_CRAFTABLE = 7;
    public static final int ICON_JOBS = 8;
    public static final int ICON_CLEAR = 9;
    public static final int ICON_MODE_CRAFTING = 10;
    public static final int ICON_MODE_PROCESSING = 11;
    public static final int ICON_PLUS = 12;
    public static final int ICON_MINUS = 13;
    public static final int ICON_ENCODE = 14;
    public static final int ICON_BACK = 15;
    public static final int ICON_ACCESS_BOTH = 16;
    public static final int ICON_ACCESS_INSERT = 17;
    public static final int ICON_ACCESS_EXTRACT = 18;
    public static final int ICON_AUTO_ON = 19;
    public static final int ICON_AUTO_OFF = 20;
    public static final int ICON_CRAFT_ON = 21;
    public static final int ICON_CRAFT_OFF = 22;
    public static final int ICON_BLOCKING_ON = 23;
    public static final int ICON_BLOCKING_OFF = 24;
    public static final int ICON_REDSTONE_HIGH = 25;
    public static final int ICON_REDSTONE_LOW = 26;
    public static final int ICON_SIZE = 27;
    public static final int ICON_RECIPES = 28;
    public static final int ICON_RECENT = 29;
    public static final int ICON_SYNC_ON = 30;
    public static final int ICON_SYNC_OFF = 31;
    public static final int ICON_BALANCE = 32;
    public static final int ICON_FILL = 33;

    /** Icon sprite for an index: 0..15 on row v=32, 16..31 on v=96, the rest on v=112. */
    public static Sprite icon(int index) {
        // Example: index 20 maps to (64, 96), and index 33 maps to (16, 112).
        if (index < 16) return new Sprite(index * 16, 32, 16, 16);
        if (index < 32) return new Sprite((index - 16) * 16, 96, 16, 16);
        return new Sprite((index - 32) * 16, 112, 16, 16);
    }

    private NexusGui() {}

    /** Blits one fixed sprite at its natural size. */
    public static void blit(GuiGraphicsExtractor g, Sprite s, int x, int y) {
        // The 256, 256 arguments are the atlas size, not the sprite size; the sprite is drawn 1:1
        // at w×h.
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x, y, s.u(), s.v(),
                s.w(), s.h(), 256, 256);
    }

    /**
     * Nine-slice: stretches a sprite with {@code border}-pixel corners into
     * any width×height rect.
     */
    public static void nineSlice(GuiGraphicsExtractor g, Sprite s, int border,
            int x, int y, int w, int h) {
        int b = border;
        // For PANEL with border 4 this gives 16 - 8 = 8 source pixels to stretch.
        int iw = s.w() - 2 * b; // inner span in the source
        int ih = s.h() - 2 * b;
        // A 100 px wide panel with border 4 gives a centre span of 92. When w is below 2·border
        // this is zero or negative: only the corners are drawn, and they overlap.
        int cw = w - 2 * b; // center span at target size
        int ch = h - 2 * b;
        // corners
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x, y, s.u(), s.v(), b, b, 256, 256);
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x + w - b, y, s.u() + s.w() - b, s.v(), b, b, 256, 256);
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x, y + h - b, s.u(), s.v() + s.h() - b, b, b, 256, 256);
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x + w - b, y + h - b, s.u() + s.w() - b, s.v() + s.h() - b, b, b, 256, 256);
        // edges (stretched source bands)
        if (cw > 0) {
            // This overload draws cw×b on screen from an iw×b source, so the source band is
            // stretched, not tiled.
            g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x + b, y, s.u() + b, s.v(), cw, b, iw, b, 256, 256);
            g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x + b, y + h - b, s.u() + b, s.v() + s.h() - b, cw, b, iw, b, 256, 256);
        }
        if (ch > 0) {
            g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x, y + b, s.u(), s.v() + b, b, ch, b, ih, 256, 256);
            g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x + w - b, y + b, s.u() + s.w() - b, s.v() + b, b, ch, b, ih, 256, 256);
        }
        // center
        if (cw > 0 && ch > 0) {
            g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x + b, y + b, s.u() + b, s.v() + b, cw, ch, iw, ih, 256, 256);
        }
    }

    /** The standard 4px-bordered panel. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        nineSlice(g, PANEL, 4, x, y, w, h);
    }

    /** The standard recessed area. */
    public static void screen(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        nineSlice(g, SCREEN, 2, x, y, w, h);
    }

    /** A recessed input well. */
    public static void field(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        nineSlice(g, SCREEN, 2, x, y, w, h);
    }

    /** Draws a slot frame with its item origin at (itemX, itemY). */
    public static void slot(GuiGraphicsExtractor g, int itemX, int itemY) {
        blit(g, SLOT, itemX - 1, itemY - 1);
    }

    /** A flat thin progress bar: background groove + filled part. */
    public static void progress(GuiGraphicsExtractor g, int x, int y, int w,
            float fraction) {
        // The groove is always 6 px high with a 1 px border, which leaves the 4 px inner band the
        // fill uses.
        nineSlice(g, PROGRESS_BG, 1, x, y, w, 6);
        // The fraction is clamped to 0..1 and scaled to the inner width. Example: w=64 and
        // fraction 0.5 give round(0.5 × 62) = 31 px.
        int filled = Math.round(Math.max(0f, Math.min(1f, fraction)) * (w - 2));
        if (filled > 0) {
            // Stretch the 4px-high inner band of the fill sprite to the filled width.
            g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x + 1, y + 1,
                    PROGRESS_FILL.u(), PROGRESS_FILL.v() + 1, filled, 4,
                    64, 4, 256, 256);
        }
    }

    // ---- the shared palette ----
    public static final int TEXT = 0xFF404040;
    public static final int TEXT_LIGHT = 0xFFE6EDF3;
    public static final int TEXT_DIM = 0xFF8A94A3;
    public static final int ACCENT = 0xFF3FD2E4;     // cyan
    public static final int OK = 0xFF5FD35F;         // green
    public static final int WARN = 0xFFF0A030;       // amber
    public static final int ERROR = 0xFFE04848;      // red

    /**
     * Draws {@code text} RIGHT-ALIGNED at half scale ending at {@code right},
     * with a shadow.
     */
    public static void smallTextRight(GuiGraphicsExtractor g, Font font,
            String text, int right, int y, int color) {
        g.pose().pushMatrix();
        g.pose().translate(0.0f, 0.0f);
        g.pose().scale(0.5f, 0.5f);
        // Under the half scale every coordinate is doubled. Starting at right·2 minus the unscaled
        // width makes the shrunken text end exactly at right.
        g.text(font, text, right * 2 - font.width(text), y * 2, color, true);
        g.pose().popMatrix();
    }

    private static final String[] MAGNITUDES = { "K", "M", "B", "T" };

    /**
     * Abbreviates {@code n}: counts under 10,000 print exactly; larger ones
     * get a K, M, B or T suffix with at most one decimal (10K, 98.5K, 1.2M).
     */
    public static String compact(long n) {
        // Negative counts also fall into this branch and print unabbreviated.
        if (n < 10_000) return Long.toString(n);
        double v = n;
        int u = -1;
        // Divides by 1000 until below 1000 or T is reached, so counts past 1000T stay in T.
        // Example: 1_500_000_000_000_000 gives "1500T".
        while (v >= 1000.0 && u < MAGNITUDES.length - 1) {
            v /= 1000.0;
            u++;
        }
        if (v < 100.0) { // one decimal keeps 1.2M apart from 12M
            // Stripping ".0" turns "10.0K" into "10K". 98_500 gives "98.5K".
            return String.format(Locale.ROOT, "%.1f%s", v,
                    MAGNITUDES[u]).replace(".0", "");
        }
        // Values of 100 and up are truncated, not rounded: 123_456 gives "123K".
        return (long) v + MAGNITUDES[u];
    }

    /**
     * Draws a wrapped block: width-wrapped lines stacked from (x,y), returns
     * the Y after the last line.
     */
    public static int wrapped(GuiGraphicsExtractor g, Font font,
            Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            g.text(font, line, x, y, color, false);
            // Lines advance by a fixed 9 px, the font line height.
            y += 9;
        }
        return y;
    }

    /** Draws {@code text} RIGHT-ALIGNED ending at {@code right}. */
    public static void textRight(GuiGraphicsExtractor g, Font font,
            String text, int right, int y, int color) {
        g.text(font, text, right - font.width(text), y, color, false);
    }

    /** A count with dot thousand separators, always: 1.234.567. */
    public static String grouped(long n) {
        // Locale.ROOT groups with commas, and those are swapped for dots. Example: 1234567 gives
        // "1.234.567", and a minus sign is kept.
        return String.format(Locale.ROOT, "%,d", n).replace(',', '.');
    }
}
