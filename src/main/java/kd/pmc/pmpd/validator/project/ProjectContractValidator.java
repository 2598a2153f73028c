/*
 * Submit check: a sales contract number on the project's entries must not be on another project.
 */
package kd.pmc.pmpd.validator.project;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：项目销售合同校验器
 */
public class ProjectContractValidator extends AbstractValidator {

	/**
	 * Reports each sales contract number on this project that is also on any other project.
	 */
	@Override
	public void validate() {
		// Each project is checked alone; numbers shared by two projects in the same batch are
		// found only if the other one is already stored.
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject project = extend.getDataEntity();
			// 销售合同号
			Set<String> contractNos = new HashSet<>();
			for (DynamicObject entry : project.getDynamicObjectCollection("entryentity")) {
				String contractNo = entry.getString("saleconstractno");
				if (StringUtils.isNotBlank(contractNo)) {
					// The set removes repeats within this project, so each number is queried once.
					contractNos.add(contractNo);
				}
			}
			if (contractNos.isEmpty()) {
				continue;
			}
			// Searches other projects' entries for any collected number; the id condition keeps
			// the current project out.
			QFilter filter = new QFilter("entryentity.saleconstractno", "in", contractNos);
			filter.and(new QFilter("id", "!=", project.getPkValue()));
			// The query gives one row per matching entry, so a number can come back several times.
			DynamicObjectCollection used = QueryServiceHelper.query("pmpd_project", "number, entryentity.saleconstractno", filter.toArray());
			for (DynamicObject row : used) {
				String contractNo = row.getString("entryentity.saleconstractno");
				// remove succeeds only on the first hit, so each number is reported once, naming
				// the first project found.
				if (contractNos.remove(contractNo)) {
					this.addErrorMessage(extend, String.format(ResManager.loadKDString("销售合同号“%1$s”已被项目“%2$s”使用。", "ProjectContractValidator_0", "mmc-fmm-opplugin"), contractNo, row.getString("number")));
				}
			}
		}
	}
}
