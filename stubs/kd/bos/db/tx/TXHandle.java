// Stand-in of the platform type: an open transaction; closing it after markRollback restores the store as it was at the start.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean rollback;

    TXHandle() {
        this.snapshot = Store.get().snapshot();
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().restore(snapshot);
        }
    }
}
