/*
 * WBS save/submit plugin. It adds two validators and requests the listed fields so they are loaded
 * for the operation. At the start of the transaction it splits the entities into new and existing
 * records; at the end it passes the two key lists to ProjectPlanTypeHelper's add and edit
 * handlers.
 */
package kd.pmc.pmts.opplugin.wbs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper;
import kd.pmc.pmts.validator.wbs.WbsPlanTimeValidator;
import kd.pmc.pmts.validator.wbs.WbsSaveAndSubmitValidator;

/**
 * 工程项目-WBS 保存/提交 服务端
 */
public class WbsSaveAndSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Filled in beginOperationTransaction and read in endOperationTransaction, so both phases rely
     * on the same plugin instance holding this state between them.
     */
    private List<Object> newPks = new ArrayList<>(2);

    private List<Object> editPks = new ArrayList<>(2);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new WbsSaveAndSubmitValidator());
        e.addValidator(new WbsPlanTimeValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("parent.id");
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("isinvoice");
        e.getFieldKeys().add("number");
        //添加wbs的“计划开始预留字段-预留日期(planstartdate)”，“计划结束预留字段-预留日期(planenddate)”
        e.getFieldKeys().add("planstartdate");
        e.getFieldKeys().add("planenddate");
        e.getFieldKeys().add("costobj");
        e.getFieldKeys().add("projectnum");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // For forms that are not bills both lists stay empty, yet endOperationTransaction still
        // calls both helpers, then with empty lists.
        if (!isBill()) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // getFromDatabase is false for a record not yet loaded from storage. For example, two
            // fresh rows and one loaded row give newPks of size 2 and editPks of size 1.
            boolean isNew = !dataEntity.getDataEntityState().getFromDatabase();
            if (isNew) {
                newPks.add(dataEntity.getPkValue());
            } else {
                editPks.add(dataEntity.getPkValue());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        ProjectPlanTypeHelper.projectPlanTypeWbsAdd(newPks);
        ProjectPlanTypeHelper.projectPlanTypeWbsEdit(editPks);
    }

    /**
     * 检查当前表单是否为单据:
     * √是单据: 返回 true
     * ×非单据: 返回 false
     */
    private boolean isBill() {
        // billEntityType is the entity type field inherited from the plugin base class.
        return billEntityType instanceof BillEntityType;
    }
}
