/*
 * Stand-in for the host platform's transaction handle. The stand-in's operation runner undoes an
 * operation's writes itself, so the handle does nothing.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
