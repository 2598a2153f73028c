/*
 * Validates each formula record's process rows and component rows, adding error messages to the
 * record instead of stopping at the first problem. validate walks every data entity and runs the
 * process-row checks first, then the component-row checks, passing the record number so component
 * messages can name the formula. Row numbers in messages are 1-based, so index 0 is reported as
 * row 1. Checks on one component row are chained: a later check runs only when the earlier ones
 * pass.
 */
package kd.mmc.fmm.opplugin.program;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.fmm.business.programe.ProcessNoBusiness;
import kd.mmc.fmm.business.programe.ProgramBusiness;

public class ProgramProNoRepeatValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] objs = getDataEntities();
		// An empty or missing batch adds no errors.
		if (objs == null || objs.length <= 0) {
			return;
		}
		for (ExtendedDataEntity obj : objs) {
			DynamicObject programeObj = obj.getDataEntity();
			DynamicObjectCollection proEntryCol = programeObj.getDynamicObjectCollection("entryentity");
			this.proEntryVal(obj, proEntryCol);
			String number = programeObj.getString("number");
			DynamicObjectCollection groupEntryCol = programeObj.getDynamicObjectCollection("groupentity");
			this.groupEntryVal(obj, number, groupEntryCol);
		}
	}

	/**
	 * 校验工序分录
	 *
	 * @param obj         dataEntity对象
	 * @param proEntryCol 工序分录
	 */
	private void proEntryVal(ExtendedDataEntity obj, DynamicObjectCollection proEntryCol) {
		// Unlike the component rows, an empty process row list is accepted without any error.
		if (proEntryCol == null || proEntryCol.isEmpty()) {
			return;
		}
		//校验工序号是否重复
		ProcessNoBusiness proNoBusiness = new ProcessNoBusiness();
		// Only a non-null, non-empty string from proNoRepeatVal counts as a failure, and the date
		// checks below still run.
		String errorMsg = proNoBusiness.proNoRepeatVal(proEntryCol);
		if (errorMsg != null && !"".equals(errorMsg)) {
			this.addErrorMessage(obj, errorMsg);
		}
		ProgramBusiness proBusiness = new ProgramBusiness();
		//校验生效时间是否小于失效时间
		for (int i = 0; i < proEntryCol.size(); i++) {
			DynamicObject entryObj = proEntryCol.get(i);
			Date validate = entryObj.getDate("validate");
			Date invalidate = entryObj.getDate("invalidate");
			boolean isBetween = proBusiness.validateVal(validate, invalidate);
			if (!isBetween) {
				this.addErrorMessage(obj, String.format(ResManager.loadKDString("工序第\"%1$s\"行生效时间必须大于失效时间。",
						"ProgramProNoRepeatValidator_0", "mmc-fmm-opplugin"), i + 1));
			}
		}


	}

	/**
	 * 组件分录校验
	 *
	 * @param obj           dataEntity对象
	 * @param number        编号
	 * @param groupEntryCol 组件分录
	 */
	private void groupEntryVal(ExtendedDataEntity obj, String number, DynamicObjectCollection groupEntryCol) {
		// An empty component list is an error that names the formula number, and no row checks
		// follow.
		if (groupEntryCol == null || groupEntryCol.isEmpty()) {
			this.addErrorMessage(obj, String.format(ResManager.loadKDString("配方“%1$s”物料分录为空，请修改。",
					"ProgramProNoRepeatValidator_4", "mmc-fmm-opplugin"), number));
			return;
		}
		ProgramBusiness proBusiness = new ProgramBusiness();
		for (int i = 0; i < groupEntryCol.size(); i++) {
			DynamicObject entryObj = groupEntryCol.get(i);
			//生效时间必须大于失效时间
			Date validate = entryObj.getDate("entryvaliddate");
			Date invalidate = entryObj.getDate("entryinvaliddate");
			boolean isBetween = proBusiness.validateVal(validate, invalidate);
			// A row that fails validateVal gets only this message, and the stage, material and
			// quantity checks are skipped for it.
			if (!isBetween) {
				this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件第“%1$s”行生效时间必须大于失效时间。",
						"ProgramProNoRepeatValidator_1", "mmc-fmm-opplugin"), i + 1));
			} else {
				String msg = proBusiness.stageEntryVal(entryObj);
				// A message from stageEntryVal is reported instead of the material and quantity
				// checks for that row.
				if (msg == null || "".equals(msg)) {
					String prodType = entryObj.getString("prodtype");
					DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
					//普通备料的组件物料必填
					if (!"C".equals(prodType) && matObj == null) {
						this.addErrorMessage(obj, String.format(ResManager.loadKDString("配方“%1$s”第“%2$s”行组件物料为空，请修改。",
								"ProgramProNoRepeatValidator_3", "mmc-fmm-opplugin"), number, i + 1));
						continue;
					}
					//标准用量分子大于0
					if (entryObj.getBigDecimal("entryqtynumerator") == null ||
							entryObj.getBigDecimal("entryqtynumerator").compareTo(BigDecimal.ZERO) <= 0) {
						// A type "C" row with no material still gets this message, with a blank
						// material number.
						String matNumber = matObj == null ? "" : matObj.getString("number");
						this.addErrorMessage(obj, String.format(ResManager.loadKDString("配方“%1$s”第“%2$s”行组件物料“%3$s”的标准用量分子需大于0。",
								"ProgramProNoRepeatValidator_5", "mmc-fmm-opplugin"), number, i + 1, matNumber));
					}

				} else {
					this.addErrorMessage(obj, msg);
				}
			}
		}
	}
}
