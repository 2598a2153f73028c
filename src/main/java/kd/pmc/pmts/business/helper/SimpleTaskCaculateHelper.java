/*
 * Maintains two-way predecessor and successor links between tasks, rejects circular predecessor
 * chains, and reschedules plan dates forward. updateReleationTask copies each link of a task into
 * the opposite entry of the partner task and drops partner rows for links removed since `before`.
 * caculateNewTask walks successors breadth-first and gives each one the latest start its
 * predecessors allow, saving every task it moves. updateDateByDayOne first anchors the task to the
 * project's day-one task and then runs the same walk. Every schedule uses plan end = start +
 * ceil(plantime) - 1 days, with at least one day.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划任务的简单计算：前后置关联关系的维护、循环依赖校验、按前置任务或项目第1天推算计划日期。
 * 工期(plantime)按天计，计划完成日期 = 计划开始日期 + 工期 - 1 天。
 */
public class SimpleTaskCaculateHelper {

	private static final String TASK = "pmts_task";
	/**
	 * Predecessor rows hold prepositiontask and taskrelation, and successor rows hold
	 * postpositiontask and taskrelationtwo; every call below passes these pairs together.
	 */
	private static final String PRE_ENTRY = "prepositiontaskentry";
	private static final String POST_ENTRY = "postpositiontaskentry";

	/**
	 * 更新关联关系：前置任务的后置分录、后置任务的前置分录记上当前任务；更新前有、更新后没有的关联从对方移除。
	 *
	 * @param task   当前任务
	 * @param before 更新前的任务，新增时为null
	 */
	public static void updateReleationTask(DynamicObject task, DynamicObject before) {
		long taskId = task.getLong("id");
		// Each predecessor of this task gets a row in its own successor entry that points back
		// here and carries the same relation code; with a null `before`, rows are only added or
		// updated.
		syncPartners(taskId, links(task, PRE_ENTRY, "prepositiontask", "taskrelation"),
				before == null ? null : links(before, PRE_ENTRY, "prepositiontask", "taskrelation"),
				POST_ENTRY, "postpositiontask", "taskrelationtwo");
		// The mirror case: each successor gets a predecessor row pointing back here.
		syncPartners(taskId, links(task, POST_ENTRY, "postpositiontask", "taskrelationtwo"),
				before == null ? null : links(before, POST_ENTRY, "postpositiontask", "taskrelationtwo"),
				PRE_ENTRY, "prepositiontask", "taskrelation");
	}

	/**
	 * 校验循环依赖：沿前置任务往前找，又回到当前任务即为循环。
	 */
	public static void checkCycle(DynamicObject task) {
		long taskId = task.getLong("id");
		// The queue is seeded with direct predecessors; pop takes from the head and addAll appends
		// to the tail, so the walk is breadth-first.
		Deque<Long> todo = new ArrayDeque<>(links(task, PRE_ENTRY, "prepositiontask", "taskrelation").keySet());
		Set<Long> seen = new HashSet<>();
		while (!todo.isEmpty()) {
			Long id = todo.pop();
			// `id` is unboxed, so this compares values; reaching this task again through any
			// predecessor chain is a cycle.
			if (id == taskId) {
				throw new KDBizException(String.format(ResManager.loadKDString("任务“%s”的前后置任务存在循环依赖。",
						"SimpleTaskCaculateHelper_0", "mmc-fmm-opplugin"), task.getString("name")));
			}
			// A task is loaded and expanded only the first time it is seen, which ends the loop on
			// cycles that do not pass through this task; a task that cannot be loaded ends that
			// branch.
			DynamicObject pre = seen.add(id) ? BusinessDataServiceHelper.loadSingle(id, TASK) : null;
			if (pre != null) {
				todo.addAll(links(pre, PRE_ENTRY, "prepositiontask", "taskrelation").keySet());
			}
		}
	}

	/**
	 * 删除全部前置任务后：任务从项目第1天开始，再推算其后续任务。
	 */
	public static void updateDateByDayOne(DynamicObject task) {
		// Looks up the project's day-one task among version-0 tasks.
		QFilter filter = new QFilter("isdayone", "=", "1");
		filter.and(new QFilter("projectnum", "=", task.get("projectnum.id")));
		filter.and(new QFilter("version", "=", 0L));
		DynamicObject dayOne = BusinessDataServiceHelper.loadSingle(TASK, "planstartdate", filter.toArray());
		// Without a day-one task or date, the task keeps its dates, but its successors are still
		// recalculated.
		if (dayOne != null && dayOne.getDate("planstartdate") != null) {
			setPlanDates(task, dayOne.getDate("planstartdate"));
			SaveServiceHelper.update(task);
		}
		caculateNewTask(task);
	}

