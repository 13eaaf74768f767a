package dev.nexus.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A vertical scrollbar: a 12px-wide recessed track with a 12×15 thumb.
 *
 * <p>Usage: {@link #setBounds} to the track rect, {@link #setMax} whenever
 * the scrollable range changes, {@link #value()} for the scroll offset,
 * {@link #render}, and feed {@link #mouseClicked}/{@link #mouseDragged}/
 * {@link #mouseReleased} from the screen's raw mouse events.
 */
public final class Scrollbar {

    private int x, y, height;
    private int max;
    private int value;
    private boolean dragging;

    /** Positions the track: (x, y) top-left and its pixel height. */
    public void setBounds(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
    }

    /** Total scrollable range in rows/items; 0 renders the disabled thumb. */
    public void setMax(int max) {
        // A negative max becomes 0, and the current value is pulled back inside the new range.
        this.max = Math.max(0, max);
        this.value = Math.min(this.value, this.max);
    }

    public int value() {
        return value;
    }

    public void setValue(int v) {
        this.value = Math.max(0, Math.min(max, v));
    }

    /** Mouse-wheel: one step per notch; scrolling up moves toward 0. */
    public void scroll(double delta) {
        // Only the sign of delta counts, so one event moves exactly one step, clamped by setValue.
        setValue(value - (int) Math.signum(delta));
    }

    /** Draws the track and thumb (height = setBounds' height). */
    public void render(GuiGraphicsExtractor g) {
        // Track: the recessed nine-slice area.
        NexusGui.screen(g, x, y, 12, height);
        // Thumb: positioned in proportion to value, parked at the top when
        // nothing scrolls.
        int thumbY = y + 1 + (max == 0 ? 0
                : Math.round((height - 17) * ((float) value / max)));
        // The thumb is 15 px high and starts 1 px in, so height - 17 is its travel. Example:
        // height 100 gives 83 px, and at value == max the thumb ends 1 px above the track bottom.
        NexusGui.blit(g, max == 0 ? NexusGui.THUMB_DISABLED : NexusGui.THUMB,
                x, thumbY);
    }

    /** Click grabs the thumb and jumps it to the cursor row. */
    public boolean mouseClicked(double mx, double my) {
        // Clicks are ignored when nothing scrolls, so the disabled thumb cannot start a drag.
        if (mx < x || mx >= x + 12 || my < y || my >= y + height
                || max == 0) {
            return false;
        }
        dragging = true;
        dragTo(my);
        return true;
    }

    public boolean mouseDragged(double my) {
        if (!dragging) {
            return false;
        }
        dragTo(my);
        return true;
    }

    public void mouseReleased() {
        dragging = false;
    }

    private void dragTo(double my) {
        // Map over the MOVABLE range (height minus thumb): the thumb may
        // park at the bottom, never overflow past it.
        float t = (float) ((my - y - 7.0) / Math.max(1, height - 15));
        // Subtracting 7 centres the 15 px thumb on the cursor, and max(1, …) keeps the divisor
        // positive on short tracks. t may fall outside 0..1; setValue clamps the result.
        setValue(Math.round(t * max));
    }
}
