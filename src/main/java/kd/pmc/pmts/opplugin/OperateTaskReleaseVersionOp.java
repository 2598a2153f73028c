/*
 * After a release-type operation succeeds on tasks, repeats the same operation on each task's
 * linked release task. The operation key decides whether anything happens, and entities without a
 * releasetask are skipped. The follow-up call on pmts_task reuses this operation's options, so it
 * runs under the same settings.
 */
package kd.pmc.pmts.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.pmc.pmts.business.helper.TaskInvokeOperationHelper;

public class OperateTaskReleaseVersionOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("releasetask");
        e.getFieldKeys().add("initid");

        e.getFieldKeys().add("name");

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Any key outside TaskInvokeOperationHelper.RELEASE_BIZSTATUS ends the method with no
        // follow-up operation.
        if (!TaskInvokeOperationHelper.RELEASE_BIZSTATUS.contains(operationKey)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> releaseTaskIds = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject releasetask = (DynamicObject) dataEntity.get("releasetask");
            if (releasetask == null) {
                continue;
            }
            // Only the primary key is kept, because executeOperate takes ids rather than loaded
            // objects.
            releaseTaskIds.add(releasetask.getPkValue());
        }
        // An empty list means no entity had a release task, so no operation is invoked on
        // pmts_task.
        if (releaseTaskIds.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, "pmts_task", releaseTaskIds.toArray(new Object[0]), this.getOption());
        // A follow-up that fails on a release task fails this operation with its messages.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.joining("\n")));
        }

    }
}
