/*
 * Rejects saving a project change application while the same project has another application,
 * identified by a different bill number, whose status is not C.
 */
package kd.pmc.pmpd.validator.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectChangeApplySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            String billno = bill.getString("billno");
            long projectId = bill.getLong("project_id");
            QFilter billnoFilter = new QFilter("billno", "!=", billno);
            QFilter projectFilter = new QFilter("project", "=", projectId);
            QFilter statusFilter = new QFilter("billstatus", "!=", "C");
            // The filters are combined with AND. Excluding the bill's own number keeps a re-save
            // from matching itself, and applications in status C never block.
            if(QueryServiceHelper.exists("pmpd_changeprojectapply", new QFilter[]{billnoFilter, projectFilter, statusFilter})) {
                this.addErrorMessage(extend, ResManager.loadKDString("当前项目存在未审核的变更申请。", "ProjectChangeApplySaveValidator_0", "mmc-fmm-opplugin"));
            }
        }
    }
}
