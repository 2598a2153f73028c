/*
 * Server-side plugin for the WBS delete operation. It registers WbsDeleteValidator for the
 * operation. At the end of the transaction, it passes the primary keys of the processed entities
 * to ProjectPlanTypeHelper.projectPlanTypeWbsDelete.
 */
package kd.pmc.pmts.opplugin.wbs;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper;
import kd.pmc.pmts.validator.wbs.WbsDeleteValidator;

/**
 * 工程项目-WBS删除服务端
 */
public class WbsDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new WbsDeleteValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Keys are collected as raw Object values in input order, with no de-duplication or null
        // filtering, to match the List<Object> the helper accepts.
        List<Object> pks = Stream.of(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        ProjectPlanTypeHelper.projectPlanTypeWbsDelete(pks);
    }
}
