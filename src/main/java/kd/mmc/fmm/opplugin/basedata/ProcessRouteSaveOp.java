/*
 * Handles saving process routes. It declares the route, process-entry and activity fields the save
 * needs, registers ProcessRouteSaveValidator, and inside the save transaction fills an empty
 * settlement unit on each process entry from the route's unit. The validator registration and the
 * transaction step are each timed with IntellExceBizMetricsRecord and reported through
 * IntellExceBizMetricsHelper under the pdm_route entity, with different operation numbers so the
 * two can be told apart.
 */
package kd.mmc.fmm.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.fmm.opplugin.basedata.validator.ProcessRouteSaveValidator;

public class ProcessRouteSaveOp extends AbstractOperationServicePlugIn {

    /** 实体编码 */
    private static final String ENTITY_NAME = "pdm_route";
    /** 性能监控-操作编码-工艺路线保存 */
    private static final String OP_NUMBER_SAVE = "route_save";
    /** 性能监控-操作编码-工艺路线保存校验 */
    private static final String OP_NUMBER_VALIDATE = "route_save_validate";

    /**
     * Declares the fields that must be loaded on the data entities for this operation, grouped as
     * header fields, process-entry fields and activity-entry fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("routeattr");
        e.getFieldKeys().add("processtype");
        e.getFieldKeys().add("material_id");
        e.getFieldKeys().add("createorg_id");
        // 工序信息分录
        e.getFieldKeys().add("processentry.storagepoint"); // 入库地点
        e.getFieldKeys().add("processentry.entryvaliddate"); // 分录_生效日期
        e.getFieldKeys().add("processentry.entryinvaliddate"); // 分录_失效日期
        e.getFieldKeys().add("processentry.workcenter"); // 分录_工作中心
        e.getFieldKeys().add("processentry.entryecnid"); // 分录_变更单
        // 加工作业信息
        e.getFieldKeys().add("actentryentity.actresource"); // 资源
        e.getFieldKeys().add("actentryentity.baseqty"); // 作业基准数
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("actentryentity.seq");
        e.getFieldKeys().add("actentryentity.activity");
        e.getFieldKeys().add("actentryentity.processstage"); // 生产阶段
        e.getFieldKeys().add("actentryentity.standardformula"); // 作业标准引用
        e.getFieldKeys().add("actentryentity.processstage");
        e.getFieldKeys().add("actentryentity.standardformula1"); // 作业标准引用
        e.getFieldKeys().add("actentryentity.processstage");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 初始化指标采集工具
        IntellExceBizMetricsRecord validateRecord = new IntellExceBizMetricsRecord();
        validateRecord.setEntity(ENTITY_NAME);
        validateRecord.setNumber(OP_NUMBER_VALIDATE);
        validateRecord.recordStartTime();

        e.addValidator(new ProcessRouteSaveValidator());

        // 结束指标
        validateRecord.setIdcount(String.valueOf(e.getDataEntities() != null ? e.getDataEntities().length : 0));
        // 性能埋点信息
        IntellExceBizMetricsHelper.bizMetrics(validateRecord.getStartTime(), ENTITY_NAME, validateRecord.getLabels());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Unlike the validation metric, idcount here counts process entry rows rather than routes;
        // for example, two routes with 3 and 4 process entries report "7".
        IntellExceBizMetricsRecord saveRecord = new IntellExceBizMetricsRecord();
        saveRecord.setEntity(ENTITY_NAME);
        saveRecord.setNumber(OP_NUMBER_SAVE);
        saveRecord.recordStartTime();

        // Each route is handled on its own, and the unit used for filling comes from that route's
        // header, not from the entry.
        DynamicObject[] dataEntities = e.getDataEntities();
        int totalProcessEntryCount = 0;
        for (DynamicObject route : dataEntities) {
            DynamicObjectCollection processentry = route.getDynamicObjectCollection("processentry");
		    DynamicObject unit = route.getDynamicObject("unit");
            // Runs inside the operation transaction, before counting, so the filled settlement
            // units are set on the entities within the transaction.
            settlementUnitProcessor(processentry,unit);

            // 统计工序行
            if (null != processentry) {
                totalProcessEntryCount += processentry.size();
            }
        }

        saveRecord.setIdcount(String.valueOf(totalProcessEntryCount));
        // 性能埋点信息
        IntellExceBizMetricsHelper.bizMetrics(saveRecord.getStartTime(), ENTITY_NAME, saveRecord.getLabels());
    }

    /**
     * 结算单位自动填充
     * 
     * @param processEntry
     * @param unit
     */
    private void settlementUnitProcessor(DynamicObjectCollection processEntry, DynamicObject unit){
        // 结算单位自动填充
        if (null != processEntry) {
            // Only rows whose settlementunit is empty receive the route's unit, and rows that
            // already have a value keep it. If the route unit is null, empty rows stay null, and a
            // null collection is skipped entirely.
            for (DynamicObject processEntryDO : processEntry) {
                DynamicObject settlementUnitDO = processEntryDO.getDynamicObject("settlementunit");
                if (settlementUnitDO == null) {
                    processEntryDO.set("settlementunit", unit);
                }
            }
        }
    }
}
