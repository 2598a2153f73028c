/*
 * Stand-in for the host platform's transaction handle. The stand-in's operation runner undoes an
 * operation's writes itself, so the handle only marks a rollback.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
