/*
 * Helpers for product formulas: a date-order check, a stage-quantity interval check, reading the
 * isprorate app parameter, and BOM expansion into a flat JSON list. loadBom finds a BOM by id or
 * by org and material, then expandBom walks its component rows and co/by-product rows depth first.
 * Rows flagged entryisjumplevel recurse into their child BOM with the quantity scaled by numerator
 * over denominator. A path set stops a BOM from expanding inside itself. getQtyEntry and loadBoms
 * reload the BOMs named in that list to collect stage-quantity rows for each BOM entry id.
 */
package kd.mmc.fmm.business.programe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 产品配方业务：分录校验、产出比例参数、BOM展开
 */
public class ProgramBusiness {

    /** 生产BOM */
    private static final String ENTITY_BOM = "pdm_mftbom";

    /** 应用编码 */
    private static final String APP_NUMBER = "fmm";

    /** 参数：产品配方启用产出比例 */
    private static final String PARAM_PRORATE = "isprorate";


    /**
     * 生效时间早于失效时间（任一为空时不校验）
     */
    public boolean validateVal(Date validate, Date invalidate) {
        // A missing date on either side passes. Equal dates fail because before is strict.
        if (validate == null || invalidate == null) {
            return true;
        }
        return validate.before(invalidate);
    }

    /**
     * 阶梯信息校验：用量类型为阶梯（C）的分录需录入阶梯信息，且各阶梯的批量区间不能重叠
     *
     * @return 错误信息，通过时为空串
     */
    public String stageEntryVal(DynamicObject entryObj) {
        // Only quantity type "C" is checked. Every other type passes at once.
        if (!"C".equals(entryObj.getString("entryqtytype"))) {
            return "";
        }
        int seq = entryObj.getInt("seq");
        DynamicObjectCollection stageEntry = entryObj.getDynamicObjectCollection("stageentity");
        if (stageEntry.isEmpty()) {
            return String.format(ResManager.loadKDString("组件第“%1$s”行用量类型为阶梯，阶梯信息不能为空。",
                    "ProgramBusiness_0", "mmc-fmm-business"), seq);
        }
        // The rows are sorted in a copy so the entry collection keeps its order.
        List<DynamicObject> stages = new ArrayList<>(stageEntry);
        stages.sort((a, b) -> a.getBigDecimal("batchstartqty").compareTo(b.getBigDecimal("batchstartqty")));
        for (int i = 1; i < stages.size(); i++) {
            // After sorting by start, an overlap is a start that lies below the previous row's
            // end. Touching ranges pass: [0,100] then [100,200] is accepted, while [0,100] then
            // [50,200] is rejected.
            if (stages.get(i).getBigDecimal("batchstartqty").compareTo(stages.get(i - 1).getBigDecimal("batchendqty")) < 0) {
                return String.format(ResManager.loadKDString("组件第“%1$s”行阶梯信息的批量区间重叠，请修改。",
                        "ProgramBusiness_1", "mmc-fmm-business"), seq);
            }
        }
        return "";
    }

