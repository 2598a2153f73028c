/*
 * Milestone template helpers. Templates first kept one predecessor per tree entry row
 * (fronttaskid); with the "milestonemultask" parameter of the pmpd app a row keeps any number of
 * them in its pretasksubentry sub-entry, and each predecessor lists its successors in
 * posttasksubentry. dataUpgrade carries the old single links over into the sub-entries.
 */
package kd.pmc.pmpd.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MileStoneTplUtils {

    /**
     * 里程碑模板是否启用多前置任务（应用参数 milestonemultask，根组织）
     */
    public static boolean isMilestoneMulTask() {
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[] { new QFilter("number", "=", "pmpd") });
        Object mulTask = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), "milestonemultask");
        return mulTask instanceof Boolean && (Boolean) mulTask;
    }

    /**
     * 里程碑模板数据升级：把单前置任务（fronttaskid）转为前置任务子分录，并在前置任务行登记后置任务。
     * Rows that already have predecessor sub-entries are left as they are. Each template is saved
     * when done; the result code is "0000" on success, else "0001" with the message.
     */
    public Map<String, Object> dataUpgrade(Set<Long> billIds) {
        Map<String, Object> result = new HashMap<>(2);
        DynamicObject[] tpls = BusinessDataServiceHelper.load(billIds.toArray(),
                EntityMetadataCache.getDataEntityType("pmpd_milestonetpl"));
        for (DynamicObject tpl : tpls) {
            DynamicObjectCollection entryCol = tpl.getDynamicObjectCollection("treeentryentity");
            Map<Long, DynamicObject> rowMap = new HashMap<>(16);
            for (DynamicObject entry : entryCol) {
                rowMap.put(entry.getLong("id"), entry);
            }
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entry = entryCol.get(i);
                long preTaskId = entry.getLong("fronttaskid");
                DynamicObjectCollection preEntrys = entry.getDynamicObjectCollection("pretasksubentry");
                if (preTaskId == 0L || !preEntrys.isEmpty()) {
                    continue;
                }
                DynamicObject preTask = rowMap.get(preTaskId);
                if (preTask == null) {
                    result.put("code", "0001");
                    result.put("msg", String.format(ResManager.loadKDString("里程碑模板“%1$s”第%2$s行的前置任务不存在，升级失败。", "MileStoneTplUtils_0", "mmc-fmm-opplugin"), tpl.getString("number"), i + 1));
                    return result;
                }
                DynamicObject preEntry = preEntrys.addNew();
                preEntry.set("fronttasknew", preTask.getString("taskname"));
                preEntry.set("fronttaskidnew", preTaskId);
                DynamicObject postEntry = preTask.getDynamicObjectCollection("posttasksubentry").addNew();
                postEntry.set("posttasknew", entry.getString("taskname"));
                postEntry.set("posttaskidnew", entry.getLong("id"));
            }
            SaveServiceHelper.save(new DynamicObject[] { tpl });
        }
        result.put("code", "0000");
        result.put("msg", "");
        return result;
    }
}
