/*
 * Checks the plan dates of WBS records before save or submit: a record whose planned end
 * (planenddate) lies before its planned start (planstartdate) gets an error message. Records
 * missing either date, and equal dates, pass.
 */
package kd.pmc.pmts.validator.wbs;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工程项目-WBS 计划时间校验
 */
public class WbsPlanTimeValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.getDataEntities()) {
            final DynamicObject wbsDyn = dataEntity.getDataEntity();
            final Date planStartDate = wbsDyn.getDate("planstartdate");
            final Date planEndDate = wbsDyn.getDate("planenddate");
            if (planStartDate != null && planEndDate != null && planEndDate.before(planStartDate)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("WBS“%s”的计划结束时间不能早于计划开始时间。",
                    "WbsPlanTimeValidator_0", "mmc-fmm-opplugin"), wbsDyn.getString("number")));
            }
        }
    }
}
