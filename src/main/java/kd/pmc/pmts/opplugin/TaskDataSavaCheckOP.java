/*
 * Blocks saving of a task change bill when a checked entry row lacks a change reason or a change
 * source. It also runs the shared TaskDataChangeSubmitAndAuditValidator. The entryentity rows of
 * each bill are inspected, and one error is added per failing row, naming that row with one-based
 * numbering.
 */
package kd.pmc.pmts.opplugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmts.validator.TaskDataChangeSubmitAndAuditValidator;

/**
 * 保存插件进行校验
 */
public class TaskDataSavaCheckOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("changesource");
        e.getFieldKeys().add("changereason");
        e.getFieldKeys().add("taskid");
        e.getFieldKeys().add("taskname");
        e.getFieldKeys().add("planingarea");
        e.getFieldKeys().add("plainingtime");
        e.getFieldKeys().add("starttime");
        e.getFieldKeys().add("finnishtime");
        e.getFieldKeys().add("changestype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators are registered on the same operation, and each adds its own messages.
        e.addValidator(new TaskChangeReasonEmptyValidators());
        e.addValidator(new TaskDataChangeSubmitAndAuditValidator());
    }

    /**
     * 变更原因和变更来源非空校验
     * **/
    static class TaskChangeReasonEmptyValidators extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.getValue("entryentity");
                // Every changed row (changestype "1") is checked, wherever it stands; the rows that
                // hold the values before the change need no reason or source.
                for (int i = 0; i < entries.size(); i++) {
                    if (!"1".equals(entries.get(i).getString("changestype"))) {
                        continue;
                    }
                    //变更原因
                    String reason = entries.get(i).getString("changereason");
                    //变更来源
                    String source = entries.get(i).getString("changesource");
                    // Both null and the empty string fail, while a value made only of spaces
                    // passes because it equals neither.
                    if (reason == null || "".equals(reason) || source == null || "".equals(source)) {
                        // The %s receives i + 1 as a string, which turns the zero-based index into
                        // the row number shown to the user.
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，变更原因和变更来源不能为空。", "TaskDataSavaCheckOP_1", "mmc-fmm-opplugin"), i + 1 + ""));
                    }
                }
            }
        }
    }
}
