/*
 * This check runs at submit time. It verifies parent process numbers and checks that each material
 * row's validity window lies inside the window of the process row it is assigned to.
 * preparePropertys requests the dates, seq and link fields that validate reads. For each record,
 * validate indexes the process rows by primary key and then looks up each material row's
 * proentryid in that index to compare the dates.
 */
package kd.mmc.fmm.opplugin.program;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.fmm.business.programe.ProgramProEntryValBusiness;

/**
 * 提交校验：上级工序号，以及物料分录的生效时间和失效时间是否在关联工序分录的生效时间和失效时间范围内
 */
public class ProgramSubmitValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// These properties are added to the base set so they are available on the data entities
		// that validate reads.
		Set<String> fields = super.preparePropertys();

		fields.add("entryentity.seq");
		fields.add("validate");
		fields.add("invalidate");
		fields.add("entryvaliddate");
		fields.add("proentryid");
		fields.add("entryinvaliddate");

		return fields;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] objs = getDataEntities();
		if (objs == null || objs.length <= 0) {
			return;
		}
		// One map is shared by all records and cleared for each record, so one record's material
		// rows never match another record's process rows.
		Map<String, DynamicObject> processEntryMap = new HashMap<>(16);
		ProgramProEntryValBusiness business = new ProgramProEntryValBusiness();
		for (ExtendedDataEntity obj : objs) {

			DynamicObject programeObj = obj.getDataEntity();

			//校验上级工序号
			//得到工序分录
			DynamicObjectCollection proEntryCol = programeObj.getDynamicObjectCollection("entryentity");
			String msg = business.parentProNoVal(proEntryCol);
			if (msg != null && !"".equals(msg)) {
				this.addErrorMessage(obj, msg);
			}

			processEntryMap.clear();

			for (DynamicObject entryEntity : proEntryCol) {
				// Keys are the string form of the primary key, which matches the string read from
				// proentryid. A material row whose id matches no process row is skipped without an
				// error.
				processEntryMap.put(String.valueOf(entryEntity.getPkValue()), entryEntity);
			}

			// 获取物料清单分录
			DynamicObjectCollection materialEntryEntities = programeObj.getDynamicObjectCollection("groupentity");
			// 获取物料清单分录大小
			int materialEntryEntitiesSize = materialEntryEntities.size();

			//循环物料清单分录
			for (int i = 0; i < materialEntryEntitiesSize; i++) {
				// 获取物料清单分录行
				DynamicObject materialEntryEntity = materialEntryEntities.get(i);
				// 获取物料清单分录关联的工序分录ID
				String processEntryId = materialEntryEntity.getString("proentryid");
				// 获取对应的工序分录行
				DynamicObject processEntry = processEntryMap.get(processEntryId);
				if (processEntry != null) {
					// 获取对应工序分录的 生效时间和失效时间
					Date processEffectiveTime = processEntry.getDate("validate");
					Date processExpirationTime = processEntry.getDate("invalidate");

					// 获取 物料清单分录的  生效时间和失效时间
					Date materialEffectiveTime = materialEntryEntity.getDate("entryvaliddate");
					Date materialExpirationTime = materialEntryEntity.getDate("entryinvaliddate");

					// 如果对应的时间不为空
					if (processEffectiveTime != null && processExpirationTime != null
							&& materialEffectiveTime != null && materialExpirationTime != null) {

						// Containment is inclusive at both ends. For example, with a process
						// window of day 10 to day 20, a material window of 10 to 20 passes, while
						// one starting on day 9 or ending on day 21 fails.
						if (materialEffectiveTime.compareTo(processEffectiveTime) < 0
								|| materialExpirationTime.compareTo(processExpirationTime) > 0) {
							// 获取对应工序分录的行号
							int processSeq = processEntry.getInt("seq");
							// The message gives the material row as i+1 and the process row by its
							// own seq field, not by its position in the collection.
							this.addErrorMessage(obj,
									ResManager.loadKDString("“工序投料及产出分录”第{0}行，“生/失效时间”不在分配的“工序分录”第{1}行的“生/失效时间”范围内，请调整。",
											"ProgramSubmitValidator_0", "mmc-fmm-opplugin", i + 1, processSeq));
						}
					}
				}
			}

		}
	}

}
