/*
 * Validator of the task change bill (save, submit, audit): each changed entry row (changestype
 * "1") must name a task that still exists, and its new start time must not be after its new
 * finish time. One error per failing row, naming it with one-based numbering.
 */
package kd.pmc.pmts.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务变更单提交、审核校验
 */
public class TaskDataChangeSubmitAndAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.getDataEntities()) {
            DynamicObjectCollection entries = extend.getDataEntity().getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject row = entries.get(i);
                if (!"1".equals(row.getString("changestype"))) {
                    continue;
                }
                if (!QueryServiceHelper.exists("pmts_task", row.get("taskid"))) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("第%s行，变更的任务不存在。",
                            "TaskDataChangeSubmitAndAuditValidator_0", "mmc-fmm-opplugin"), i + 1 + ""));
                    continue;
                }
                Date start = row.getDate("starttime");
                Date finish = row.getDate("finnishtime");
                if (start != null && finish != null && start.after(finish)) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("第%s行，计划开始时间不能晚于计划完成时间。",
                            "TaskDataChangeSubmitAndAuditValidator_1", "mmc-fmm-opplugin"), i + 1 + ""));
                }
            }
        }
    }
}
