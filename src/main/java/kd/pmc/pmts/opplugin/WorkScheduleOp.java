/*
 * Maintains task links, ordering and dates when a plan task is saved or submitted, and records
 * link edits drawn on a Gantt chart. onPreparePropertys makes the predecessor, successor, wbs,
 * date and duration fields available to the later stages. beginOperationTransaction updates
 * relations through the calculation helper and gives each bill an order number within its project
 * and wbs node. When the last predecessor was removed, it leaves an "updateByDayOne" option
 * variable that endOperationTransaction reads to choose how dates are recalculated. Both
 * transaction stages skip submissions made from a list, signalled by the "modeltypeforwf"
 * variable.
 */
package kd.pmc.pmts.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper;
import kd.pmc.pmts.business.helper.SimpleTaskCaculateHelper;
import kd.pmc.pmts.business.helper.TaskScheduleUpDownHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 主要处理计划任务保存后的事情【任务关联关系重新分配】 主要 任务的保存顺序
 * 
 * 
 */
public class WorkScheduleOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The listed fields are loaded onto the operation's entities so the relation, order-number
		// and date logic below can read them.
		e.getFieldKeys().add("prepositiontaskentry.prepositiontask");
		e.getFieldKeys().add("postpositiontaskentry.postpositiontask");
		e.getFieldKeys().add("prepositiontaskentry.taskrelation");
		e.getFieldKeys().add("postpositiontaskentry.taskrelationtwo");
		e.getFieldKeys().add("wbs");
		e.getFieldKeys().add("planitertdate");
		e.getFieldKeys().add("planenddate");
		e.getFieldKeys().add("durationunit");
		e.getFieldKeys().add("taskrelation");
		e.getFieldKeys().add("predelayed");
		e.getFieldKeys().add("prepositiontask");
		e.getFieldKeys().add("plantime");
		e.getFieldKeys().add("planstartdate");
		e.getFieldKeys().add("planenddate");
        e.getFieldKeys().add("projectnum");
        e.getFieldKeys().add("subsectionentry");
	}
	
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// tryGetVariableValue first checks that the variable exists; operations without it go on
		// to the save logic.
		if (operateOption.tryGetVariableValue("modeltypeforwf", new RefObject())) {// 如果是列表提交的,不用执行 前置保存的方法,走提交的方法
			if ("list".equals(operateOption.getVariableValue("modeltypeforwf"))) {// 只有是表单提交的才执行 保存和提交方法
				return;
			}
		}
		String key = e.getOperationKey();
		DynamicObject[] bills = e.getDataEntities();

		if (StringUtils.equals(key, "save") || StringUtils.equals(key, "submit")) {
			// Relation handling uses only the first bill, while order numbers below are assigned
			// to every bill.
			DynamicObject dataEntity = e.getDataEntities()[0];
			DynamicObjectCollection afterPrePositiontaskentry = dataEntity
					.getDynamicObjectCollection("prepositiontaskentry");// 关联的前置任务
			// An existing record means an update, so the stored version is loaded to compare
			// predecessor entries before and after the edit.
			if (QueryServiceHelper.exists("pmts_task", dataEntity.get("id"))) {// 当前是更新操作
				DynamicObject beforeUpdateObject = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"),
						"pmts_task");
				DynamicObjectCollection beforePrePositiontaskentry = beforeUpdateObject
						.getDynamicObjectCollection("prepositiontaskentry");// 更新前关联的前置任务

				if (beforePrePositiontaskentry.size() != afterPrePositiontaskentry.size()) {// 前置任务有变化
					// Only the entry count is compared. Dropping from two predecessors to none
					// sets the flag, while replacing one predecessor with another leaves it unset.
					if (afterPrePositiontaskentry.size() == 0) {// 删除最后一条前置任务，需要将其后任务自动设置日期
						getOption().setVariableValue("updateByDayOne", "true");
					}
				}
				// 更新关联关系丶延期
				SimpleTaskCaculateHelper.updateReleationTask(dataEntity, beforeUpdateObject);// 确定后续的日历和 自动计算和计划逻辑准备条件
			} else {// 直接是添加新的数据的操作
				SimpleTaskCaculateHelper.updateReleationTask(dataEntity, null);// 确定后续的日历和 自动计算和计划逻辑准备条件
                //计划任务打序号
                TaskScheduleUpDownHelper.saveOrderno(dataEntity);
			}

			//计划任务根据上下级 关系打序号
			//1、获取获取该任务所属节点以及所属节点下级所有任务
			Set<Object> wbsIds = Arrays.stream(bills).map(t -> t.getDynamicObject("wbs") == null ? 0L : t.getDynamicObject("wbs").getPkValue()).collect(Collectors.toSet());
			Set<Object> projectIds = Arrays.stream(bills).map(t -> t.getDynamicObject("projectnum") == null ? 0L : t.getDynamicObject("projectnum").getPkValue()).collect(Collectors.toSet());
			Set<Object> taskIds = Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

			// Loading the bills' ids from the database separates bills that already exist
			// (preTaskIds) from new ones.
			DynamicObject[] preTasks = BusinessDataServiceHelper.load("pmts_task", "id,wbs", new QFilter[]{new QFilter("id", "in", taskIds)});
			Set<Object> preTaskIds = Arrays.stream(preTasks).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			Map<Object, DynamicObject> preTaskMap = Arrays.stream(preTasks).collect(Collectors.toMap(DataEntityBase::getPkValue, t -> t));

            QFilter filter = new QFilter("version", "=", 0);
            // The query takes the tasks of the collected wbs ids, and those with wbs null when a bill
            // lacks a wbs (id 0). Only version 0 tasks of the bills' projects are considered.
            if (wbsIds.contains(0L)){
                QFilter wbsFilter = new QFilter("wbs", "in", wbsIds);
                wbsFilter.or("wbs", "is null",null);
                filter.and(wbsFilter);
            }else {
                filter.and("wbs", "in",wbsIds);
            }
            filter.and("projectnum","in",projectIds);

			DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task", "id,wbs,projectnum,orderno", filter.toArray());
			// Tasks are grouped by project id, then by wbs id, giving each node's sibling list for
			// numbering.
			Map<Object, Map<Object, List<DynamicObject>>> groupTasks = new HashMap<>();
			for (DynamicObject task : tasks) {
				Object wbsId = task.getDynamicObject("wbs") == null ? 0L : task.getDynamicObject("wbs").getPkValue();
				Object projectId = task.getDynamicObject("projectnum") == null ? 0L : task.getDynamicObject("projectnum").getPkValue();
				Map<Object, List<DynamicObject>> tasksByWbs = groupTasks.get(projectId);
				if (Objects.isNull(tasksByWbs)) {
					tasksByWbs = new HashMap<>();
					groupTasks.put(projectId, tasksByWbs);
				}
				List<DynamicObject> siblings = tasksByWbs.get(wbsId);
				if (Objects.isNull(siblings)) {
					siblings = new ArrayList<>();
					tasksByWbs.put(wbsId, siblings);
				}
				siblings.add(task);
			}

			for (DynamicObject bill : bills) {
				Object wbsId = bill.getDynamicObject("wbs") == null ? 0L : bill.getDynamicObject("wbs").getPkValue();
                Object projectId = bill.getDynamicObject("projectnum") == null ? 0L : bill.getDynamicObject("projectnum").getPkValue();
				Map<Object, List<DynamicObject>> tasksByWbs = groupTasks.get(projectId);
				// No version 0 task in the bill's project: the bill gets order number 1.
				if (Objects.isNull(tasksByWbs)){
                    bill.set("orderno",1);
                }else{
                    List<DynamicObject> siblings = tasksByWbs.get(wbsId);
                    if (preTaskIds.contains(bill.getPkValue())) {
                        //更新操作
                        DynamicObject pre = preTaskMap.get(bill.getPkValue());
                        Object preWbsId = pre.getDynamicObject("wbs") == null ? 0L : pre.getDynamicObject("wbs").getPkValue();
                        Object nowWbsId = bill.getDynamicObject("wbs") == null ? 0L : bill.getDynamicObject("wbs").getPkValue();
                        // An existing bill keeps its order number unless its wbs changed. In that
                        // case it goes after the highest sibling in the new node, or becomes 1 if
                        // that node has no tasks.
                        if (!Objects.equals(preWbsId, nowWbsId)) {
                            //修改了所属任务节点
                            if (Objects.isNull(siblings)) {
                                bill.set("orderno", 1);
                            } else {
                                DynamicObject lastSibling = siblings.stream().max(Comparator.comparingInt(o -> o.getInt("orderno"))).get();
                                bill.set("orderno", lastSibling.getInt("orderno") + 1);
                            }
                        }
                    } else if (Objects.isNull(siblings)) {
                        bill.set("orderno", 1);
                    } else {
                        int orderno = bill.getInt("orderno");
                        // A new bill with order number 0 is placed after the highest sibling, e.g.
                        // siblings 1,2,3 give 4.
                        if (orderno == 0) {//未指定序号
                            DynamicObject lastSibling = siblings.stream().max(Comparator.comparingInt(o -> o.getInt("orderno"))).get();
                            bill.set("orderno", lastSibling.getInt("orderno") + 1);
                        } else {
                            // A chosen number is inserted by shifting every sibling at or above it
                            // up by one. Siblings 1,2,3 and a bill numbered 2 become 1,3,4, with
                            // the bill at 2.
                            siblings.stream().filter(o -> o.getInt("orderno") >= orderno).forEach(t -> t.set("orderno", t.getInt("orderno") + 1));
                        }
                        // Adding the bill to the sibling list lets later bills in the same batch
                        // number themselves against it.
                        siblings.add(bill);
                    }
                }
			}

			// Writes back the loaded sibling tasks so the shifted order numbers are stored.
			SaveServiceHelper.update(tasks);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		String name = "";
		if (entities.length > 0) {
			name = e.getDataEntities()[0].getDataEntityType().getName();
		}

		// Entities of type "pmts_task_pre" or "pmts_task_pre_task" end here without the cycle
		// check or date recalculation.
		if (StringUtils.equals("pmts_task_pre", name) || StringUtils.equals("pmts_task_pre_task", name)) {
			return;
		}

		if (operateOption.tryGetVariableValue("modeltypeforwf", new RefObject())) {// 如果是列表提交的,不用执行 前置保存的方法,走提交的方法
			if ("list".equals(operateOption.getVariableValue("modeltypeforwf"))) {// 只有是表单提交的才执行 保存和提交方法
				return;
			}
		}
		String key = e.getOperationKey();
		if (StringUtils.equals(key, "save") || StringUtils.equals(key, "submit")) {
			DynamicObject dataEntity = e.getDataEntities()[0];

			// 校验循环依赖
			SimpleTaskCaculateHelper.checkCycle(dataEntity);

			// 删除全部前置任务时设置的变量
			RefObject<String> afterConfirm = new RefObject<>();
			// The flag comes from beginOperationTransaction of the same operation. When all
			// predecessors were removed, dates go through updateDateByDayOne instead of the usual
			// calculation.
			if (getOption().tryGetVariableValue("updateByDayOne", afterConfirm)
					&& StringUtils.equals("true", getOption().getVariableValue("updateByDayOne"))) {
				SimpleTaskCaculateHelper.updateDateByDayOne(dataEntity);
			} else {

				// 自动计算任务所有的时间
				DynamicObjectCollection preEntry = dataEntity.getDynamicObjectCollection("prepositiontaskentry");
				// Zero ids from empty predecessor rows are dropped; with several predecessors,
				// only the first listed one is used as the starting point.
				List<Long> predecessorIds = preEntry.stream().map(x -> x.getLong("prepositiontask.id"))
						.filter(x -> x != 0).collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(predecessorIds)) {
					//存在关联任务时，由前置任务计算NextTask
					DynamicObject preTask = BusinessDataServiceHelper.loadSingle(predecessorIds.get(0), "pmts_task", "projectnum, planstartdate, planenddate, plantime");
					SimpleTaskCaculateHelper.caculateNewTask(preTask);
				} else {
					SimpleTaskCaculateHelper.caculateNewTask(dataEntity);
				}
			}
			
			// Marks the operation result with "isRefresh" for whoever handles it.
			operationResult.setSponsor("isRefresh");
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String key = e.getOperationKey();
		if (StringUtils.equals(key, "crossline")) {
			GanttLinkTaskModel ganttLinkTaskModel =GanttUtils.getGanttLinkTaskModel(operateOption.getVariableValue("crossline"));
			// Both Gantt ids are split on underscores and their third segment is parsed as a long.
			// An id with fewer segments or a non-numeric segment throws before the helper runs.
			String taskId=ganttLinkTaskModel.getTaskId().split("_")[2];
			String taskLinkId=ganttLinkTaskModel.getTaskLinkId().split("_")[2];
			List<Object> idList=Arrays.asList(Long.parseLong(taskId),Long.parseLong(taskLinkId));
			ProjectPlanTypeHelper.projectPlanTypeTaskEdit(idList);
		}
	}
}
