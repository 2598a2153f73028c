/*
 * Stand-in for the manufacturing master data app's warehouse query helper: reads the bd_warehouse
 * rows of the stand-in's store (the runner's data file).
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WarehouseQueryHelper {

    /** The warehouse with this id, or null. */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_warehouse");
    }
}
