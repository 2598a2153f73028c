/*
 * Shared pieces of the task operations: the operation keys that are repeated on a task's release
 * task, and the message for a required task field left empty.
 */
package kd.pmc.pmts.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class TaskInvokeOperationHelper {

    /**
     * 发布任务需同步执行的业务状态操作：提交、撤销提交、审核、反审核
     */
    public static final Set<String> RELEASE_BIZSTATUS = new HashSet<>(Arrays.asList("submit", "unsubmit", "audit", "unaudit"));

    /**
     * 必填字段为空的提示信息
     */
    public static String propIsNull(DynamicObject task, String propName) {
        return String.format(ResManager.loadKDString("任务【%1$s】的“%2$s”不能为空。", "TaskInvokeOperationHelper_0",
                "mmc-fmm-opplugin"), task.getString("number"), propName);
    }
}
