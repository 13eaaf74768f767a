/*
 * Wraps a Mekanism QIO Drive item stack as a network IStorage. The constructor copies the stack's
 * drive-contents component into a sorted UUID-to-count map and sums a running total. Insert and
 * extract change that map and total, then save writes both the contents and metadata components
 * back onto the same stack and runs the changed callback. Item keys are turned into Mekanism's
 * global item UUIDs. Insert, extract and collect do nothing while the stillThere supplier reports
 * false.
 */
package dev.nexus.integration.mekanism;

import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.core.virtual.VirtualKeys;

import it.unimi.dsi.fastutil.objects.Object2LongRBTreeMap;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import mekanism.common.component.qio.DriveContents;
import mekanism.common.component.qio.DriveMetadata;
import mekanism.common.content.qio.IQIODriveItem;
import mekanism.common.content.qio.QIOGlobalItemLookup;
import mekanism.common.registries.MekanismDataComponents;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Mekanism bridge: exposes a QIO Drive item stack as network storage. It
 * round-trips the Drive's own data components (contents + metadata) and
 * resolves item IDs through Mekanism's {@code QIOGlobalItemLookup}.
 */
public final class QioDrives {
    private QioDrives() {}

    public static boolean isDrive(ItemStack s) { return s.getItem() instanceof IQIODriveItem; }

    /**
     * The returned storage writes into this exact stack instance on every non-simulated change.
     */
    public static IStorage storage(ItemStack stack, BooleanSupplier stillThere, Runnable changed) {
        return new Drive(stack, stillThere, changed);
    }

    private static final class Drive implements IStorage {
        private final ItemStack stack;
        private final BooleanSupplier stillThere;
        private final Runnable changed;
        /**
         * Both capacities are read once from the drive item at construction.
         */
        private final long countCapacity;
        private final int typeCapacity;
        /**
         * Maps each item UUID to its stored count; total is kept equal to the sum of these values.
         */
        private final Object2LongRBTreeMap<UUID> ids = new Object2LongRBTreeMap<>();
        private long total;

        Drive(ItemStack stack, BooleanSupplier stillThere, Runnable changed) {
            this.stack = stack;
            this.stillThere = stillThere;
            this.changed = changed;
            var item = (IQIODriveItem) stack.getItem();
            this.countCapacity = item.getCountCapacity();
            this.typeCapacity = item.getTypeCapacity();
            // A stack without the component falls back to EMPTY, so a fresh drive starts with no
            // types and a total of zero.
            var contents = stack.getOrDefault(MekanismDataComponents.DRIVE_CONTENTS.get(), DriveContents.EMPTY);
            for (var e : contents.namedItemMap().object2LongEntrySet()) {
                ids.put(e.getKey(), e.getLongValue());
                total += e.getLongValue();
            }
        }

        private static UUID idOf(ItemKey key) {
            // Uses getOrTrackUUID, whereas extract uses getUUIDForType and treats a null result as
            // a type the drive cannot hold.
            return QIOGlobalItemLookup.instance().getOrTrackUUID(ItemResource.of(key.toStack(1)));
        }

        /** Write contents + metadata back into the live ItemStack. */
        private void save() {
            // The map is copied so the component stored on the stack does not share the map this
            // object keeps mutating.
            stack.set(MekanismDataComponents.DRIVE_CONTENTS.get(), new DriveContents(new Object2LongRBTreeMap<>(ids)));
            stack.set(MekanismDataComponents.DRIVE_METADATA.get(), new DriveMetadata(total, ids.size()));
            changed.run();
        }

        @Override
        public long insert(ItemKey key, long amount, boolean simulate) {
            // Virtual keys are refused.
            if (amount <= 0 || !stillThere.getAsBoolean() || VirtualKeys.isVirtual(key)) return 0;
            UUID id = idOf(key);
            // A new type is refused once the type limit is reached, but types already present can
            // still grow.
            if (!ids.containsKey(id) && ids.size() >= typeCapacity) return 0;
            // For example, with countCapacity 1000, total 990 and amount 64, room is 10 and 10 are
            // inserted.
            long room = countCapacity - total;
            long ins = Math.min(amount, room);
            if (ins <= 0) return 0;
            if (!simulate) { ids.addTo(id, ins); total += ins; save(); }
            return ins;
        }

        @Override
        public long extract(ItemKey key, long amount, boolean simulate) {
            // Virtual keys are not checked here.
            if (amount <= 0 || !stillThere.getAsBoolean()) return 0;
            UUID id = QIOGlobalItemLookup.instance().getUUIDForType(ItemResource.of(key.toStack(1)));
            if (id == null) return 0;
            long have = ids.getLong(id);
            long out = Math.min(have, amount);
            if (out <= 0) return 0;
            if (!simulate) {
                // A fully drained type is removed so ids.size() keeps counting only present types,
                // which the type-limit check and the metadata rely on.
                if (have == out) ids.removeLong(id); else ids.put(id, have - out);
                total -= out;
                save();
            }
            return out;
        }

        @Override
        public void collect(KeyCounter out) {
            if (!stillThere.getAsBoolean()) return;
            for (var e : ids.object2LongEntrySet()) {
                var res = QIOGlobalItemLookup.instance().getTypeByUUID(e.getKey());
                // UUIDs that resolve to nothing or to an empty resource are skipped, so their
                // counts stay stored but are not reported.
                ItemKey key = (res == null || res.isEmpty()) ? null : ItemKey.of(res.toStack(1));
                if (key != null) out.add(key, e.getLongValue());
            }
        }

        /**
         * Identity is the stack instance itself.
         */
        @Override public Object identity() { return stack; }
    }
}
