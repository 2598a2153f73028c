/*
 * Stand-in for the host platform's delete service: removes rows from the stand-in's store.
 */
package kd.bos.servicehelper.operation;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Query.load(entityName, filters, null)) {
            if (Store.delete(entityName, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
