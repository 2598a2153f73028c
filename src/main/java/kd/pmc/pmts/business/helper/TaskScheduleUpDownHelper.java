/*
 * Gives a new task without an order number (0) the number after the highest one among version-0
 * tasks of the same project and the same WBS.
 */
package kd.pmc.pmts.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划任务上移、下移的序号处理
 */
public class TaskScheduleUpDownHelper {

	/**
	 * 新任务未指定序号时，排在同一项目、同一WBS下当前版本任务的最大序号之后（没有时为1）。
	 */
	public static void saveOrderno(DynamicObject task) {
		if (task.getInt("orderno") != 0) {
			return;
		}
		QFilter filter = new QFilter("version", "=", 0L);
		filter.and(new QFilter("projectnum", "=", task.get("projectnum.id")));
		Object wbsId = task.get("wbs.id");
		// A task without a WBS is ranked against tasks whose wbs is 0 or null.
		if (wbsId == null || Long.valueOf(0L).equals(wbsId)) {
			filter.and(new QFilter("wbs", "=", 0L).or(new QFilter("wbs", "is null", null)));
		} else {
			filter.and(new QFilter("wbs", "=", wbsId));
		}
		DynamicObjectCollection last = QueryServiceHelper.query("pmts_task", "orderno", filter.toArray(), "orderno desc", 1);
		// Example: a highest order number of 7 gives 8, and no matching task gives 1.
		task.set("orderno", last.isEmpty() ? 1 : last.get(0).getInt("orderno") + 1);
	}
}
