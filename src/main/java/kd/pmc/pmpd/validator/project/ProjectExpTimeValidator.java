/*
 * Checks that a project's expected start and finish dates each fall inside the start-to-end range
 * of its project calendar, with one message for each date outside it.
 */
package kd.pmc.pmpd.validator.project;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProjectExpTimeValidator extends AbstractValidator {
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject project = dataEntity.getDataEntity();
            Date expstartdate = (Date)project.get("expstartdate");
            Date expfinshdate = (Date)project.get("expfinshdate");
            DynamicObject pjcale = (DynamicObject)project.get("pjcale");
            // Nothing is checked without a calendar or when either calendar bound is missing. A
            // missing expected date skips only its own check.
            if (pjcale != null) {
                Date startdate = (Date)pjcale.get("startdate");
                Date enddate = (Date)pjcale.get("enddate");
                if (startdate != null && enddate != null) {
                    // Both bounds are inclusive and compared to the millisecond. For a calendar
                    // from day 10 to day 20, a start on day 10 passes and a start on day 21 fails.
                    if (expstartdate != null && (startdate.compareTo(expstartdate) > 0 || enddate.compareTo(expstartdate) < 0)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("计划开始日期超出日历范围，修改成日历范围内方可提交。", "ProjectExpTimeValidator_0", "mmc-fmm-opplugin"));
                    }

                    if (expfinshdate != null && (startdate.compareTo(expfinshdate) > 0 || enddate.compareTo(expfinshdate) < 0)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("计划完成日期超出日历范围，修改成日历范围内方可提交。", "ProjectExpTimeValidator_1", "mmc-fmm-opplugin"));
                    }
                }
            }
        }

    }
}