	/**
	 * 由给定任务推算其全部后续任务的计划日期：每个后续任务取其各前置任务算出的最晚开始日期。
	 */
	public static void caculateNewTask(DynamicObject task) {
		// Every task is loaded once and cached, so dates set earlier in this walk feed the
		// successors computed later, and the passed task is used with its in-memory dates.
		Map<Long, DynamicObject> tasks = new HashMap<>();
		tasks.put(task.getLong("id"), task);
		Deque<Long> todo = new ArrayDeque<>(links(task, POST_ENTRY, "postpositiontask", "taskrelationtwo").keySet());
		while (!todo.isEmpty()) {
			// A task reached by several paths is recomputed each time it is queued, each time from
			// all of its predecessors.
			Long id = todo.poll();
			DynamicObject next = tasks.computeIfAbsent(id, k -> BusinessDataServiceHelper.loadSingle(k, TASK));
			if (next == null) {
				continue;
			}
			Date start = null;
			// Example: predecessor A ends on the 10th with FS and no delay, giving the 11th, and
			// predecessor B starts on the 12th with SS, giving the 12th; the task starts on the
			// 12th.
			for (DynamicObject entry : next.getDynamicObjectCollection(PRE_ENTRY)) {
				DynamicObject preRef = entry.getDynamicObject("prepositiontask");
				DynamicObject pre = preRef == null ? null
						: tasks.computeIfAbsent(preRef.getLong("id"), k -> BusinessDataServiceHelper.loadSingle(k, TASK));
				Date candidate = pre == null ? null
						: startAfter(pre, entry.getString("taskrelation"), entry.getInt("predelayed"), days(next));
				if (candidate != null && (start == null || candidate.after(start))) {
					start = candidate;
				}
			}
			// When no predecessor gives a date, the task is not saved and its successors are not
			// queued from here.
			if (start != null) {
				setPlanDates(next, start);
				SaveServiceHelper.update(next);
				todo.addAll(links(next, POST_ENTRY, "postpositiontask", "taskrelationtwo").keySet());
			}
		}
	}

	/** 关联任务id与关联关系，跳过空行 */
	private static Map<Long, String> links(DynamicObject task, String entryName, String taskField, String relationField) {
		// Keeps entry order; if two rows name the same task, the later row's relation wins; rows
		// with no task or id 0 are dropped.
		Map<Long, String> links = new LinkedHashMap<>();
		DynamicObjectCollection entries = task.getDynamicObjectCollection(entryName);
		for (DynamicObject entry : entries) {
			DynamicObject linked = entry.getDynamicObject(taskField);
			if (linked != null && linked.getLong("id") != 0) {
				links.put(linked.getLong("id"), entry.getString(relationField));
			}
		}
		return links;
	}

	/** 对方任务的分录里加上、更新或去掉指向当前任务的行 */
	private static void syncPartners(long taskId, Map<Long, String> after, Map<Long, String> before,
			String partnerEntry, String partnerField, String partnerRelation) {
		// Partners from both old and new links are visited, so removed links are also cleaned up.
		Set<Long> partnerIds = new HashSet<>(after.keySet());
		if (before != null) {
			partnerIds.addAll(before.keySet());
		}
		for (Long partnerId : partnerIds) {
			// A link to the task itself is skipped.
			DynamicObject partner = partnerId == taskId ? null : BusinessDataServiceHelper.loadSingle(partnerId, TASK);
			if (partner == null) {
				continue;
			}
			DynamicObjectCollection entries = partner.getDynamicObjectCollection(partnerEntry);
			DynamicObject row = null;
			// If several rows point at this task, only the last one is updated or removed.
			for (DynamicObject entry : entries) {
				DynamicObject linked = entry.getDynamicObject(partnerField);
				if (linked != null && linked.getLong("id") == taskId) {
					row = entry;
				}
			}
			// Partners still linked get their row added or the relation refreshed; partners no
			// longer linked lose the row; each visited partner is saved either way.
			if (after.containsKey(partnerId)) {
				if (row == null) {
					row = entries.addNew();
					row.set(partnerField + "_id", taskId);
				}
				row.set(partnerRelation, after.get(partnerId));
			} else if (row != null) {
				entries.remove(row);
			}
			SaveServiceHelper.update(partner);
		}
	}

	/**
	 * 由前置任务和关联关系得出的开始日期：FS 完成-开始(默认)、SS 开始-开始、FF 完成-完成、SF 开始-完成，再加延期天数。
	 */
	private static Date startAfter(DynamicObject pre, String relation, int delayed, int days) {
		Date preStart = pre.getDate("planstartdate");
		Date preEnd = pre.getDate("planenddate");
		// A null relation counts as FS; an unknown code also takes the FS formula below, measured
		// from the predecessor's end.
		String type = relation == null ? "FS" : relation;
		Date from = "SS".equals(type) || "SF".equals(type) ? preStart : preEnd;
		if (from == null) {
			return null;
		}
		// Example: the predecessor runs from the 10th to the 14th, the successor lasts 3 days, and
		// the delay is 2. FS starts on the 17th, SS on the 12th, FF on the 14th (ending on the
		// 16th, the predecessor's end plus the delay), and SF on the 9th (ending on the 11th).
		switch (type) {
			case "SS":
				return addDays(from, delayed);
			case "FF":
				return addDays(from, delayed - days + 1);
			case "SF":
				return addDays(from, delayed - days);
			default:
				return addDays(from, delayed + 1);
		}
	}

	private static void setPlanDates(DynamicObject task, Date start) {
		task.set("planstartdate", start);
		// A duration of zero or less still yields a one-day task whose end equals its start.
		task.set("planenddate", addDays(start, Math.max(days(task), 1) - 1));
	}

	private static int days(DynamicObject task) {
		BigDecimal plantime = task.getBigDecimal("plantime");
		// Part days round up: a plantime of 2.3 gives 3 days.
		return plantime.setScale(0, RoundingMode.CEILING).intValue();
	}

	private static Date addDays(Date date, int days) {
		// Uses the default time zone and keeps the time of day of `date`.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
