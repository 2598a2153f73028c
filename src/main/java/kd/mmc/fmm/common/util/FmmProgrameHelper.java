/*
 * Turns the rows from a BOM expansion (JSON objects) into rows of the recipe material entry.
 * getJumpEntry collects the ids of cross-level entries, and setCpGroupId uses them to choose which
 * entry a row came from. getBomEntryMap loads the component and co/by-product entries behind the
 * rows, keyed by entry id. getNewFz and addStageEntry scale the numerators by the parent quantity.
 * getCGroupId gives an unsaved row a primary key before any child row is expanded from it.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.mmc.fmm.business.programe.ProgramBusiness;

/**
 * 产品配方BOM展开辅助：展开结果（ProgramBusiness.loadBom）转为配方物料分录
 */
public class FmmProgrameHelper {

    private FmmProgrameHelper() {
    }

    /**
     * 按分录物料展开（C）时，下级行的来源：父行的主键，新行先生成主键
     */
    public static String getCGroupId(DynamicObject entryEntity) {
        // An id of 0 means the row is not saved yet; a new id is written onto the row so children
        // can point to it right away.
        if (entryEntity.getLong("id") == 0) {
            entryEntity.set("id", ID.genLongId());
        }
        return String.valueOf(entryEntity.getPkValue());
    }

    /**
     * 展开结果中跨阶层的BOM分录id
     */
    public static Set<String> getJumpEntry(JSONArray result) {
        Set<String> jumpEntryIds = new HashSet<>(16);
        for (int i = 0; i < result.size(); i++) {
            JSONObject data = result.getJSONObject(i);
            if (data.getBooleanValue("entryisjumplevel")) {
                // Ids are taken from "entry_Id" only on rows flagged as cross-level.
                jumpEntryIds.add(data.getString("entry_Id"));
            }
        }
        return jumpEntryIds;
    }

    /**
     * 展开结果涉及的BOM分录（组件及联副产品），key为分录id
     */
    public static Map<Object, DynamicObject> getBomEntryMap(JSONArray result) {
        Map<Object, DynamicObject> bomEntryMap = new HashMap<>(16);
        // Component and co/by-product entries share one map keyed by primary key, so a later entry
        // with the same key replaces an earlier one.
        for (DynamicObject bom : ProgramBusiness.loadBoms(result)) {
            for (String entryKey : new String[]{"entry", "copentry"}) {
                for (DynamicObject entry : bom.getDynamicObjectCollection(entryKey)) {
                    bomEntryMap.put(entry.getPkValue(), entry);
                }
            }
        }
        return bomEntryMap;
    }

    /**
     * 展开后的用量分子：BOM分录用量分子乘以父项用量
     */
    public static BigDecimal getNewFz(JSONObject data) {
        // For example, numerator 2 with parent quantity 3 gives 6; a missing parent quantity gives
        // 2; a missing numerator gives 0.
        BigDecimal numerator = data.getBigDecimal("entryqtynumerator");
        BigDecimal parentCount = data.getBigDecimal("pcommonused");
        if (numerator == null) {
            return BigDecimal.ZERO;
        }
        return parentCount == null ? numerator : numerator.multiply(parentCount);
    }

    /**
     * 联产品（10720）、副产品（10730）行各成一个联副产组，生成分组id
     *
     * @return 来源id：经跨阶层分录展开的行为该跨阶层分录id，否则为本行的BOM分录id
     */
    public static String setCpGroupId(DynamicObject entryEntity, JSONObject data, Set<String> jumpEntryIdSet, String groupEntryId) {
        String productionType = data.getString("copentrytype");
        if ("10720".equals(productionType) || "10730".equals(productionType)) {
            // Each co-product or by-product row gets its own new id, so no two rows share a group;
            // rows of other types keep their groupid.
            entryEntity.set("groupid", String.valueOf(ID.genLongId()));
        }
        String parentEntryId = data.getString("parententryid");
        // When the parent entry is cross-level, its id replaces the row's own entry id as the
        // source.
        if (parentEntryId != null && jumpEntryIdSet.contains(parentEntryId)) {
            return parentEntryId;
        }
        return data.getString("entry_Id");
    }

    /**
     * 按BOM分录的阶梯用量生成物料行的阶梯信息，阶梯内分子乘以父项用量
     */
    public static void addStageEntry(Map<Long, Set<JSONObject>> qtyMap, long bomEntryId, DynamicObject entryEntity, BigDecimal parentCount) {
        // A BOM entry with no stage quantities leaves stageentity unchanged.
        Set<JSONObject> qtyEntries = qtyMap.get(bomEntryId);
        if (qtyEntries == null) {
            return;
        }
        DynamicObjectCollection stageEntry = entryEntity.getDynamicObjectCollection("stageentity");
        for (JSONObject qtyEntry : qtyEntries) {
            BigDecimal numerator = qtyEntry.getBigDecimal("qtyentryqtynumerator");
            // Only the numerator is scaled: numerator 1 over denominator 4 with parent quantity 2
            // gives 2 over 4. Without a parent quantity the numerator is copied as is.
            if (numerator != null && parentCount != null) {
                numerator = numerator.multiply(parentCount);
            }
            // Stage rows are appended and existing rows are not cleared, so a second call on the
            // same row adds them again.
            DynamicObject subRow = stageEntry.addNew();
            subRow.set("batchstartqty", qtyEntry.getBigDecimal("qtyentrybatchstartqty"));
            subRow.set("batchendqty", qtyEntry.getBigDecimal("qtyentrybatchendqty"));
            subRow.set("stagenumerator", numerator);
            subRow.set("stagedenominator", qtyEntry.getBigDecimal("qtyentryqtydenominator"));
            subRow.set("stagefixscrap", qtyEntry.getBigDecimal("qtyentryfixscrap"));
            subRow.set("stagescraprate", qtyEntry.getBigDecimal("qtyentryscraprate"));
            subRow.set("isstagefix", qtyEntry.getBooleanValue("qtyentryisstepfix"));
        }
    }
}
