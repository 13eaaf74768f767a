/*
 * Builds the rows an order panel displays, refreshing them every ten ticks. tick counts the order
 * panels stacked directly above on the same face to get this panel's index, then takes that
 * index's window of three jobs from the network's job summaries. Only the bottom panel of a
 * column, the one with no order panel below it, counts the jobs left over after its own window.
 * When the rows or that count change, both are replaced and the sync callback runs. save and load
 * round-trip the same fields through NBT.
 */
package dev.nexus.part;

import dev.nexus.blockentity.CableBlockEntity;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.bus.BusContext;
import dev.nexus.core.crafting.JobSummary;
import dev.nexus.core.grid.Network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Server side of an order panel: order panels stacked on the same face of cables in a
 * column share the network's crafting job list, three rows per panel, filled from the top
 * panel downward.
 */
public final class OrderPanelLogic {
    /**
     * Also sets the width of each panel's window into the job list. Panel n shows jobs n*3 to
     * n*3+2.
     */
    public static final int ROWS = 3;

    /**
     * A display snapshot built from one JobSummary, using a one-item stack of the job target as
     * the icon.
     */
    public record Row(ItemStack icon, long amount, long done, long total, int state) {}

    private final BusContext ctx;
    private final Runnable sync;

    /** The rows this panel shows. */
    private List<Row> rows = List.of();
    /** Jobs left over below the whole run; only the bottom panel counts them. */
    private int more;
    /**
     * Ticks left before the next refresh. It starts at 0, so the first tick refreshes at once.
     */
    private int cooldown;

    public OrderPanelLogic(BusContext ctx, Runnable sync) {
        this.ctx = ctx;
        this.sync = sync;
    }

    public List<Row> rows() {
        return rows;
    }

    public int more() {
        return more;
    }

    /**
     * A position matches only if it holds a cable whose part on this panel's face is an order
     * panel.
     */
    private boolean samePanel(BlockPos at) {
        if (ctx.level().getBlockEntity(at) instanceof CableBlockEntity cable) {
            CableBlockEntity.Part part = cable.part(ctx.face());
            return part != null && part.type == PartType.ORDER_PANEL;
        }
        return false;
    }

    public void tick() {
        if (--cooldown > 0 || ctx.level() == null) return;
        cooldown = 10;
        BlockPos pos = ctx.pos();
        int index = 0;
        // The index is capped at 16 panels above. For example, two matching panels above give
        // index 2, which selects jobs 6 to 8.
        while (index < 16 && samePanel(pos.above(index + 1))) {
            index++;
        }
        // Only the run's bottom panel carries the "+N more" badge.
        boolean last = !samePanel(pos.below());

        Network network = ctx.network();
        List<JobSummary> jobs = network == null ? List.of() : network.crafting().jobSummaries();
        List<Row> now = new ArrayList<>();
        // The upper bound is clipped to the job count. With 7 jobs, index 2 gets only job 6, and
        // index 3 gets no rows.
        for (int i = index * ROWS; i < Math.min(jobs.size(), (index + 1) * ROWS); i++) {
            JobSummary j = jobs.get(i);
            now.add(new Row(j.target().toStack(1), j.amount(), j.done(), j.total(), j.state()));
        }
        // For example, a bottom panel at index 1 with 10 jobs shows jobs 3 to 5 and reports 10 - 6
        // = 4 more. A panel that is not at the bottom always reports 0.
        int left = last ? Math.max(0, jobs.size() - (index + 1) * ROWS) : 0;
        // Sync runs only on a real change, so an unchanged job list costs no update.
        if (!same(now, rows) || left != more) {
            rows = List.copyOf(now);
            more = left;
            sync.run();
        }
    }

    /** Whether two row lists show the same thing. */
    private static boolean same(List<Row> a, List<Row> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Row x = a.get(i);
            Row y = b.get(i);
            // Icons are compared with ItemStack.matches, which checks item, count and components.
            // The numbers are compared field by field.
            if (x.amount() != y.amount() || x.done() != y.done() || x.total() != y.total()
                    || x.state() != y.state() || !ItemStack.matches(x.icon(), y.icon())) {
                return false;
            }
        }
        return true;
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Row r : rows) {
            CompoundTag c = new CompoundTag();
            c.put("icon", NbtBridge.saveStack(r.icon(), registries));
            c.putLong("amount", r.amount());
            c.putLong("done", r.done());
            c.putLong("total", r.total());
            c.putInt("state", r.state());
            list.add(c);
        }
        tag.put("rows", list);
        tag.putInt("more", more);
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        List<Row> loaded = new ArrayList<>();
        for (Tag t : tag.getListOrEmpty("rows")) {
            // Every list entry is assumed to be a compound.
            CompoundTag c = (CompoundTag) t;
            ItemStack icon = NbtBridge.parseStack(registries, c.getCompoundOrEmpty("icon"));
            // Missing keys read as 0, and a missing icon falls back to an empty compound for
            // parseStack.
            loaded.add(new Row(icon, c.getLongOr("amount", 0L), c.getLongOr("done", 0L), c.getLongOr("total", 0L), c.getIntOr("state", 0)));
        }
        rows = List.copyOf(loaded);
        more = tag.getIntOr("more", 0);
    }
}
