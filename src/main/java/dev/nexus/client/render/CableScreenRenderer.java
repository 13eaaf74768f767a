/*
 * Draws the screens of a cable's stock monitor and order panel parts in two phases.
 * extractRenderState copies what each part shows into a reusable State: item icons are resolved
 * and amounts, percentages and overflow counts are formatted. submit then turns the pose to each
 * screen's face and draws either one flattened icon with its amount, or up to the panel's rows of
 * icon, amount, percent label and progress bar. Item icons, text and bar quads are all lit at full
 * brightness through LIGHT.
 */
package dev.nexus.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.part.OrderPanelLogic;
import dev.nexus.part.StockMonitorLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Draws the screens of a cable's stock monitor and order panel parts: a flat item icon with its
 * amount, or a list of order rows with progress bars.
 */
public final class CableScreenRenderer implements BlockEntityRenderer<CableBlockEntity, CableScreenRenderer.State> {

    /** The panel, in block units, relative to the centre of the face. */
    private static final float TOP = 0.3125F;
    /**
     * LEFT, RIGHT, TOP and BOTTOM bound a square 0.625 blocks wide; three rows of ROW (0.20833333
     * × 3 = 0.625) exactly fill it from TOP down to BOTTOM.
     */
    private static final float LEFT = -0.3125F;
    private static final float RIGHT = 0.3125F;
    private static final float ROW = 0.20833333F;

    /** Bar colours by row state, as opaque ARGB. */
    private static final int[] BAR_COLORS = {0xFF3FC9DA, 0xFF5FD35F, 0xFFE04848};

    /** Packed full-brightness light. */
    private static final int LIGHT = 0x00F000F0;

    private final Font font;
    /**
     * Resolves item stacks into render states during extraction.
     */
    private final ItemModelResolver items;

