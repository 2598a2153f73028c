/*
 * Submit check: a project whose project type asks for attachments must have at least one file in
 * its attachment panel (the platform's bos_attachment rows of the bill).
 */
package kd.pmc.pmpd.validator.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：项目附件校验器
 */
public class ProjectAttachmentValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject project = extend.getDataEntity();
			// 项目类型
			DynamicObject projectType = project.getDynamicObject("projecttype");
			if (projectType == null || !projectType.getBoolean("needattachment")) {
				continue;
			}
			QFilter filter = new QFilter("fbilltype", "=", "pmpd_project");
			filter.and(new QFilter("finterid", "=", project.getPkValue()));
			if (!QueryServiceHelper.exists("bos_attachment", filter.toArray())) {
				this.addErrorMessage(extend, String.format(ResManager.loadKDString("项目“%s”的项目类型要求上传附件，请上传附件后再提交。", "ProjectAttachmentValidator_0", "mmc-fmm-opplugin"), project.getString("number")));
			}
		}
	}
}
