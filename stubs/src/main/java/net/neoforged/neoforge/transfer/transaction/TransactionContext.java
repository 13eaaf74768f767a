// Stand-in for NeoForge's TransactionContext: only what nexus_systems calls.
package net.neoforged.neoforge.transfer.transaction;

/** An open transaction as seen by handlers: its depth and a hook run when it closes. */
public interface TransactionContext {
    int nestingDepth();

    /** Runs when this transaction closes, with whether it committed; later hooks run first. */
    void addCloseCallback(CloseCallback callback);

    /** Runs after the outermost transaction closes. */
    void addOuterCloseCallback(Runnable callback);

    @FunctionalInterface
    interface CloseCallback {
        void onClose(TransactionContext transaction, boolean committed);
    }
}
