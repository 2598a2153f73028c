/*
 * Checks tasks before audit and, when an audit transaction ends, closes the matching records in
 * pmts_task_pre. The validator adds an error for each entity whose taskstatus or percenttype is
 * blank, using a message built by TaskInvokeOperationHelper.propIsNull. After the transaction,
 * only the "audit" key triggers the update. Every pmts_task_pre row whose srcId is one of the
 * audited task ids gets status "C", and all of them are saved in one call.
 */
package kd.pmc.pmts.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.TaskInvokeOperationHelper;

/**
 * 任务单据审核
 *
 */
public class TaskAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads taskstatus, plantime and percenttype from these loaded fields.
        e.getFieldKeys().add("responsorg");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("plantime");
        e.getFieldKeys().add("tasktype");
        e.getFieldKeys().add("percenttype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskAuditValidator());
    }

    static class TaskAuditValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObject task = extend.getDataEntity();

                // A blank status adds an error for that entity only, and the other entities in the
                // batch are still checked.
                if (!(StringUtils.isNotBlank(task.get("taskstatus")))) {
                    addErrorMessage(extend, TaskInvokeOperationHelper.propIsNull(task, "taskstatus"));
                }
                if (task.getBigDecimal("plantime").compareTo(BigDecimal.ZERO) == 0) {
                }

                // A blank percenttype is reported separately, so one entity can receive two
                // errors.
                if (!(StringUtils.isNotBlank(task.get("percenttype")))) {
                    addErrorMessage(extend, TaskInvokeOperationHelper.propIsNull(task, "percenttype"));
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Any other operation key passes through without touching pmts_task_pre.
        switch (operationKey) {
            case "audit":
                auditOp(bills);
                break;
            default:
                break;
        }
    }

    private void auditOp(final DynamicObject[] bills) {
        // Primary keys are collected into a set, so repeated bills contribute one id each to the
        // in filter.
        Set<Object> ids = Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // Only the status field is loaded, because it is the only field changed before saving.
        DynamicObject[] preTasks = BusinessDataServiceHelper.load("pmts_task_pre", "status", new QFilter[]{new QFilter("srcId", "in", ids)});
        for (DynamicObject preTask : preTasks) {
            preTask.set("status", "C");
        }
        SaveServiceHelper.save(preTasks);

    }
}
