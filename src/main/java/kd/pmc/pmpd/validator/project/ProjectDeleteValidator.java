/*
 * Delete check: a project whose plan already has WBS nodes or tasks cannot be deleted.
 */
package kd.pmc.pmpd.validator.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：项目删除校验器
 */
public class ProjectDeleteValidator extends AbstractValidator {

	/**
	 * Blocks deletion while WBS nodes or tasks refer to the project.
	 */
	@Override
	public void validate() {
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject project = extend.getDataEntity();
			// One projectnum filter is used for both entities.
			QFilter[] filters = new QFilter("projectnum", "=", project.getPkValue()).toArray();
			// Tasks are queried only when no WBS exists; either one gives the same single message.
			if (QueryServiceHelper.exists("pmts_wbs", filters) || QueryServiceHelper.exists("pmts_task", filters)) {
				this.addErrorMessage(extend, String.format(ResManager.loadKDString("项目“%s”已存在WBS或任务，不能删除。", "ProjectDeleteValidator_0", "mmc-fmm-opplugin"), project.getString("number")));
			}
		}
	}
}
