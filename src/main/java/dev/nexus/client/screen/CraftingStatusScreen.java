/*
 * Shows the server's crafting jobs for this menu's container as a popup. The top part is a
 * three-row scrollable job list with progress, state and a cancel button. Below it is a four-row
 * scrollable list of the selected job's steps. A jobs request goes out on init and then every 20
 * client ticks, and setJobs swaps in the reply's list, re-clamping the selection and both scroll
 * ranges. Drawing and input share the selected index and the two scrollbars, so the cancel hit box
 * tested in mouseClicked has to match the one drawn in extractRenderState.
 */
package dev.nexus.client.screen;

import dev.nexus.client.gui.NexusGui;
import dev.nexus.client.gui.Scrollbar;
import dev.nexus.core.crafting.JobSummary;
import dev.nexus.net.CancelJobPayload;
import dev.nexus.net.JobsRequestPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The job table: the active jobs, with per-job progress, the selected job's step tree, and a
 * Cancel button per job. Live — the list is requested from the server once a second.
 *
 * <p>Subclassable, so other screens can show the very same view.
 */
public class CraftingStatusScreen<M extends AbstractContainerMenu> extends PopupScreen<M> {

    /**
     * Height of one job row in pixels; three rows give a 72-pixel job list.
     */
    private static final int JOB_ROW = 24;
    private static final int JOB_ROWS = 3;
    /**
     * Height of one step row; four rows give a 72-pixel step panel.
     */
    private static final int STEP_ROW = 18;
    private static final int STEP_ROWS = 4;
    private static final int LIST_X = 8;
    private static final int LIST_Y = 20;
    /**
     * Width of both lists; their scrollbars sit 2 pixels to the right, at x offset 280.
     */
    private static final int LIST_W = 270;

    private List<JobSummary> jobs = List.of();
    /**
     * Index into jobs of the row whose steps are shown; setJobs keeps it inside the list, or at 0
     * when the list is empty.
     */
    private int selected;
    /**
     * Counts client ticks so that tick can refresh the list on every 20th one.
     */
    private int ticks;
    private final Scrollbar jobScroll = new Scrollbar();
    private final Scrollbar stepScroll = new Scrollbar();

    public CraftingStatusScreen(Screen parent, M menu) {
        this(parent, menu, Component.translatable("nexus_systems.gui.jobs.title"));
    }

    /**
     * A null parent turns the bottom button into a plain Done button instead of Back.
     */
    protected CraftingStatusScreen(@Nullable Screen parent, M menu, Component title) {
        super(parent, menu, title, 300, 212);
    }

