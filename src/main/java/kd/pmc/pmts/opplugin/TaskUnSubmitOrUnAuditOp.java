/*
 * Rolls generated pre-task records back when a task bill's submission or approval is withdrawn.
 * endOperationTransaction reacts only to the "unsubmit" and "unaudit" keys and passes the bills to
 * unOperationOp. That method finds the "pmts_task_pre" records whose srcId matches any bill's
 * primary key, sets their status to "A" and saves them in one batch.
 */
package kd.pmc.pmts.opplugin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 作业任务单的撤销提交、撤审批
 *
 */
public class TaskUnSubmitOrUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        switch (operationKey){
            case "unsubmit":
            case "unaudit":
                this.unOperationOp(bills);break;
            default:break;
        }
    }

    /**
     *@Description 撤销提交、撤审批时将生成的预制作业单回滚状态
     */
    private void unOperationOp(DynamicObject[] bills) {
        // Ids go into a set so duplicate bills yield one filter value; every record found is reset
        // regardless of its current status.
        Set<Object> ids = Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        DynamicObject[] preTasks = BusinessDataServiceHelper.load("pmts_task_pre", "status", new QFilter[]{new QFilter("srcId", "in", ids)});
        for (DynamicObject preTask : preTasks) {
            preTask.set("status", "A");
        }
        SaveServiceHelper.save(preTasks);
    }

}
