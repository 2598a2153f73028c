/*
 * Keeps the project plan types: one "pmts_projectplantype" row per plan element of a project,
 * holding the element's type (plantype, "wbs" for a WBS, "task" for a task), its key (srcid) and
 * its project (projectnum). Adding or editing elements creates or refreshes their rows, deleting
 * them removes their rows by key, so it needs no more than the keys the operation plug-ins pass.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目计划类型
 */
public class ProjectPlanTypeHelper {

    private static final String PLAN_TYPE_ENTITY = "pmts_projectplantype";

    private static final String PLAN_TYPE_WBS = "wbs";

    private static final String PLAN_TYPE_TASK = "task";

    /**
     * 项目计划类型添加'WBS'
     */
    public static void projectPlanTypeWbsAdd(List<Object> pks) {
        savePlanType(PLAN_TYPE_WBS, "pmts_wbs", pks);
    }

    /**
     * 项目计划类型编辑'WBS'
     */
    public static void projectPlanTypeWbsEdit(List<Object> pks) {
        savePlanType(PLAN_TYPE_WBS, "pmts_wbs", pks);
    }

    /**
     * 项目计划类型删除'WBS'
     */
    public static void projectPlanTypeWbsDelete(List<Object> pks) {
        deletePlanType(PLAN_TYPE_WBS, pks);
    }


    /**
     * 项目计划类型添加'任务'
     */
    public static void projectPlanTypeTaskAdd(List<Object> pks) {
        savePlanType(PLAN_TYPE_TASK, "pmts_task", pks);
    }

    /**
     * 项目计划类型编辑'任务'
     */
    public static void projectPlanTypeTaskEdit(List<Object> pks) {
        savePlanType(PLAN_TYPE_TASK, "pmts_task", pks);
    }

    /**
     * 项目计划类型删除'任务'
     */
    public static void projectPlanTypeTaskDelete(List<Object> pks) {
        deletePlanType(PLAN_TYPE_TASK, pks);
    }

    /**
     * Creates the missing rows of the elements and sets each row's project to its element's.
     */
    private static void savePlanType(String planType, String entityName, List<Object> pks) {
        if (pks == null || pks.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> planTypes = new HashMap<>(pks.size());
        for (DynamicObject planTypeRow : BusinessDataServiceHelper.load(PLAN_TYPE_ENTITY, "id,plantype,srcid,projectnum",
                new QFilter[]{new QFilter("plantype", "=", planType), new QFilter("srcid", "in", pks)})) {
            planTypes.put(planTypeRow.getLong("srcid"), planTypeRow);
        }
        List<DynamicObject> saves = new ArrayList<>(pks.size());
        for (DynamicObject element : BusinessDataServiceHelper.load(entityName, "id,projectnum",
                new QFilter[]{new QFilter("id", "in", pks)})) {
            DynamicObject planTypeRow = planTypes.get(element.getLong("id"));
            if (planTypeRow == null) {
                planTypeRow = BusinessDataServiceHelper.newDynamicObject(PLAN_TYPE_ENTITY);
                planTypeRow.set("plantype", planType);
                planTypeRow.set("srcid", element.getLong("id"));
            }
            planTypeRow.set("projectnum", element.getDynamicObject("projectnum"));
            saves.add(planTypeRow);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    private static void deletePlanType(String planType, List<Object> pks) {
        if (pks == null || pks.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(PLAN_TYPE_ENTITY,
                new QFilter[]{new QFilter("plantype", "=", planType), new QFilter("srcid", "in", pks)});
    }
}
