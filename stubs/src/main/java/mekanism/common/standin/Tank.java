// Stand-in for Mekanism's tanks (fluid and chemical, in blocks and in items): one resource up to a capacity.
package mekanism.common.standin;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** A single-resource tank: it takes more of what it holds (anything when empty); changes take part in transactions. */
public class Tank<R extends Resource> extends SnapshotJournal<Tank.Contents<R>> implements ResourceHandler<R> {
    /** What a tank holds: the resource (the empty one when the amount is 0) and how much. */
    public record Contents<R>(R resource, long amount) {
    }

    private final R empty;
    private final long capacity;
    protected Contents<R> contents;

    public Tank(R empty, long capacity) {
        this.empty = empty;
        this.capacity = capacity;
        this.contents = new Contents<>(empty, 0);
    }

    @Override public int size() { return 1; }

    @Override public R getResource(int index) { return contents.resource(); }

    @Override public long getAmountAsLong(int index) { return contents.amount(); }

    @Override public long getCapacityAsLong(int index, R resource) { return capacity; }

    @Override public boolean isValid(int index, R resource) { return !resource.isEmpty(); }

    @Override
    public int insert(int index, R resource, int amount, TransactionContext transaction) {
        if (amount <= 0 || resource.isEmpty() || contents.amount() > 0 && !resource.equals(contents.resource())) return 0;
        int in = (int) Math.min(amount, capacity - contents.amount());
        return in > 0 && change(new Contents<>(resource, contents.amount() + in), transaction) ? in : 0;
    }

    @Override
    public int extract(int index, R resource, int amount, TransactionContext transaction) {
        if (amount <= 0 || contents.amount() == 0 || !resource.equals(contents.resource())) return 0;
        int out = (int) Math.min(amount, contents.amount());
        long left = contents.amount() - out;
        return change(new Contents<>(left == 0 ? empty : resource, left), transaction) ? out : 0;
    }

    /** Holds the new contents from now on (until the transaction aborts); false when they cannot be kept. */
    protected boolean change(Contents<R> next, TransactionContext transaction) {
        updateSnapshots(transaction);
        contents = next;
        return true;
    }

    @Override
    protected Contents<R> createSnapshot() {
        return contents;
    }

    @Override
    protected void revertToSnapshot(Contents<R> snapshot) {
        contents = snapshot;
    }
}
