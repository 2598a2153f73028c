/*
 * Bill relations of tasks: each "pmts_billrelation" row binds a source bill (sourceentity,
 * sourcebillid) to a target bill (targetbillid, kept as text). deleteTargetBillRelations removes
 * the rows of the given target bills, of one source entity or, when none is given, of any.
 */
package kd.pmc.pmts.common.util;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BindOrderUtils {

    private static final String BILL_RELATION_ENTITY = "pmts_billrelation";

    /**
     * 删除目标单据的单据关联关系
     *
     * @param targetIds    目标单据id
     * @param sourceEntity 源单实体编码，为空时删除所有源单的关联
     */
    public static void deleteTargetBillRelations(List<String> targetIds, String sourceEntity) {
        if (targetIds == null || targetIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("targetbillid", "in", targetIds);
        if (sourceEntity != null) {
            filter.and(new QFilter("sourceentity", "=", sourceEntity));
        }
        DeleteServiceHelper.delete(BILL_RELATION_ENTITY, new QFilter[]{filter});
    }
}
