/*
 * Helpers for plan task dates and predecessor rows. startCalTaskDateDalayed sets the task's
 * planned dates from its subsections, saves them, then hands the task to SimpleTaskCaculateHelper.
 * setTaskCollection swaps each predecessor for the stored version of that task and sets the
 * collection back on the task.
 */
package kd.pmc.pmts.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划任务取值、延期计算
 */
public class PmtsTaskValueHelper {

	/**
	 * 延期的传播：任务的计划时间取分段的最早开始和最晚完成，完成推迟即延期，再推算其后续任务。
	 *
	 * @param task   计划任务
	 * @param pageId 发起计算的页面ID（页面缓存由界面刷新）
	 */
	public static void startCalTaskDateDalayed(DynamicObject task, String pageId) {
		Date start = null;
		Date end = null;
		// Takes the earliest start and the latest end over all subsections; empty dates are
		// skipped.
		for (DynamicObject entry : task.getDynamicObjectCollection("subsectionentry")) {
			Date subStart = entry.getDate("subplanstartdate");
			Date subEnd = entry.getDate("subsubplanenddate");
			if (subStart != null && (start == null || subStart.before(start))) {
				start = subStart;
			}
			if (subEnd != null && (end == null || subEnd.after(end))) {
				end = subEnd;
			}
		}
		// Dates are written and saved only when at least one start and one end were found.
		if (start != null && end != null) {
			task.set("planstartdate", start);
			task.set("planenddate", end);
			SaveServiceHelper.update(task);
		}
		// Runs even when the dates were not changed.
		SimpleTaskCaculateHelper.caculateNewTask(task);
	}

	/**
	 * 刷新前置任务集合：各行的前置任务换成当前存储的任务。
	 */
	public static void setTaskCollection(DynamicObjectCollection preEntries, DynamicObject task) {
		for (DynamicObject entry : preEntries) {
			DynamicObject pre = entry.getDynamicObject("prepositiontask");
			if (pre != null) {
				// Each predecessor is loaded again by primary key as pmts_task; rows without a
				// predecessor stay as they are.
				entry.set("prepositiontask", BusinessDataServiceHelper.loadSingle(pre.getPkValue(), "pmts_task"));
			}
		}
		task.set("prepositiontaskentry", preEntries);
	}
}
