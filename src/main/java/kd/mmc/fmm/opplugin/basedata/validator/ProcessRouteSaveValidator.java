/*
 * Save check for process routes; every problem is added as an error on its route and checking goes
 * on. validate covers the creation organization, the work center of each operation row, its valid
 * dates and the storage-point count. activityValidate checks the activity rows of one operation.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工艺路线保存校验：创建组织必填；工序行工作中心必填、生效日期不晚于失效日期、至多一个入库点；
 * 加工作业的作业基准数大于0，同一工序内作业不重复
 */
public class ProcessRouteSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity obj : this.getDataEntities()) {
            DynamicObject route = obj.getDataEntity();
            // An id of 0 means no creation organization was chosen.
            if (route.getLong("createorg_id") == 0L) {
                this.addErrorMessage(obj, ResManager.loadKDString("请填写“创建组织”。",
                        "ProcessRouteSaveValidator_0", "mmc-fmm-opplugin"));
            }
            DynamicObjectCollection processEntry = route.getDynamicObjectCollection("processentry");
            int storagePoints = 0;
            // Messages use 1-based row numbers (i + 1), as the user sees them.
            for (int i = 0; i < processEntry.size(); i++) {
                DynamicObject process = processEntry.get(i);
                if (process.getDynamicObject("workcenter") == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("工序信息第%s行，请填写“工作中心”。",
                            "ProcessRouteSaveValidator_1", "mmc-fmm-opplugin"), i + 1));
                }
                Date validDate = process.getDate("entryvaliddate");
                Date invalidDate = process.getDate("entryinvaliddate");
                // Equal dates pass; a row with either date empty is not checked.
                if (validDate != null && invalidDate != null && validDate.after(invalidDate)) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("工序信息第%s行，生效日期不能晚于失效日期。",
                            "ProcessRouteSaveValidator_2", "mmc-fmm-opplugin"), i + 1));
                }
                // Storage points are counted over all rows, and at most one error is raised, after
                // the loop.
                if (process.getBoolean("storagepoint")) {
                    storagePoints++;
                }
                activityValidate(obj, process, i);
            }
            if (storagePoints > 1) {
                this.addErrorMessage(obj, ResManager.loadKDString("工艺路线只能有一个工序为入库点。",
                        "ProcessRouteSaveValidator_3", "mmc-fmm-opplugin"));
            }
        }
    }

    /**
     * 加工作业校验
     */
    private void activityValidate(ExtendedDataEntity obj, DynamicObject process, int processIndex) {
        // A new set for each operation, so one activity may appear in different operations.
        Set<Object> activityIds = new HashSet<>(8);
        DynamicObjectCollection actEntry = process.getDynamicObjectCollection("actentryentity");
        for (int j = 0; j < actEntry.size(); j++) {
            DynamicObject act = actEntry.get(j);
            DynamicObject activity = act.getDynamicObject("activity");
            // Rows without an activity skip both checks, including the base quantity.
            if (activity == null) {
                continue;
            }
            // Zero or a negative base quantity is reported.
            if (BigDecimal.ZERO.compareTo(act.getBigDecimal("baseqty")) >= 0) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("工序信息第%1$s行，加工作业第%2$s行，作业基准数必须大于0。",
                        "ProcessRouteSaveValidator_4", "mmc-fmm-opplugin"), processIndex + 1, j + 1));
            }
            // add returns false for a repeat, so each extra copy after the first raises its own
            // message.
            if (!activityIds.add(activity.getPkValue())) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("工序信息第%1$s行，作业“%2$s”重复。",
                        "ProcessRouteSaveValidator_5", "mmc-fmm-opplugin"), processIndex + 1, activity.getString("number")));
            }
        }
    }
}
