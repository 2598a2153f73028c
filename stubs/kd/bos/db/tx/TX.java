/*
 * Stand-in for the host platform's transaction scopes (see TXHandle).
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
