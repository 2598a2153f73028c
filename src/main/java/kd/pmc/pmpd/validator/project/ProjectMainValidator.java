/*
 * Submit check: a main project heads its project tree, so it cannot have a parent project.
 */
package kd.pmc.pmpd.validator.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 描述：主项目校验器
 */
public class ProjectMainValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject project = extend.getDataEntity();
			// 是否主项目
			if (project.getBoolean("ismain") && project.getDynamicObject("parent") != null) {
				this.addErrorMessage(extend, String.format(ResManager.loadKDString("项目“%s”为主项目，不能有上级项目。", "ProjectMainValidator_0", "mmc-fmm-opplugin"), project.getString("number")));
			}
		}
	}
}
