/*
 * Checks WBS records before delete, adding an error message per broken rule: a record that still
 * has lower-level WBS records (pmts_wbs rows whose parent it is) or tasks linked to it (pmts_task
 * rows whose wbs it is) may not be deleted. Two batch queries find both for all records at once.
 */
package kd.pmc.pmts.validator.wbs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工程项目-WBS 删除校验
 */
public class WbsDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        final List<Object> wbsIds = new ArrayList<>();
        for (final ExtendedDataEntity dataEntity : this.getDataEntities()) {
            wbsIds.add(dataEntity.getDataEntity().getPkValue());
        }
        if (wbsIds.isEmpty()) {
            return;
        }
        final Set<Long> wbsIdsWithChild = this.queryIds("pmts_wbs", "parent", wbsIds);
        final Set<Long> wbsIdsWithTask = this.queryIds("pmts_task", "wbs", wbsIds);
        for (final ExtendedDataEntity dataEntity : this.getDataEntities()) {
            final DynamicObject wbsDyn = dataEntity.getDataEntity();
            final long wbsId = wbsDyn.getLong("id");
            final String number = wbsDyn.getString("number");
            if (wbsIdsWithChild.contains(wbsId)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("WBS“%s”存在下级WBS，不能删除。",
                    "WbsDeleteValidator_0", "mmc-fmm-opplugin"), number));
            }
            if (wbsIdsWithTask.contains(wbsId)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("WBS“%s”已经关联了任务，不能删除。",
                    "WbsDeleteValidator_1", "mmc-fmm-opplugin"), number));
            }
        }
    }

    /**
     * The WBS ids that the given reference field of the entity's rows points at.
     */
    private Set<Long> queryIds(final String entityName, final String wbsField, final List<Object> wbsIds) {
        final Set<Long> ids = new HashSet<>();
        final QFilter filter = new QFilter(wbsField, "in", wbsIds);
        for (final DynamicObject row : QueryServiceHelper.query(entityName, wbsField + ".id", new QFilter[] { filter })) {
            ids.add(row.getLong(wbsField + ".id"));
        }
        return ids;
    }
}
