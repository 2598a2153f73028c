/*
 * After a process route audit transaction completes, passes the audited routes to
 * RouteSyncCostUtils to synchronize operation costs, and reports the duration and the route count
 * as a performance metric. onPreparePropertys runs first, so the change-order fields on process
 * entries are loaded on the entities that the sync receives.
 */
package kd.mmc.fmm.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.fmm.business.route.RouteSyncCostUtils;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsRecord;

/**
 * 审核时同步工艺路线工序费用插件
 * 
 */
public class FMMProcessRouteCostSyncForAudit extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(FMMProcessRouteCostSyncForAudit.class);

    private static final String ENTITY_NAME = "pdm_route";
    /** 性能监控-操作编码-工艺路线审核同步工序费用 */
    private static final String OP_NUMBER_AUDIT = "route_audit_cost_sync";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("processentry.entryecnno");
        e.getFieldKeys().add("processentry.entryecnid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 初始化性能监控记录
        IntellExceBizMetricsRecord auditRecord = new IntellExceBizMetricsRecord();
        auditRecord.setEntity(ENTITY_NAME);
        auditRecord.setNumber(OP_NUMBER_AUDIT);
        // Timing starts before the sync, so the reported duration includes it.
        auditRecord.recordStartTime();

        final DynamicObject[] dataEntities = e.getDataEntities();
        RouteSyncCostUtils.syncCost(dataEntities);

        // A null entity array is reported as a count of 0; for example, three audited routes give
        // an idcount of "3".
        int idCount = dataEntities == null ? 0 : dataEntities.length;
        auditRecord.setIdcount(String.valueOf(idCount));
        // 性能埋点
        IntellExceBizMetricsHelper.bizMetrics(auditRecord.getStartTime(), ENTITY_NAME, auditRecord.getLabels());
    }
}
