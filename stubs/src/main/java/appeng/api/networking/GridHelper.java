// Stand-in for AE2's GridHelper: only what nexus_systems calls.
package appeng.api.networking;

import appeng.me.ManagedGridNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class GridHelper {
    private static final List<Runnable> FIRST_TICKS = new ArrayList<>();
    private static boolean listening;

    private GridHelper() {}

    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<T> listener) {
        return new ManagedGridNode<>(owner, listener);
    }

    /** Runs {@code callback} at the end of the next server tick (the block entity's first). */
    public static synchronized <T extends BlockEntity> void onFirstTick(T blockEntity, Consumer<? super T> callback) {
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> runFirstTicks());
        }
        FIRST_TICKS.add(() -> {
            if (!blockEntity.isRemoved()) callback.accept(blockEntity);
        });
    }

    private static void runFirstTicks() {
        List<Runnable> due;
        synchronized (GridHelper.class) {
            due = List.copyOf(FIRST_TICKS);
            FIRST_TICKS.clear();
        }
        due.forEach(Runnable::run);
    }
}
