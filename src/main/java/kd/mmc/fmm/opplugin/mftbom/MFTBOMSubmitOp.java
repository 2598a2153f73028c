/*
 * Handles the submit operation on pdm_mftbom bills: it lists the fields to load, registers two
 * validators and, inside the transaction, copies material master references and row sequence
 * numbers onto the header, co-product rows and component rows. Component rows of type "A" also get
 * their configuration properties from cached bd_material records. Timing metrics are kept in two
 * ways: the validation stage is recorded and emitted within one method, and the submit itself is
 * started in beforeExecuteOperationTransaction and emitted in afterExecuteOperationTransaction
 * through a thread-local record.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsRecord;

public class MFTBOMSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Carries the record started in beforeExecuteOperationTransaction to
     * afterExecuteOperationTransaction on the same thread; it is removed in a finally block so a
     * reused thread never sees a record from an earlier call.
     */
    private static final ThreadLocal<IntellExceBizMetricsRecord> METRICS_RECORD = new ThreadLocal<>();
    private static final String ENTITY_NAME = "pdm_mftbom";
    private static final String OP_NUMBER = "submit";
    /**
     * Metrics number for the validation stage, kept apart from OP_NUMBER so the two stages are
     * recorded under different labels.
     */
    private static final String OP_NUMBER_VALIDATE = "mftbom_submit_validate";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Any field that beginOperationTransaction or dealEntry reads or writes, such as material,
        // entrytype, seq, entryseq and configproperties, has to stay in this list.
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("iscoproduct");
        e.getFieldKeys().add("yieldrate");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("replaceno");
        e.getFieldKeys().add("replaceentity");
        e.getFieldKeys().add("replacenonum");
        e.getFieldKeys().add("replacenoname");
        e.getFieldKeys().add("newreplaceno");
        e.getFieldKeys().add("ecnversion");
        e.getFieldKeys().add("configuredcode");
        e.getFieldKeys().add("materialid");
        //联副产品字段
        e.getFieldKeys().add("copentrytype");
        e.getFieldKeys().add("copentrymaterial");
        e.getFieldKeys().add("copentrymaterialid");
        e.getFieldKeys().add("copentryunit");
        e.getFieldKeys().add("copentryqty");
        e.getFieldKeys().add("copentryoperation");
        e.getFieldKeys().add("copentryauxproperty");
        e.getFieldKeys().add("copentryversion");
        e.getFieldKeys().add("copentryvaliddate");
        e.getFieldKeys().add("copentryinvaliddate");
        e.getFieldKeys().add("copentryseq");
        e.getFieldKeys().add("copentry.seq");

        // Dotted keys name a property inside an entry collection, here the row sequence of the
        // component entry.
        e.getFieldKeys().add("entry.seq");
        e.getFieldKeys().add("materialid.isvariant");
        e.getFieldKeys().add("entrymaterialid");
        e.getFieldKeys().add("entrytype");
        e.getFieldKeys().add("entrymaterial");
        e.getFieldKeys().add("entryunit");
        e.getFieldKeys().add("entryversion");
        e.getFieldKeys().add("entryqtytype");
        e.getFieldKeys().add("entryqtynumerator");
        e.getFieldKeys().add("entryqtydenominator");
        e.getFieldKeys().add("entryseq");
        e.getFieldKeys().add("entryfixscrap");
        e.getFieldKeys().add("entryscraprate");
        e.getFieldKeys().add("entryvaliddate");
        e.getFieldKeys().add("entryinvaliddate");
        e.getFieldKeys().add("entryauxproperty");
        e.getFieldKeys().add("entryremark");
        e.getFieldKeys().add("entryqty");
        e.getFieldKeys().add("entrymaterialattr");
        e.getFieldKeys().add("entryoperationnumber");
        e.getFieldKeys().add("entrytimeunit");
        e.getFieldKeys().add("entrysupplymode");
        e.getFieldKeys().add("entrywarehouse");
        e.getFieldKeys().add("entrylocation");
        e.getFieldKeys().add("entryisbackflush");
        e.getFieldKeys().add("entryisbulkmaterial");
        e.getFieldKeys().add("entryisjumplevel");
        e.getFieldKeys().add("entrysupplyorg");
        e.getFieldKeys().add("entryiskey");
        e.getFieldKeys().add("entryleadtime");
        e.getFieldKeys().add("entryissuemode");
        e.getFieldKeys().add("entryisstockalloc");
        e.getFieldKeys().add("entryoutorg");
        e.getFieldKeys().add("entryoutwarehouse");
        e.getFieldKeys().add("entryoutlocation");
        e.getFieldKeys().add("entryreplaceplan");
        e.getFieldKeys().add("entryisreplaceplanmm");
        e.getFieldKeys().add("entryownertype");
        e.getFieldKeys().add("entryowner");
        e.getFieldKeys().add("entryisreplace");
        e.getFieldKeys().add("entry.entryisreplace");
        e.getFieldKeys().add("entryoperationnumber");
        e.getFieldKeys().add("entryconfiguredcode");
        e.getFieldKeys().add("entryvaliddate");
        e.getFieldKeys().add("entryinvaliddate");
        e.getFieldKeys().add("seq");

        e.getFieldKeys().add("entryecnno");
        e.getFieldKeys().add("entryecnverion");
        e.getFieldKeys().add("entryecnvaliddate");
        e.getFieldKeys().add("entryprocessseq");

        e.getFieldKeys().add("qtyentrybatchendqty");
        e.getFieldKeys().add("qtyentrybatchstartqty");
        e.getFieldKeys().add("qtyentryqtynumerator");
        e.getFieldKeys().add("qtyentryqtydenominator");
        e.getFieldKeys().add("qtyentryfixscrap");
        e.getFieldKeys().add("qtyentryscraprate");
        e.getFieldKeys().add("qtyentryisstepfix");

        e.getFieldKeys().add("setupentryremark");
        e.getFieldKeys().add("setupentrysetuplocation");
        e.getFieldKeys().add("setupentryqty");

        e.getFieldKeys().add("workstationentry");
        e.getFieldKeys().add("workcenter");
        e.getFieldKeys().add("workentryqty");
        e.getFieldKeys().add("configproperties");

        e.getFieldKeys().add("optioncontrol");
        e.getFieldKeys().add("opt");

        e.getFieldKeys().add("headoutputpercent");
        e.getFieldKeys().add("type.ispercent");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 记录校验阶段指标
        IntellExceBizMetricsRecord validateRecord = new IntellExceBizMetricsRecord();
        validateRecord.setEntity(ENTITY_NAME);
        validateRecord.setNumber(OP_NUMBER_VALIDATE);
        validateRecord.recordStartTime();

        e.addValidator(new MFTBOMSubmitResetMftInfoValidator());
        e.addValidator(new MFTBOMSubmitValidator());

        // 设置校验阶段的业务数量
        validateRecord.setIdcount(String.valueOf(e.getDataEntities() != null ? e.getDataEntities().length : 0));

        // 记录校验指标
        IntellExceBizMetricsHelper.bizMetrics(validateRecord.getStartTime(), ENTITY_NAME, validateRecord.getLabels());
    }



    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each bill is changed in place. If any bill is a pdm_superbom, or has no entry
        // collection, the method returns at once: bills earlier in the array keep their changes,
        // later ones are left as they are, and setDataEntities is never called.
        DynamicObject[] objArray = e.getDataEntities();
        if (objArray == null) {
            return;
        }
        // Slots are filled at the same index as the input, so the array handed back keeps the
        // original order.
        DynamicObject[] newObjArray = new DynamicObject[objArray.length];
        for (int i = 0; i < objArray.length; i++) {
            DynamicObject obj = objArray[i];
            String entityName = obj.getDataEntityType().getName();
            if ("pdm_superbom".equals(entityName)){
                return;
            }
            // The header material's masterid becomes materialid; when material is empty,
            // materialid keeps its old value.
            setMaterial(obj, "material", "materialid");
            DynamicObjectCollection copEntryCol = obj.getDynamicObjectCollection("copentry");//联副产品
            dealCopEntry(copEntryCol);
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entry");
            if (entryCol == null) {
                return;
            }
            dealEntry(entryCol);
            newObjArray[i] = obj;
        }
        // With an empty input array the platform's entities are left as they are.
        if (newObjArray.length > 0) e.setDataEntities(newObjArray);
    }

    public void dealEntry(DynamicObjectCollection entryCol) {
        // The first pass fixes every row's entryseq and collects the master ids of type "A" rows.
        // The second pass then needs only one cached load of bd_material. Example: rows A(master
        // 101), B, A(master 101) give the set {101}; both A rows get material 101's
        // configproperties and the B row only gets entryseq.
        Set<Long> materialIdSet = new HashSet<>(64);
        int size = entryCol.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entryObj = entryCol.get(i);
            if ("A".equals(entryObj.getString("entrytype"))) {
                setMaterial(entryObj, "entrymaterial", "entrymaterialid");
                // A row with no entrymaterial keeps whatever entrymaterialid it had; if that is
                // empty, getLongId adds 0 to the set.
                materialIdSet.add(getLongId(entryObj.get("entrymaterialid")));
            }
            entryObj.set("entryseq",entryObj.get("seq"));
        }
        if (!materialIdSet.isEmpty()) {
            // Only id and configproperties are selected, and the map is keyed by material id,
            // which is why the second pass looks rows up by entrymaterialid.
            Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id,configproperties", new QFilter[]{new QFilter("id", "in", materialIdSet)});
            for (int i = 0; i < size; i++) {
                DynamicObject entryObj = entryCol.get(i);
                if ("A".equals(entryObj.getString("entrytype"))) {
                    Long materialId = getLongId(entryObj.get("entrymaterialid"));
                    DynamicObject material = materials.get(materialId);
                    // A master id that matches no loaded material, such as 0, sets an empty string
                    // instead of leaving the old value.
                    entryObj.set("configproperties", material == null ? "" : material.getString("configproperties"));
                }
            }
        }
    }

    /**
     * Turns a reference field value into a Long: a DynamicObject gives its primary key cast to
     * Long, a Long is returned as is, and null or any other type gives 0.
     */
    public Long getLongId(Object obj) {
        if (obj instanceof DynamicObject) {
            return (Long) ((DynamicObject) obj).getPkValue();
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        return 0L;
    }

    //联副产品
    public void dealCopEntry(DynamicObjectCollection copEntryCol){
        // Unlike dealEntry, every co-product row is handled whatever its type, and no lookup
        // against bd_material is made.
        for (int i = 0; i < copEntryCol.size(); i++) {
            DynamicObject entryObj = copEntryCol.get(i);
            setMaterial(entryObj, "copentrymaterial", "copentrymaterialid");
            // The copy of the row's own seq into copentryseq keeps the two in step after rows are
            // reordered or added.
            entryObj.set("copentryseq",entryObj.get("seq"));
        }
    }


    /**
     * Replaces the value of toStr with the masterid reference of the material held in fromStr.
     * When fromStr is empty, toStr is not touched; a material without a masterid sets toStr to
     * null.
     */
    public void setMaterial(DynamicObject obj, String fromStr, String toStr) {
        DynamicObject matInfo = obj.getDynamicObject(fromStr);
        if (matInfo == null) {
            return;
        }
        obj.set(toStr, matInfo.getDynamicObject("masterid"));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // 记录所有指标并设置业务数量
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
        record.setEntity(ENTITY_NAME);
        record.setNumber(OP_NUMBER);
        record.recordStartTime();
        // 从操作参数中获取业务数量
        int idCount = e.getDataEntities() != null ? e.getDataEntities().length : 0;
        record.setIdcount(String.valueOf(idCount));
        // Must be set here so the matching afterExecuteOperationTransaction call on this thread
        // can read it.
        METRICS_RECORD.set(record);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        try {
            // 记录业务操作成功指标
            IntellExceBizMetricsRecord record = METRICS_RECORD.get();
            // The record is null if beforeExecuteOperationTransaction did not run on this thread;
            // in that case nothing is emitted.
            if (record != null) {
                IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), ENTITY_NAME, record.getLabels());
            }
        } finally {
            METRICS_RECORD.remove();
        }
    }
}
