/*
 * Stand-in for the manufacturing master data app's material production info query helper: reads
 * the bd_materialmftinfo rows of the stand-in's store (the runner's data file) that an org may use,
 * by the rule of BaseDataServiceHelper.getBaseDataFilter (created by the org or an org above it).
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialMftQueryHelper {

    /** The enabled, audited production info records the org may use for these master materials, by id. */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialMasterIds, Long orgId) {
        QFilter filter = new QFilter("masterid", "in", materialMasterIds);
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", new QFilter[]{filter});
    }
}