    /**
     * 是否启用产出比例：组织的制造应用（fmm）参数“isprorate”
     */
    public boolean isProRate(DynamicObject orgObj) {
        // A null org returns false without any query.
        if (orgObj == null) {
            return false;
        }
        // The app id is found by the app number fmm. If no app is found, the result is false.
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", APP_NUMBER)});
        if (bizApp == null) {
            return false;
        }
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(bizApp.getString("id"), orgObj.getLong("id")), PARAM_PRORATE);
        // Only a Boolean TRUE counts. A null value or any other type gives false.
        return Boolean.TRUE.equals(value);
    }

    /**
     * 展开BOM：指定BOM id，或按组织+物料（+版本、辅助属性）取已审核的生产BOM，展开其组件和联副产品，
     * 跨阶层的组件继续展开其下级BOM（展开配置方案expandDefId不改变展开方式）。
     *
     * @param qty 父项用量，组件的用量按此倍数计算
     * @return 每个组件一行：id为所属BOM，entry_Id为BOM分录，entrymaterialId为组件物料，materialId为父项物料，
     * pcommonused为父项用量，其余为BOM分录的字段值（引用取id）；找不到BOM时为空
     */
    public JSONArray loadBom(long orgId, long materialId, long versionId, long expandDefId, long auxiliaryPropId,
                             BigDecimal qty, long bomId) {
        // The result stays empty when no BOM is found.
        JSONArray result = new JSONArray();
        DynamicObject bom = this.findBom(orgId, materialId, versionId, auxiliaryPropId, bomId);
        if (bom != null) {
            // Each call starts with a fresh path set. Top-level rows get a null parententryid.
            this.expandBom(orgId, bom, qty, null, result, new HashSet<>());
        }
        return result;
    }

    /**
     * 展开结果中各BOM分录的阶梯用量，key为BOM分录id
     */
    public Map<Long, Set<JSONObject>> getQtyEntry(JSONArray result) {
        // Keyed by BOM entry id. The LinkedHashSet keeps row order and drops JSON-equal
        // duplicates. Entries without stage rows get no key.
        Map<Long, Set<JSONObject>> qtyMap = new HashMap<>(16);
        for (DynamicObject bom : loadBoms(result)) {
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                for (DynamicObject qtyEntry : entry.getDynamicObjectCollection("qtyentry")) {
                    qtyMap.computeIfAbsent(entry.getLong("id"), k -> new LinkedHashSet<>()).add(toJson(qtyEntry));
                }
            }
        }
        return qtyMap;
    }

    /**
     * 展开结果涉及的BOM
     */
    public static List<DynamicObject> loadBoms(JSONArray result) {
        // Each result row's id is the BOM it came from. The set keeps each BOM once, even when
        // that BOM supplied many rows.
        Set<Long> bomIds = new HashSet<>(16);
        for (int i = 0; i < result.size(); i++) {
            bomIds.add(result.getJSONObject(i).getLong("id"));
        }
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(ENTITY_BOM,
                new QFilter("id", "in", bomIds).toArray()).values());
    }

    private DynamicObject findBom(long orgId, long materialId, long versionId, long auxiliaryPropId, long bomId) {
        // A nonzero bomId wins, and the org, material, version and aux arguments are then ignored.
        if (bomId != 0) {
            return BusinessDataServiceHelper.loadSingle(bomId, ENTITY_BOM);
        }
        // Only BOMs with status "C" match. The version and aux filters are added only when
        // nonzero, so 0 means any version or any aux property.
        QFilter filter = new QFilter("createorg", "=", orgId).and("material", "=", materialId).and("status", "=", "C");
        if (versionId != 0) {
            filter.and("version", "=", versionId);
        }
        if (auxiliaryPropId != 0) {
            filter.and("auxproperty", "=", auxiliaryPropId);
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY_BOM, "id", filter.toArray());
    }

    private void expandBom(long orgId, DynamicObject bom, BigDecimal qty, Object parentEntryId, JSONArray result,
                           Set<Object> expandedBomIds) {
        // add returns false when this BOM is already on the current expansion path. A cycle such
        // as A containing B containing A therefore stops at the second A.
        if (!expandedBomIds.add(bom.getPkValue())) {
            return;
        }
        DynamicObject parentMaterial = bom.getDynamicObject("material");
        // A BOM without a material reports 0L as the parent material.
        Object parentMaterialId = parentMaterial == null ? 0L : parentMaterial.getPkValue();
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            // Entry fields are flattened: references become pks and child collections are dropped.
            JSONObject data = toJson(entry);
            data.put("id", bom.getPkValue());
            data.put("entry_Id", entry.getPkValue());
            // The component material is read from the flattened entrymaterial key and copied to
            // entrymaterialId, which the child lookup below reads.
            data.put("entrymaterialId", data.get("entrymaterial"));
            data.put("materialId", parentMaterialId);
            data.put("pcommonused", qty);
            data.put("parententryid", parentEntryId);
            result.add(data);
            // 跨阶层的组件，继续展开其下级BOM
            DynamicObject childBom = entry.getBoolean("entryisjumplevel")
                    ? this.findBom(orgId, data.getLongValue("entrymaterialId"), 0L, 0L, 0L) : null;
            if (childBom != null) {
                // childQty = qty × numerator ÷ denominator, rounded to 10 decimals half up. For
                // example, qty 2, numerator 3 and denominator 4 give 1.5. A zero denominator
                // leaves qty × numerator and avoids division by zero.
                BigDecimal childQty = qty.multiply(entry.getBigDecimal("entryqtynumerator"));
                BigDecimal denominator = entry.getBigDecimal("entryqtydenominator");
                if (denominator.compareTo(BigDecimal.ZERO) != 0) {
                    childQty = childQty.divide(denominator, 10, BigDecimal.ROUND_HALF_UP);
                }
                // Child rows land in the result directly after this row, with this entry's pk as
                // their parententryid.
                this.expandBom(orgId, childBom, childQty, entry.getPkValue(), result, expandedBomIds);
            }
        }
        // 联副产品
        for (DynamicObject copEntry : bom.getDynamicObjectCollection("copentry")) {
            // Co/by-product rows are built by hand under the same keys as component rows, so
            // readers treat both alike. The denominator is fixed at 1. These rows follow all
            // component rows of this BOM and their descendants.
            JSONObject data = new JSONObject();
            data.put("id", bom.getPkValue());
            data.put("entry_Id", copEntry.getPkValue());
            data.put("entrymaterialId", pk(copEntry.get("copentrymaterial")));
            data.put("materialId", parentMaterialId);
            data.put("pcommonused", qty);
            data.put("parententryid", parentEntryId);
            data.put("copentrytype", copEntry.getString("copentrytype"));
            data.put("outputpercent", copEntry.getBigDecimal("outputpercent"));
            data.put("entryqtynumerator", copEntry.getBigDecimal("copentryqty"));
            data.put("entryqtydenominator", BigDecimal.ONE);
            data.put("entryunit", pk(copEntry.get("copentryunit")));
            data.put("entryversion", pk(copEntry.get("copentryversion")));
            data.put("entryauxproperty", pk(copEntry.get("copentryauxproperty")));
            data.put("entryvaliddate", copEntry.getDate("copentryvaliddate"));
            data.put("entryinvaliddate", copEntry.getDate("copentryinvaliddate"));
            result.add(data);
        }
        // 只防当前路径上的BOM（BOM包含自身），共用的下级BOM在另一父项下照常展开
        expandedBomIds.remove(bom.getPkValue());
    }

    /**
     * 行的字段值，引用取id，不含下级分录
     */
    private static JSONObject toJson(DynamicObject row) {
        // Every property of the row's type is copied except nested collections, with references
        // reduced through pk.
        JSONObject data = new JSONObject();
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            Object value = row.get(property.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                data.put(property.getName(), pk(value));
            }
        }
        return data;
    }

    private static Object pk(Object value) {
        // Values that are not DynamicObject pass through unchanged, null included.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
