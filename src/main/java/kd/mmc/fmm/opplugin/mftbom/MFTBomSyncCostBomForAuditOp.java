/*
 * Audit operation plugin for pdm_mftbom. After the transaction it passes the audited BOMs to
 * BomSyncCostUtils.syncCost, then reports the audit timing that beforeExecuteOperationTransaction
 * started. The record is handed between the two callbacks through a per-thread slot, which is
 * cleared after reporting.
 */
package kd.mmc.fmm.opplugin.mftbom;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsRecord;

/**
 * 生产BOM同步成本
 *
 */
public class MFTBomSyncCostBomForAuditOp extends AbstractOperationServicePlugIn {
    private static final ThreadLocal<IntellExceBizMetricsRecord> METRICS_RECORD = new ThreadLocal<>();
    private static final String ENTITY_NAME = "pdm_mftbom";
    private static final String OP_NUMBER = "audit";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try {
            // 同步BOM成本
            BomSyncCostUtils.syncCost(e.getDataEntities());
            IntellExceBizMetricsRecord record = METRICS_RECORD.get();
            // A null record means the before callback did not run on this thread, so no metric is
            // sent.
            if (record != null) {
                IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(),
                    ENTITY_NAME,
                    record.getLabels());
            }
        } finally {
            // Clearing in finally stops a reused thread from reporting a stale record later.
            METRICS_RECORD.remove();
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests that the entry rows' ECN number and ECN id be loaded onto the audited entities.
        e.getFieldKeys().add("entry.entryecnno"); 
        e.getFieldKeys().add("entry.entryecnid"); 
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
        record.setEntity(ENTITY_NAME);
        record.setNumber(OP_NUMBER);
        record.recordStartTime();
        int idCount = e.getDataEntities() != null ? e.getDataEntities().length : 0;
        record.setIdcount(String.valueOf(idCount));
        // Picked up and cleared by afterExecuteOperationTransaction on the same thread.
        METRICS_RECORD.set(record);
    }
}
