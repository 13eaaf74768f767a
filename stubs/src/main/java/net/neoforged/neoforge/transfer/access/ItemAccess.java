// Stand-in for NeoForge's ItemAccess: only what nexus_systems calls.
package net.neoforged.neoforge.transfer.access;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

/** Where an item stack lives, so that item capabilities can change it within a transaction. */
public interface ItemAccess {
    ItemResource getResource();

    int getAmount();

    /** Replaces up to amount of the current resource with the new one; returns how many were replaced. */
    int exchange(ItemResource newResource, int amount, TransactionContext transaction);

    @Nullable
    default <T> T getCapability(ItemCapability<T, ItemAccess> capability) {
        return capability.getCapability(getResource().toStack(getAmount()), this);
    }

    /** An access over the stack itself: an exchange of the whole stack rewrites it in place. */
    static ItemAccess forStack(ItemStack stack) {
        return new StackAccess(stack);
    }

    final class StackAccess extends SnapshotJournal<ItemStack> implements ItemAccess {
        private final ItemStack stack;

        StackAccess(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public ItemResource getResource() {
            return ItemResource.of(stack);
        }

        @Override
        public int getAmount() {
            return stack.getCount();
        }

        @Override
        public int exchange(ItemResource newResource, int amount, TransactionContext transaction) {
            if (amount < stack.getCount() || stack.isEmpty()) return 0;
            updateSnapshots(transaction);
            ItemStack next = newResource.toStack(stack.getCount());
            overwrite(next);
            return stack.getCount();
        }

        private void overwrite(ItemStack from) {
            for (var entry : stack.getComponentsPatch().entrySet()) stack.remove(entry.getKey());
            stack.applyComponents(from.getComponentsPatch());
        }

        @Override
        protected ItemStack createSnapshot() {
            return stack.copy();
        }

        @Override
        protected void revertToSnapshot(ItemStack snapshot) {
            overwrite(snapshot);
        }
    }
}
