/*
 * Save operation plugin for pdm_mftbom. It asks for the header and entry fields its validation
 * needs, registers MFTBomSaveValidator and reports timing metrics. The save timing spans two
 * callbacks: beforeExecuteOperationTransaction starts a record and parks it in a thread-local
 * slot, and afterExecuteOperationTransaction reports it and clears the slot. Both callbacks must
 * run on the same thread for the metric to be reported.
 */
package kd.mmc.fmm.opplugin.mftbom;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsRecord;

/**
 * 生产BOM保存操作插件
 *
 */
public class MFTBomSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Holds the save timing record between the before and after transaction callbacks of one
     * operation on one thread.
     */
    private static final ThreadLocal<IntellExceBizMetricsRecord> METRICS_RECORD = new ThreadLocal<>();
    private static final String ENTITY_NAME = "pdm_mftbom";
    private static final String OP_NUMBER = "save";
    private static final String OP_NUMBER_VALIDATE = "mftbom_save_validate";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	// Field keys added here are loaded onto the operation's data entities. Keys with a dot
    	// name a property of entry rows or of a referenced object, such as type.ispercent or
    	// materialid.isvariant.
    	e.getFieldKeys().add("replaceentity"); 
		e.getFieldKeys().add("replaceno");
        e.getFieldKeys().add("replacenonum");
        e.getFieldKeys().add("replacenoname");
        e.getFieldKeys().add("newreplaceno");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("entrymaterialid");
    	e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("entrymaterial");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("createorg"); 
        e.getFieldKeys().add("configuredcode"); 
        e.getFieldKeys().add("optioncontrol"); 
        e.getFieldKeys().add("entry.opt"); 
        e.getFieldKeys().add("entry.entryisjumplevel"); 
        e.getFieldKeys().add("entry.entryqtytype"); 
        
        e.getFieldKeys().add("headoutputpercent"); 
        e.getFieldKeys().add("type.ispercent");
        e.getFieldKeys().add("materialid.isvariant");

        e.getFieldKeys().add("entry.entrymaterialid"); 
        e.getFieldKeys().add("entry.entryversion"); 
        e.getFieldKeys().add("entry.entryauxproperty"); 
        e.getFieldKeys().add("entry.entryoperationnumber"); 
        e.getFieldKeys().add("entry.entryconfiguredcode"); 
        e.getFieldKeys().add("entry.entryvaliddate"); 
        e.getFieldKeys().add("entry.entryinvaliddate"); 
        e.getFieldKeys().add("entry.seq");
        e.getFieldKeys().add("entry.entryisreplace");
    }

    /**
     * 新增校验
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This record is reported right after the validator is added, so it times the registration
        // step, not the later validation run.
        IntellExceBizMetricsRecord validateRecord = new IntellExceBizMetricsRecord();
        validateRecord.setEntity(ENTITY_NAME);
        validateRecord.setNumber(OP_NUMBER_VALIDATE);
        validateRecord.recordStartTime();
        e.addValidator(new MFTBomSaveValidator());
        // Counts the entities in the operation, or 0 when there are none.
        validateRecord.setIdcount(String.valueOf(e.getDataEntities() != null ? e.getDataEntities().length : 0));
        IntellExceBizMetricsHelper.bizMetrics(validateRecord.getStartTime(),
            ENTITY_NAME,
            validateRecord.getLabels());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        try {
            // A null record means beforeExecuteOperationTransaction did not set one on this
            // thread, so nothing is reported.
            IntellExceBizMetricsRecord record = METRICS_RECORD.get();
            if (record != null) {
                IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(),
                    ENTITY_NAME,
                    record.getLabels());
            }
        } finally {
            // Removing the record in finally keeps a pooled thread from carrying it into a later
            // operation, even if reporting throws.
            METRICS_RECORD.remove();
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
        record.setEntity(ENTITY_NAME);
        record.setNumber(OP_NUMBER);
        record.recordStartTime();
        int idCount = e.getDataEntities() != null ? e.getDataEntities().length : 0;
        record.setIdcount(String.valueOf(idCount));
        // Stored only now, after the start time and entity count are set.
        // afterExecuteOperationTransaction reads it back on the same thread.
        METRICS_RECORD.set(record);
    }
}