    /** A subclass subtitle; null means none. */
    @Nullable
    protected Component subtitle() {
        return null;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(
                Component.translatable(parent == null ? "gui.done" : "nexus_systems.gui.back"),
                b -> onClose()).bounds(left + LIST_X, top + panelHeight - 22, 70, 16).build());
        jobScroll.setBounds(left + LIST_X + LIST_W + 2, top + LIST_Y, JOB_ROW * JOB_ROWS);
        stepScroll.setBounds(left + LIST_X + LIST_W + 2, top + LIST_Y + JOB_ROW * JOB_ROWS + 14,
                STEP_ROW * STEP_ROWS);
        request();
    }

    private void request() {
        ClientPacketDistributor.sendToServer(new JobsRequestPayload(menu.containerId));
    }

    /** Replaces the shown job list with the server's. */
    public void setJobs(List<JobSummary> list) {
        // Clamps the selection into the new list, e.g. selected 4 with a 3-job list becomes 2, and
        // an empty list gives 0. The step range comes from the selected job and is set to 0 when
        // there are no jobs, so get is never called on an empty list. With 5 jobs the job scroll
        // maximum is 2, so scrolling to the end shows jobs 2 to 4.
        this.jobs = list;
        this.selected = Math.min(selected, Math.max(0, list.size() - 1));
        jobScroll.setMax(list.size() - JOB_ROWS);
        stepScroll.setMax(list.isEmpty() ? 0 : list.get(selected).steps().size() - STEP_ROWS);
    }

    @Override
    public void tick() {
        super.tick();
        // Pre-increment makes the first timed request fire on tick 20, one second after init at
        // the normal 20 ticks per second.
        if (++ticks % 20 == 0) {
            request();
        }
    }

    private static Component stateName(int state) {
        // 0 is running and 1 is completing; every other state value shows as cancelling.
        return Component.translatable(switch (state) {
            case 0 -> "nexus_systems.gui.jobs.running";
            case 1 -> "nexus_systems.gui.jobs.completing";
            default -> "nexus_systems.gui.jobs.cancelling";
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        drawTitle(g);
        Component sub = subtitle();
        if (sub != null) {
            NexusGui.textRight(g, font, sub.getString(), left + panelWidth - 8, top + 7, 0xFF3FD2E4);
        }

        // The job list.
        int lx = left + LIST_X;
        int ly = top + LIST_Y;
        // Each visible row maps to job index scroll value plus row. Rows past the end of the list
        // stop the loop, so a short list leaves blank rows.
        NexusGui.screen(g, lx - 1, ly - 1, LIST_W + 2, JOB_ROW * JOB_ROWS + 2);
        jobScroll.render(g);
        if (jobs.isEmpty()) {
            g.centeredText(font, Component.translatable("nexus_systems.gui.jobs.none"),
                    lx + LIST_W / 2, ly + JOB_ROW * JOB_ROWS / 2 - 4, 0xFF8A94A3);
        }
        for (int r = 0; r < JOB_ROWS; r++) {
            int index = jobScroll.value() + r;
            if (index >= jobs.size()) break;
            JobSummary job = jobs.get(index);
            int y = ly + r * JOB_ROW;
            if (index == selected) {
                g.fill(lx, y, lx + LIST_W, y + JOB_ROW, 0x303FD2E4);
            }
            g.item(job.target().displayStack(), lx + 4, y + 4);
            g.text(font, font.plainSubstrByWidth(
                            NexusGui.compact(job.amount()) + "x "
                                    + job.target().displayStack().getHoverName().getString(), 150),
                    lx + 24, y + 3, 0xFFE6EDF3, false);
            // A job with a total of zero counts as complete, which also avoids dividing by zero.
            // For example, 3 done of 12 gives 0.25, drawn as a quarter bar and "25%".
            float progress = job.total() == 0 ? 1.0F : (float) job.done() / job.total();
            NexusGui.progress(g, lx + 24, y + 14, 150, progress);
            g.text(font, Math.round(progress * 100) + "%", lx + 178, y + 13, 0xFF8A94A3, false);
            // Running jobs are labelled in cyan; completing and cancelling jobs are labelled in
            // orange.
            NexusGui.textRight(g, font, stateName(job.state()).getString(),
                    lx + LIST_W - 24, y + 3,
                    job.state() == 0 ? 0xFF3FD2E4 : 0xFFF0A030);
            // The cancel hit box is 16x16, 20 to 4 pixels in from the list's right edge and 4 to
            // 20 pixels down the row. mouseClicked tests the same box.
            boolean overCancel = mouseX >= lx + LIST_W - 20 && mouseX < lx + LIST_W - 4 && mouseY >= y + 4 && mouseY < y + 20;
            // Sprite 3 is used for a job already cancelling (state 2), sprite 1 when hovered, and
            // sprite 0 otherwise; icon 9 is drawn over it. Cancelling jobs get no tooltip.
            NexusGui.blit(g, NexusGui.button(job.state() == 2 ? 3 : (overCancel ? 1 : 0)),
                    lx + LIST_W - 20, y + 4);
            NexusGui.blit(g, NexusGui.icon(9), lx + LIST_W - 20, y + 4);
            if (overCancel && job.state() != 2) {
                g.setTooltipForNextFrame(font, Component.translatable("nexus_systems.gui.jobs.cancel"), mouseX, mouseY);
            }
        }

        // The selected job's step tree.
        int sy = ly + JOB_ROW * JOB_ROWS + 14;
        // The heading sits 10 pixels above the step panel, inside the 14-pixel gap under the job
        // list.
        g.text(font, Component.translatable("nexus_systems.gui.jobs.steps"), lx, sy - 10, 0xFF404040, false);
        NexusGui.screen(g, lx - 1, sy - 1, LIST_W + 2, STEP_ROW * STEP_ROWS + 2);
        stepScroll.render(g);
        // With no jobs the empty step frame is still drawn, but there is no selected job to read
        // steps from.
        if (jobs.isEmpty()) return;
        List<JobSummary.Step> steps = jobs.get(selected).steps();
        for (int r = 0; r < STEP_ROWS; r++) {
            int index = stepScroll.value() + r;
            if (index >= steps.size()) break;
            JobSummary.Step step = steps.get(index);
            int y = sy + r * STEP_ROW;
            g.item(step.output().displayStack(), lx + 3, y + 1);
            g.text(font, font.plainSubstrByWidth(step.output().displayStack().getHoverName().getString(), 150),
                    lx + 22, y + 5, 0xFFE6EDF3, false);
            // Done is the total minus the remaining count, e.g. total 8 with 3 remaining shows
            // "5/8", turning green at 0 remaining.
            long done = step.total() - step.remaining();
            g.text(font, done + "/" + step.total(), lx + 178, y + 5,
                    step.remaining() == 0 ? 0xFF5FD35F : 0xFFE6EDF3, false);
            if (step.waiting()) {
                NexusGui.textRight(g, font, Component.translatable("nexus_systems.gui.jobs.machine").getString(),
                        lx + LIST_W - 4, y + 5, 0xFFF0A030);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // The scrollbars get the click first, so grabbing a bar never selects a row.
        if (jobScroll.mouseClicked(mx, my) || stepScroll.mouseClicked(mx, my)) return true;
        int lx = left + LIST_X;
        int ly = top + LIST_Y;
        if (mx >= lx && mx < lx + LIST_W && my >= ly && my < ly + JOB_ROW * JOB_ROWS) {
            // The row comes from the click's offset in the list, e.g. 50 pixels down is row 2, so
            // the index is scroll value plus 2. Clicks on blank rows past the end fall through to
            // super.
            int index = jobScroll.value() + (int) (my - ly) / JOB_ROW;
            if (index < jobs.size()) {
                JobSummary job = jobs.get(index);
                int y = ly + (index - jobScroll.value()) * JOB_ROW;
                // A click on the button of a job in state 2 does not send a cancel and selects the
                // job instead. The cancel packet leaves the local list as it is; any change
                // appears after a later refresh.
                if (mx >= lx + LIST_W - 20 && mx < lx + LIST_W - 4 && my >= y + 4 && my < y + 20
                        && job.state() != 2) {
                    ClientPacketDistributor.sendToServer(new CancelJobPayload(menu.containerId, job.processor(), job.id()));
                } else {
                    // Selecting a job resets the step scroll to the top and sizes it to that job's
                    // steps.
                    selected = index;
                    stepScroll.setValue(0);
                    stepScroll.setMax(job.steps().size() - STEP_ROWS);
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling at or below the step panel's top moves the steps; scrolling anywhere above it,
        // title included, moves the job list. Returning true means super never sees the wheel.
        int stepTop = top + LIST_Y + JOB_ROW * JOB_ROWS + 14;
        if (my >= stepTop) {
            stepScroll.scroll(sy);
        } else {
            jobScroll.scroll(sy);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double my = event.y();
        // The job scrollbar is asked first, then the step scrollbar, so only one of them takes the
        // drag.
        return jobScroll.mouseDragged(my) || stepScroll.mouseDragged(my) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Both bars are released on every mouse-up, so a drag ends wherever the button is let go.
        jobScroll.mouseReleased();
        stepScroll.mouseReleased();
        return super.mouseReleased(event);
    }
}
