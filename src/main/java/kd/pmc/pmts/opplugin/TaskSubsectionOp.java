/*
 * Validates task segmentation input and, after the operation commits, propagates schedule delays
 * from the saved task. onAddValidators registers the nested validator. For each task, the
 * validator checks duration, dates and progress. It then checks the subsection rows against each
 * other, compares their summed durations with the task's, and, when the project has a calendar,
 * checks each row's dates against that calendar range. After the transaction,
 * afterExecuteOperationTransaction reloads the first task by id and hands it to the delay helper
 * with the page id from the operate option. It resaves the task only when it has predecessor
 * entries.
 */
package kd.pmc.pmts.opplugin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;

/**
 * <p>任务分段
 *
 */
public class TaskSubsectionOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TaskSubsectionValidator());
	}

	/**
	 * <p>保存成功后，计算该任务的后置关联任务，延期任务的传播
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Only the first data entity is handled; the task is reloaded from cache by id so the
		// helpers work on the stored "pmts_task" object.
		DynamicObject dataEntity = e.getDataEntities()[0];
		DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), "pmts_task");

		// 计算延期的传播，传入页面ID
		PmtsTaskValueHelper.startCalTaskDateDalayed(task, operateOption.getVariableValue("pageId"));

		DynamicObjectCollection prepositiontaskentry = task.getDynamicObjectCollection("prepositiontaskentry");
		// A task without predecessor entries skips the refresh and the extra update; the delay
		// propagation above still runs.
		if (!CollectionUtils.isEmpty(prepositiontaskentry)) {
			// 刷新前置任务集合
			PmtsTaskValueHelper.setTaskCollection(prepositiontaskentry, task);
			//任务保存
			SaveServiceHelper.update(task);
		}
	}

	/**
	 * Problems are reported as error messages rather than exceptions. A failed task check goes on
	 * to the next entity in the batch, so every entity is validated.
	 */
	static class TaskSubsectionValidator extends AbstractValidator {
		@Override
		public void validate() {
			for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();

				/*
				 * 任务工期为0的任务无需拆分
				 */
				BigDecimal plantime = dataEntity.getBigDecimal("plantime");
				// compareTo ignores scale, so 0 and 0.00 both count as no duration.
				if (plantime.compareTo(BigDecimal.ZERO) == 0) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("无工期任务无需拆分。", "TaskSubsectionOp_7", "mmc-fmm-opplugin"));
					continue;
				}

				/*
				 * 任务计划开始时间或计划完成时间为空, 无法拆分
				 */
				if (dataEntity.getDate("planstartdate") == null || dataEntity.getDate("planenddate") == null) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("任务计划开始时间或计划完成时间为空，无法拆分。", "TaskSubsectionOp_8", "mmc-fmm-opplugin"));
					continue;
				}

				/*
				 * 任务完成无法拆分
				 */
				BigDecimal finishpercent = dataEntity.getBigDecimal("finishpercent");
				// Compared by value, so 100.00 also counts as finished.
				if (finishpercent.compareTo(new BigDecimal(100)) == 0) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("任务实际完成进度已达100%，无需拆分。", "TaskSubsectionOp_9", "mmc-fmm-opplugin"));
					continue;
				}

				DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("subsectionentry");
				if (entries == null) {
					// A missing subsection collection ends the checks for this entity only.
					continue;
				}

				StringBuilder error = new StringBuilder();
				BigDecimal subPlanTimeSum = BigDecimal.ZERO;

				// A single segment is rejected; zero rows pass here and skip the per-row loop.
				if (entries != null && entries.size() == 1) {
					this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败，至少输入两条分段。", "TaskSubsectionOp_6", "mmc-fmm-opplugin")));
					continue;
				}

				int entrySize = entries.size();
				for (int i = 0; i < entrySize; i++) {
					DynamicObject entry = entries.get(i);

					// 分段序号
					int seq = i + 1;

					// 当前行分段开始时间大于等于分段结束时间，提示错误
					Date startTime = entry.getDate("subplanstartdate");
					Date endTime = entry.getDate("subsubplanenddate");

					// Every row's duration is added to the total whether or not its dates are
					// filled, for the sum check after the loop.
					subPlanTimeSum = subPlanTimeSum.add(entry.getBigDecimal("subplantime"));

					if (startTime != null && endTime != null) {
						if (startTime.compareTo(endTime) >= 0) {
							this.addErrorMessage(extendedDataEntity,
									String.format(ResManager.loadKDString("“分段时间”第%d行, “计划完成时间”需大于“计划开始时间”。", "TaskSubsectionOp_1", "mmc-fmm-opplugin"), seq));
						}

						// 分段时间存在重叠的时间，提示错误
						String prefix = String.format(ResManager.loadKDString("“分段时间”第%d行, 存在重叠的计划时间：", "TaskSubsectionOp_2", "mmc-fmm-opplugin"), seq);
						// The prefix goes in first, so a buffer longer than the prefix after
						// scanning means at least one overlapping row was appended.
						error.append(prefix);
						for (int j = 0; j < entrySize; j++) {
							if (i == j) {
								continue;
							}
							DynamicObject comparedEntry = entries.get(j);
							Date comparedStartDate = comparedEntry.getDate("subplanstartdate");
							Date comparedEndDate = comparedEntry.getDate("subsubplanenddate");
							if (comparedStartDate == null || comparedEndDate == null) {
								continue;
							}
							// Bounds are inclusive, and only this row's start or end is tested
							// against the other row's range. Rows 1..5 and 5..9 overlap because 5
							// lies in both. A row that strictly contains another is caught only
							// when the inner row is scanned, since the inner row's start falls
							// inside the outer range.
							boolean overlap = startTime.compareTo(comparedStartDate) >= 0 && startTime.compareTo(comparedEndDate) <= 0
									|| endTime.compareTo(comparedStartDate) >= 0 && endTime.compareTo(comparedEndDate) <= 0;
							if (overlap) {
								error.append(String.format(ResManager.loadKDString("第%d行", "TaskSubsectionOp_3", "mmc-fmm-opplugin"), j + 1)).append('，');
							}
						}

						int errorLength = error.length();
						if (errorLength > prefix.length()) {
							// Turns the trailing separator after the last row number into the
							// closing mark before the message is added.
							error.setCharAt(errorLength - 1, '。');
							this.addErrorMessage(extendedDataEntity, error.toString());
						}
						// Clears the buffer so the next row builds a fresh message.
						error.setLength(0);
					} else {
						this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“分段时间”第%d行, “计划开始时间”或“计划完成时间”为空。", "TaskSubsectionOp_0", "mmc-fmm-opplugin"), seq));
					}
				}

				// 所有分段计划工期之和不等于任务计划工期，提示错误
				// 任务计划工期
				BigDecimal taskPlanTime = dataEntity.getBigDecimal("plantime");
				// Zero rows skip the sum check; compareTo ignores scale, so segments of 3 and 5
				// pass against a plantime of 8.0.
				if (entries.size() > 0 && taskPlanTime.compareTo(subPlanTimeSum) != 0) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“分段计划工期”之和不等于“计划工期”。", "TaskSubsectionOp_5", "mmc-fmm-opplugin"));
				}
				
				Long projectId = dataEntity.getLong("projectnum_id");
				if(projectId !=null) {
					DynamicObject project= BusinessDataServiceHelper.loadSingle("pmpd_project", //
							"number,pjcale,createorg", new QFilter[]{new QFilter("id", "=", projectId)});
			    	DynamicObject pjcale = (DynamicObject)project.get("pjcale");
			    	// pjcale 为null 时，直接提交
			    	if(pjcale ==null) {
			    		// A project without a calendar ends the checks for this entity only.
			    		continue;
			    	}
					Long  calendarId = pjcale.getLong("id");
					DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar", "startdate,enddate", new QFilter[]{new QFilter("id", "=", calendarId)});
					if (calendarObj != null) {
						Date  startdate=(Date) calendarObj.get("startdate");
						Date  enddate=(Date) calendarObj.get("enddate");
				
						for (int i = 0; i < entrySize; i++) {
							DynamicObject entry = entries.get(i);
							int index = i + 1;
							//分段计划时间不应该处于日历范围之外
							Date expstartdate=(Date) entry.get("subplanstartdate");
							Date expfinshdate=(Date) entry.get("subsubplanenddate");
							// A row date passes when it lies within the calendar's start and end
							// dates, inclusive; null row dates were already reported above and are
							// skipped here.
							if ((expstartdate  != null) && (startdate.compareTo(expstartdate) > 0 || enddate.compareTo(expstartdate) < 0)) {
								this.addErrorMessage(extendedDataEntity,
										ResManager.loadKDString(
												"第“{0}”行的计划开始时间超出日历范围。修改成日历范围内方可提交。",
												"TaskSubsectionOp_10",
												"mmc-fmm-opplugin", new Object[] { index }));
							}
							// Same inclusive range test for the row's end date, reported under its
							// own resource key.
							if ((expfinshdate  != null) && (startdate.compareTo(expfinshdate) > 0 || enddate.compareTo(expfinshdate) < 0)) {
								this.addErrorMessage(extendedDataEntity,
										ResManager.loadKDString(
												"第“{0}”行的计划开始时间超出日历范围。修改成日历范围内方可提交。",
												"TaskSubsectionOp_11",
												"mmc-fmm-opplugin", new Object[] { index }));
							}
						}
					}
				}
			}

		}
	}

}
