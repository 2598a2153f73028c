/*
 * Stand-in for the host platform's id generator: ids count up, above every id in the store.
 */
package kd.bos.id;

import host.Store;

public class ID {

    public static long genLongId() {
        return Store.genId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }
}