    public CableScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        font = ctx.font();
        items = ctx.itemModelResolver();
    }

    @Override
    public @NotNull State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
        final @NotNull CableBlockEntity be,
        final @NotNull State state,
        final float partialTick,
        final @NotNull Vec3 camera,
        final ModelFeatureRenderer.@Nullable CrumblingOverlay breaking) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, camera, breaking);
        // The state is cleared before refilling, so stale screens are dropped; with no parts it
        // stays empty and submit draws nothing.
        state.screens.clear();
        if (!be.hasParts()) return;
        // With a facade present, the panels sit just outside it.
        state.out = be.facade() != null ? 0.5F + 1F / 64F : 0.5F;
        Level level = be.getLevel();
        for (CableBlockEntity.Part part : be.parts().values()) {
            // Parts with neither logic get no screen; a part with both is drawn as a monitor,
            // since the monitor branch is checked first.
            if (part.monitor == null && part.orders == null) continue;
            Screen screen = new Screen();
            screen.face = part.face;
            if (part.monitor != null) monitor(part.monitor, level, screen);
            else orders(part.orders, level, screen);
            state.screens.add(screen);
        }
    }

    private void monitor(final StockMonitorLogic monitor, final Level level, final Screen s) {
        ItemStack shown = monitor.watched();
        // An empty watched stack leaves icon null and amount empty, and the monitor drawing path
        // then returns without drawing anything.
        if (shown.isEmpty()) return;
        s.icon = icon(shown, level);
        // contents() picks VirtualKeys.amountText for the amount; otherwise compact shortens it.
        s.amount = monitor.contents() ? VirtualKeys.amountText(monitor.amount()) : compact(monitor.amount());
    }

    private void orders(final OrderPanelLogic panel, final Level level, final Screen s) {
        s.orders = true;
        for (OrderPanelLogic.Row r : panel.rows()) {
            // A total of zero or less gives 0 instead of dividing by zero; integer division
            // truncates and the result is capped at 100, so 7 done of 9 gives 700 / 9 = 77.
            int percent = r.total() <= 0 ? 0 : (int) Math.min(100, r.done() * 100 / r.total());
            s.rows.add(new Row(icon(r.icon(), level), compact(r.amount()) + "×", percent, r.state()));
        }
        // A positive count is drawn as an overflow label in the bottom-right corner.
        s.more = panel.more();
    }

    /**
     * Builds a fresh icon state for the stack in the GUI display context, with no entity and seed
     * 0.
     */
    private ItemStackRenderState icon(final ItemStack stack, final Level level) {
        ItemStackRenderState icon = new ItemStackRenderState();
        items.updateForTopItem(
            icon,
            stack,
            ItemDisplayContext.GUI,
            level,
            null,
            0);
        return icon;
    }

    @Override
    public void submit(
        final @NotNull State state,
        final @NotNull PoseStack pose,
        final @NotNull SubmitNodeCollector out,
        final @NotNull CameraRenderState camera) {
        for (Screen savedItem : state.screens) {
            pose.pushPose();
            // Moves to the block centre first so the face rotation pivots about it.
            pose.translate(0.5, 0.5, 0.5);
            turn(pose, savedItem.face);
            // Pushes the panel out to the face, 0.5, or to 0.5 + 1/64 when a facade is present,
            // plus 0.002 more so it sits just in front of that surface.
            pose.translate(0F, 0F, state.out + 0.002F);
            if (savedItem.orders) orders(savedItem, pose, out);
            else monitor(savedItem, pose, out);
            pose.popPose();
        }
    }

    /**
     * Panel-plane axes:
     * +x right across the face,
     * +y up the face,
     * +z off the surface toward the viewer.
     */
    private static void turn(final PoseStack pose, final Direction face) {
        // With no turn, panel +z points south; each other case rotates that axis outward, e.g. a
        // +90° turn about Y maps +z onto +x (east), and -90° about X maps +z onto +y (up).
        switch (face) {
            case SOUTH:
                break;
            case NORTH:
                pose.mulPose(Axis.YP.rotationDegrees(180));
                break;
            case EAST:
                pose.mulPose(Axis.YP.rotationDegrees(90));
                break;
            case WEST:
                pose.mulPose(Axis.YP.rotationDegrees(-90));
                break;
            case UP:
                pose.mulPose(Axis.XP.rotationDegrees(-90));
                break;
            case DOWN:
                pose.mulPose(Axis.XP.rotationDegrees(90));
                break;
        }
    }

    //region monitor
    private void monitor(
        final Screen savedItem,
        final PoseStack pose,
        final SubmitNodeCollector out) {
        // No icon means an empty monitor, so neither the icon nor the amount text is drawn.
        if (savedItem.icon == null) return;
        pose.pushPose();
        pose.translate(0, 0.10, 0);
        float size = 0.38F;
        // The 0.001 depth scale flattens the item model onto the panel.
        pose.scale(size, size, 0.001F);
        savedItem.icon.submit(pose, out, LIGHT, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
        String text = savedItem.amount;
        // Text longer than six characters shrinks in proportion, e.g. eight characters gives 0.011
        // × 6 / 8 = 0.00825; max(4, …) keeps an empty string from dividing by zero.
        float scale = 0.0110F * Math.min(1F, 6F / Math.max(4, text.length()));
        text(pose, out, text, 0, -0.230F, scale, 0xFFE6EDF3, true);
    }
    //endregion

    //region orders
    private void orders(
        final Screen savedItem,
        final PoseStack pose,
        final SubmitNodeCollector out) {
        List<Row> rows = savedItem.rows;
        // The empty message is drawn but the method goes on, so an overflow label can still
        // appear.
        if (rows.isEmpty()) {
            text(pose, out, Component.translatable("nexus_systems.order_panel.none").getString(), 0, -0.020F, 0.0055F, 0xFF8A94A3, true);
        }
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Row i hangs from TOP; for i = 1, top = 0.3125 - 0.2083 = 0.1042 and mid = 0, the
            // panel centre.
            float top = TOP - i * ROW;
            float mid = top - ROW * 0.5F;
            pose.pushPose();
            pose.translate(LEFT + 0.085F, mid, 0);
            float size = 0.130F;
            pose.scale(size, size, 0.001F);
            r.icon().submit(pose, out, LIGHT, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
            // The bar runs from -0.1325 to 0.2925, 0.425 blocks, to the right of the row's icon.
            float barLeft = LEFT + 0.18F;
            float barRight = RIGHT - 0.02F;
            text(pose, out, r.amount(), barLeft, mid + 0.035F, 0.0045F, 0xFFE6EDF3, false);
            String label = r.percent() + "%";
            float labelScale = 0.0045F;
            // Right-aligned by subtracting the label's font width times the scale, which is block
            // units per font pixel.
            text(pose, out, label, barRight - font.width(label) * labelScale, mid + 0.035F, labelScale, 0xFF8A94A3, false);
            float by0 = mid - 0.045F;
            float by1 = mid - 0.015F;
            float pad = 0.004F;
            // The background sits at z 0.001, the fill at 0.002 and text at 0.003, so each layer
            // stays in front of the one before.
            rect(pose, out, barLeft, by0, barRight, by1, 0.001F, 0xFF05090C);
            // The fill spans the bar minus pad on each side: at 50%, -0.1325 + 0.004 + (0.425 -
            // 0.008) × 0.5 = 0.08.
            float fill = barLeft + pad + (barRight - barLeft - 2 * pad) * r.percent() / 100F;
            // At 0% no fill quad is drawn; the state is clamped to 0..2, so out-of-range states
            // take the nearest colour.
            if (r.percent() > 0) rect(pose, out, barLeft + pad, by0 + pad, fill, by1 - pad, 0.002F, BAR_COLORS[Math.max(0, Math.min(2, r.state()))]);
        }
        if (savedItem.more > 0) {
            String more = Component.translatable("nexus_systems.order_panel.more", savedItem.more).getString();
            float scale = 0.0035F;
            text(pose, out, more, RIGHT - 0.02F - font.width(more) * scale, BOTTOM + 0.005F, scale, 0xFFF0A030, false);
        }
    }
    //endregion

    /** Text in a panel-local transform; scale is block units per font pixel. */
    private void text(
        final PoseStack pose,
        final SubmitNodeCollector out,
        final String s,
        final float x,
        final float y,
        final float scale,
        final int color,
        final boolean centered) {
        pose.pushPose();
        pose.translate(x, y, 0.003F);
        // Negative y scale flips the font's downward y axis to the panel's upward one.
        pose.scale(scale, -scale, scale);
        // Centring shifts left by half the text width in font pixels, before scaling.
        float dx = centered ? -font.width(s) / 2F : 0F;
        // The -4 font-pixel y offset, flipped, centres the glyph line vertically on y.
        out.submitText(
            pose,
            dx,
            -4F,
            FormattedCharSequence.forward(
                s,
                Style.EMPTY),
            false,
            Font.DisplayMode.POLYGON_OFFSET,
            LIGHT,
            color,
            0,
            0);
        pose.popPose();
    }

    /**
     * Mirrors TOP, so the panel is symmetric about the face centre.
     */
    private static final float BOTTOM = -TOP;

    private static void rect(
        final PoseStack pose,
        final SubmitNodeCollector out,
        final float x0,
        final float y0,
        final float x1,
        final float y1,
        final float z,
        final int argb) {
        // The four corners are emitted twice, the second time in reverse order, so the rectangle
        // gets faces of both windings.
        out.submitCustomGeometry(
            pose,
            RenderTypes.textBackground(),
            (last,
             vc) -> {
                var m = last.pose();
                vc.addVertex(m, x0, y0, z).setColor(argb).setLight(LIGHT);
                vc.addVertex(m, x1, y0, z).setColor(argb).setLight(LIGHT);
                vc.addVertex(m, x1, y1, z).setColor(argb).setLight(LIGHT);
                vc.addVertex(m, x0, y1, z).setColor(argb).setLight(LIGHT);
                vc.addVertex(m, x0, y1, z).setColor(argb).setLight(LIGHT);
                vc.addVertex(m, x1, y1, z).setColor(argb).setLight(LIGHT);
                vc.addVertex(m, x1, y0, z).setColor(argb).setLight(LIGHT);
                vc.addVertex(m, x0, y0, z).setColor(argb).setLight(LIGHT);
            });
    }

    /** From ten thousand up, shortens the amount to K/M/G/T with at most one decimal. */
    static String compact(final long n) {
        // Values below ten thousand, negatives included, are printed exactly.
        if (n < 10_000L) return Long.toString(n);
        String[] units = {"K", "M", "G", "T"};
        double v = n;
        int u = -1;
        // Divides by 1000 per step until below 1000 or at the last unit; u starts at -1 and n ≥
        // 10,000 guarantees at least one step, so units[u] is in range.
        while (v >= 1000 && u < units.length - 1) {
            v /= 1000;
            u++;
        }
        // At 100 or more no decimal is kept; 12,345 becomes 12.345, formatted "12.3", giving
        // "12.3K".
        String s = v >= 100 ? String.format(
            Locale.ROOT,
            "%.0f",
            v) : String.format(
            Locale.ROOT,
            "%.1f",
            v);
        // Removing ".0" turns 2,000,000 (2.0) into "2M" rather than "2.0M".
        return s.replace(".0", "") + units[u];
    }

    /**
     * One face's screen: orders selects the drawing path, icon and amount serve the monitor, rows
     * and more serve the order panel.
     */
    static final class Screen {
        Direction face;
        @Nullable ItemStackRenderState icon;
        String amount = "";
        final List<Row> rows = new ArrayList<>();
        boolean orders;
        int more;
    }

    /**
     * out is the face offset shared by every screen of the block.
     */
    public static final class State extends BlockEntityRenderState {
        float out;
        final List<Screen> screens = new ArrayList<>();
    }

    /** amount is already '×'-suffixed; state picks the bar colour. */
    record Row(ItemStackRenderState icon, String amount, int percent, int state) {}
}
