/*
 * Upgrades milestone template data for the selected records inside the operation's transaction.
 * The ids of all selected entities are passed in one call to MileStoneTplUtils.dataUpgrade. Any
 * result code other than "0000" aborts the operation with the returned msg and rolls the
 * transaction back.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.pmc.pmpd.common.util.MileStoneTplUtils;

public class MileStoneTplDataUpgradeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // No field keys are added, so the entities carry only what the platform loads by default;
        // the id read below is part of that.
        super.onPreparePropertys(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        // A set, so an id selected twice is passed to the upgrade only once.
        Set<Long> billIdSet = new HashSet<>(16);
        for (DynamicObject entity : entities) {
            billIdSet.add(entity.getLong("id"));
        }
        MileStoneTplUtils mileStoneTplUtils = new MileStoneTplUtils();
        Map<String, Object> upgradeMap = mileStoneTplUtils.dataUpgrade(billIdSet);
        if (!StringUtils.equals("0000", upgradeMap.get("code").toString())) {
            throw new KDBizException(upgradeMap.get("msg").toString());
        }
    }

}
