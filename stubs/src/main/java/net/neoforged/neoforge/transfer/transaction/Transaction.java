// Stand-in for NeoForge's Transaction: only what nexus_systems calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A per-thread stack of open transactions. Closing without commit aborts: the close callbacks
 * (journals) roll their changes back; committing a nested transaction hands them to its parent.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Deque<Transaction>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final int depth;
    @Nullable private final Transaction parent;
    private final List<CloseCallback> closeCallbacks = new ArrayList<>();
    private final List<Runnable> outerCallbacks;
    private boolean closed;

    private Transaction(@Nullable Transaction parent, int depth, List<Runnable> outerCallbacks) {
        this.parent = parent;
        this.depth = depth;
        this.outerCallbacks = outerCallbacks;
    }

    public static Transaction openRoot() {
        if (!OPEN.get().isEmpty()) throw new IllegalStateException("A transaction is already open on this thread");
        Transaction tx = new Transaction(null, 0, new ArrayList<>());
        OPEN.get().push(tx);
        return tx;
    }

    public static Transaction open(@Nullable TransactionContext parent) {
        if (parent == null) return openRoot();
        Deque<Transaction> stack = OPEN.get();
        if (stack.peek() != parent) throw new IllegalStateException("The parent is not the innermost open transaction");
        Transaction tx = new Transaction((Transaction) parent, parent.nestingDepth() + 1, ((Transaction) parent).outerCallbacks);
        stack.push(tx);
        return tx;
    }

    @Nullable
    public static TransactionContext getCurrentOpenedTransaction() {
        return OPEN.get().peek();
    }

    @Nullable
    Transaction parent() {
        return parent;
    }

    @Override
    public int nestingDepth() {
        return depth;
    }

    @Override
    public void addCloseCallback(CloseCallback callback) {
        if (closed) throw new IllegalStateException("Transaction is closed");
        closeCallbacks.add(callback);
    }

    @Override
    public void addOuterCloseCallback(Runnable callback) {
        outerCallbacks.add(callback);
    }

    public void commit() {
        finish(true);
    }

    /** Aborts unless committed. */
    @Override
    public void close() {
        if (!closed) finish(false);
    }

    private void finish(boolean committed) {
        if (closed) throw new IllegalStateException("Transaction is already closed");
        Deque<Transaction> stack = OPEN.get();
        if (stack.peek() != this) throw new IllegalStateException("Only the innermost transaction can be closed");
        closed = true;
        try {
            for (int i = closeCallbacks.size() - 1; i >= 0; i--) closeCallbacks.get(i).onClose(this, committed);
        } finally {
            stack.pop();
        }
        if (depth == 0) {
            for (Runnable callback : outerCallbacks) callback.run();
            outerCallbacks.clear();
        }
    }
}
