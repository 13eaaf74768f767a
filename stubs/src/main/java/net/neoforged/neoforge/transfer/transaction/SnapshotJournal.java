// Stand-in for NeoForge's SnapshotJournal: only what nexus_systems calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one snapshot per open transaction depth: taken at the first change in that
 * transaction, restored when it aborts, handed to the parent when it commits, and passed to
 * onRootCommit when the outermost one commits.
 */
public abstract class SnapshotJournal<T> {
    private final List<T> snapshots = new ArrayList<>();

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    protected void onRootCommit(T originalState) {
    }

    public final void updateSnapshots(TransactionContext transaction) {
        int depth = transaction.nestingDepth();
        while (snapshots.size() <= depth) snapshots.add(null);
        if (snapshots.get(depth) == null) {
            snapshots.set(depth, createSnapshot());
            transaction.addCloseCallback(this::onClose);
        }
    }

    private void onClose(TransactionContext transaction, boolean committed) {
        int depth = transaction.nestingDepth();
        T snapshot = snapshots.set(depth, null);
        if (!committed) {
            revertToSnapshot(snapshot);
        } else if (depth > 0) {
            // The parent keeps its own older snapshot if it has one; otherwise this one moves up.
            if (snapshots.get(depth - 1) == null) {
                snapshots.set(depth - 1, snapshot);
                ((Transaction) transaction).parent().addCloseCallback(this::onClose);
            }
        } else {
            transaction.addOuterCloseCallback(() -> onRootCommit(snapshot));
        }
    }
}
