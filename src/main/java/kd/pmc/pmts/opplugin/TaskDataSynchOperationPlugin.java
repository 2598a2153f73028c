/*
 * Copies changed values from a task change bill's entry rows onto the pmts_task records they point
 * at, once the operation's transaction ends. Entry rows whose changestype is "1" are gathered into
 * a map keyed by taskid. The referenced tasks are then loaded by those keys, and five plan fields
 * are overwritten from the matching row. Updates are sent in batches rather than one save per
 * task.
 */
package kd.pmc.pmts.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.validator.TaskDataChangeSubmitAndAuditValidator;

/**
 *任务变更单同步变更数据
 */
public class TaskDataSynchOperationPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.taskid");
        e.getFieldKeys().add("entryentity.tasknumber");
        e.getFieldKeys().add("entryentity.taskname");
        e.getFieldKeys().add("entryentity.planingarea");
        e.getFieldKeys().add("entryentity.plainingtime");
        e.getFieldKeys().add("entryentity.starttime");
        e.getFieldKeys().add("entryentity.finnishtime");
        e.getFieldKeys().add("entryentity.changestype");
        e.getFieldKeys().add("pronumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskDataChangeSubmitAndAuditValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //获取所有单据
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no bills in the operation there is nothing to sync, so the method returns before
        // building any filter.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //获取id和对应的数据
        Map<Object, DynamicObject> pkData = new HashMap<>(50);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObjectCollection entries = (DynamicObjectCollection) dataEntities[i].get("entryentity");
            for (int j = 0; j < entries.size(); j++) {
                // Only rows whose changestype equals the string "1" are synced; any other value,
                // including null, is left out.
                if ("1".equals(entries.get(j).get("changestype"))) {
                    Object pk = entries.get(j).get("taskid");
                    // Keys are task ids, so if two rows across the bills name the same task, the
                    // later row overwrites the earlier one and only its values are written.
                    pkData.put(pk, entries.get(j));
                }
            }
        }
        //加载任务数据
        QFilter filter = new QFilter("id", "in", pkData.keySet().toArray());
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task",
                "name,planarea,plantime,planstartdate,planenddate",
                new QFilter[]{filter});
        if (tasks != null) {
            ArrayList<DynamicObject> batch = new ArrayList<>();
            for (int i = 0; i < tasks.length; i++) {
                // The loaded task's id is used to find the change row collected above, because the
                // tasks were loaded from that same key set.
                DynamicObject changeRow = pkData.get(tasks[i].get("id"));
                tasks[i].set("name", changeRow.get("taskname"));
                tasks[i].set("planarea", changeRow.get("planingarea"));
                tasks[i].set("plantime", changeRow.get("plainingtime"));
                tasks[i].set("planstartdate", changeRow.get("starttime"));
                tasks[i].set("planenddate", changeRow.get("finnishtime"));
                batch.add(tasks[i]);
                //每500条批量更新
                if (i % 500 == 0 && i != 0 || i == tasks.length - 1) {
                    // The list always holds at least the current task here, so the returned array
                    // is fully filled.
                    SaveServiceHelper.update(batch.toArray(new DynamicObject[1]));
                    // Clearing after each flush keeps the next batch from resending records
                    // already updated.
                    batch.clear();
                }
            }
        }
    }


}
