// Stand-in for AE2's basic cell handler: the storage inside a BasicStorageCellItem, kept on the stack.
package appeng.me.cells;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;
import appeng.items.storage.BasicStorageCellItem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class BasicCellHandler implements ICellHandler {
    public static final BasicCellHandler INSTANCE = new BasicCellHandler();

    /** A cell's contents: amount per key (an unmodifiable map; every change writes a new one). */
    public static final DataComponentType<Map<AEKey, Long>> CONTENTS = DataComponentType.<Map<AEKey, Long>>builder().build();

    private BasicCellHandler() {}

    @Override
    public boolean isCell(ItemStack stack) {
        return stack.getItem() instanceof BasicStorageCellItem;
    }

    @Override
    public StorageCell getCellInventory(ItemStack stack, @Nullable ISaveProvider host) {
        return new Inventory(stack, (BasicStorageCellItem) stack.getItem(), host);
    }

    private record Inventory(ItemStack stack, BasicStorageCellItem cell, @Nullable ISaveProvider host) implements StorageCell {
        private Map<AEKey, Long> contents() {
            return stack.getOrDefault(CONTENTS, Map.of());
        }

        private boolean fits(AEKey what) {
            return cell.storesFluids() ? what instanceof AEFluidKey : what instanceof AEItemKey;
        }

        private void write(Map<AEKey, Long> now) {
            stack.set(CONTENTS, now.isEmpty() ? null : java.util.Collections.unmodifiableMap(now));
            if (host != null) host.saveChanges();
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            Map<AEKey, Long> contents = contents();
            if (amount <= 0 || !fits(what) || (!contents.containsKey(what) && contents.size() >= cell.getMaxTypes())) {
                return 0;
            }
            // Free space is the capacity minus the units stored, with no cost per type. AE2's
            // basic cells count in bytes, eight units to a byte, and charge extra bytes for each
            // stored type.
            long stored = contents.values().stream().mapToLong(Long::longValue).sum();
            long in = Math.min(amount, cell.getCapacity() - stored);
            if (in <= 0) return 0;
            if (mode == Actionable.MODULATE) {
                Map<AEKey, Long> now = new LinkedHashMap<>(contents);
                now.merge(what, in, Long::sum);
                write(now);
            }
            return in;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            Map<AEKey, Long> contents = contents();
            long out = Math.min(amount, contents.getOrDefault(what, 0L));
            if (out <= 0) return 0;
            if (mode == Actionable.MODULATE) {
                Map<AEKey, Long> now = new LinkedHashMap<>(contents);
                long left = now.get(what) - out;
                if (left == 0) now.remove(what); else now.put(what, left);
                write(now);
            }
            return out;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            contents().forEach(out::add);
        }

        @Override
        public Component getDescription() {
            return stack.getHoverName();
        }
    }
}
