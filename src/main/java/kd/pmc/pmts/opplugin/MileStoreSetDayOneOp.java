/*
 * Marks one task as the project's day one milestone, so that at most one current task per project
 * carries the flag. Before the transaction, a validator only warns when another version 0 task of
 * the same project is already flagged, so the operation can still continue. Inside the
 * transaction, each entity's competing flags are cleared and saved first. Then the entity itself
 * is flagged, and all entities are saved together at the end.
 */
package kd.pmc.pmts.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 里程碑设置第1天
 */
public class MileStoreSetDayOneOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both fields must be loaded because the transaction reads projectnum.id and writes
        // isdayone.
        e.getFieldKeys().add("isdayone");
        e.getFieldKeys().add("projectnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MileStoreSetDayOneValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            QFilter qFilter = new QFilter("isdayone", "=", "1");
            qFilter.and(new QFilter("projectnum", "=", dataEntity.get("projectnum.id")));
            // Other tasks are cleared when their version is 0 or they are released. The validator
            // checks version 0 only, so a released task with a nonzero version is cleared here
            // without having raised a warning.
            qFilter.and(new QFilter("version", "=", 0L).or(new QFilter("releasestatus", "=", true)));
            // Excluding the entity's own id keeps it out of the loaded set, so it is not cleared
            // just before being flagged again below.
            qFilter.and(new QFilter("id", "!=", dataEntity.getPkValue()));
            DynamicObject[] otherDayOnes = BusinessDataServiceHelper.load("pmts_task", "id,isdayone", qFilter.toArray());
            for (DynamicObject otherDayOne : otherDayOnes) {
                otherDayOne.set("isdayone", "0");
            }
            // The competing tasks are persisted once per entity, before that entity's own flag
            // changes in memory.
            SaveServiceHelper.save(otherDayOnes);
            dataEntity.set("isdayone", "1");
        }

        // The flagged entities are written only here, after every entity's competing tasks have
        // been cleared and saved.
        SaveServiceHelper.save(e.getDataEntities());
    }

    static class MileStoreSetDayOneValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity extend : getDataEntities()) {
                DynamicObject dataEntity = extend.getDataEntity();
                QFilter qFilter = new QFilter("isdayone", "=", "1");
                qFilter.and(new QFilter("projectnum", "=", dataEntity.get("projectnum.id")));
                qFilter.and(new QFilter("version", "=", 0L));
                qFilter.and(new QFilter("id", "!=", dataEntity.getPkValue()));
                if (QueryServiceHelper.exists("pmts_task", qFilter.toArray())) {
                    // The message is added as a warning rather than an error, and it is keyed by
                    // the entity being checked.
                    addWarningMessage(extend, ResManager.loadKDString("当前项目已经存在第1天。", "MileStoreSetDayOneOp_0", "mmc-fmm-opplugin"));
                }
            }

        }
    }
}
