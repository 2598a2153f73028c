/*
 * When tasks are removed, cleans up their links to other tasks and their related records. After
 * the transaction, the "delete" key first removes pmts_task_pre rows whose srcid is one of the
 * deleted task ids. Then, for every operation key, afterExecute walks each task's predecessor and
 * successor entries. In every linked task it removes the entry row pointing back at the deleted
 * task, using a direct SQL delete on t_pmts_pre_task or t_pmts_post_task. Finally it removes bill
 * relations through BindOrderUtils and passes the task ids to ProjectPlanTypeHelper.
 */
package kd.pmc.pmts.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper;
import kd.pmc.pmts.common.util.BindOrderUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 任务单删除
 *
 */
public class TaskDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The linked task and its relation type are loaded for each predecessor and successor
        // entry.
        e.getFieldKeys().add("prepositiontaskentry.prepositiontask");
        e.getFieldKeys().add("postpositiontaskentry.postpositiontask");
        e.getFieldKeys().add("prepositiontaskentry.taskrelation");
        e.getFieldKeys().add("postpositiontaskentry.taskrelationtwo");
    }

    public void afterExecute(DynamicObject[] tasks) {
        // Ids are stored as strings because deleteTargetBillRelations takes a list of strings.
        List<String> targetIds = new ArrayList<>(8);
        for (DynamicObject task : tasks) {
            targetIds.add(task.getPkValue().toString());
            // 删除前置任务关系
            DynamicObjectCollection prepositiontaskentry = task.getDynamicObjectCollection("prepositiontaskentry");
            // The task's own id is passed so that each linked task can find the row that refers
            // back to it.
            deleteTaskRelation(prepositiontaskentry, task.getPkValue().toString(), "prepositiontask");
            // 删除后置任务关系
            DynamicObjectCollection postpositiontaskentry = task.getDynamicObjectCollection("postpositiontaskentry");
            deleteTaskRelation(postpositiontaskentry, task.getPkValue().toString(), "postpositiontask");

        }
        BindOrderUtils.deleteTargetBillRelations(targetIds, null);
        // The plan type helper receives the raw primary key objects, unlike the string list used
        // for bill relations.
        List<Object> ids = Stream.of(tasks).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        ProjectPlanTypeHelper.projectPlanTypeTaskDelete(ids);
    }

    /**
     * A linked task might list the deleted task as either a predecessor or a successor, so both of
     * that linked task's relation lists are searched.
     */
    private void deleteTaskRelation(DynamicObjectCollection taskentrys, String id, String positiontaskname) {
        for (DynamicObject entry : taskentrys) {
            DynamicObject linkedTask = entry.getDynamicObject(positiontaskname);
            // Entries with no linked task are skipped.
            if (Objects.isNull(linkedTask)) {
                continue;
            }
            // Matches found in prepositiontaskentry are deleted from t_pmts_pre_task, and matches
            // in postpositiontaskentry from t_pmts_post_task.
            deleteEntryData(linkedTask.getDynamicObjectCollection("prepositiontaskentry"), "prepositiontask", id, "t_pmts_pre_task");
            deleteEntryData(linkedTask.getDynamicObjectCollection("postpositiontaskentry"), "postpositiontask", id, "t_pmts_post_task");
        }
    }

    private void deleteEntryData(DynamicObjectCollection taskentrys, String positiontaskname, String id, String tableName) {
        Iterator<DynamicObject> iterator = taskentrys.iterator();
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            DynamicObject positiontask = entry.getDynamicObject(positiontaskname);
            if (positiontask == null)
                continue;
            // Ids are compared as strings, matching the string built from getPkValue in
            // afterExecute.
            if (StringUtils.equals(positiontask.getString("id"), id)) {
                executeDelete(entry, tableName);
                // The loop stops after the first matching row, so a second row pointing at the
                // same task in the same list stays.
                break;
            }
        }
    }

    private void executeDelete(DynamicObject entry, String tableName) {
        // The route comes from the entry row's own entity type, so the delete runs against that
        // type's database.
        DBRoute dbRoute = DBRoute.of(entry.getDataEntityType().getDBRouteKey());
        String sql = String.format("delete from %s  where fentryid=?", tableName);
        // The value at property index 0 of the entry row is bound to fentryid. The delete goes
        // straight to the table without loading or saving the linked task.
        DB.execute(dbRoute, sql, new Object[]{entry.get(0)});
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Only "delete" removes pmts_task_pre rows, but afterExecute below runs for any key that
        // reaches this plugin.
        switch (operationKey) {
            case "delete":
                deleteOp(bills);
                break;
            default:
                break;
        }
        this.afterExecute(bills);
    }

    private void deleteOp(final DynamicObject[] bills) {
        Set<Object> ids = Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // The records are removed by filter on srcid, without being loaded first.
        DeleteServiceHelper.delete("pmts_task_pre", new QFilter[]{new QFilter("srcid", "in", ids)});
    }

}
