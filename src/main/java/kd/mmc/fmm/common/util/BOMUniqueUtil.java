/*
 * Finds duplicate component rows in a BOM and builds the message for them. getParamExtUniqueFields
 * reads extra field keys from the PDM parameter table, and uniqueFields joins them with the base
 * fields: material, version, auxiliary property, configured code, plus operation number under
 * dimension "B". repeatEntryValidate turns those field values into a key and keeps each row in the
 * caller's map under that key. A row is reported when it matches an earlier row whose validity
 * period overlaps. Pass the same dimension and extra fields to buildErrorMessageInfo so the
 * message names the fields that were compared. The version-rule helpers compare a version's rule
 * with the BOM type's rule.
 */
package kd.mmc.fmm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;

/**
 * BOM组件唯一性工具：按BOM类型的校验维度判断组件分录是否重复
 */
public class BOMUniqueUtil {

    /**
     * Only parameter rows whose status is 'C' and whose enable flag is '1' are read, keyed by
     * parameter number.
     */
    private static final String QUERYSQL = "select fvalue from t_pdm_paramset where fnumber = ? and fstatus = 'C' and fenable = '1' ";

    /** PDM参数：组件唯一性扩展字段，值为 {"字段标识":"字段名称"} */
    private static final String PARAM_EXT_UNIQUE_FIELDS = "bomentryuniquefields";

    /** 校验维度=B（物料+工序）时另比较工序号 */
    private static final String DIMENSION_OPERATION = "B";

    /**
     * 获取参数配置的组件唯一性扩展字段
     *
     * @return key：组件分录字段标识，value：字段名称；未配置时为空
     */
    public static Map<String, String> getParamExtUniqueFields() {
        // Insertion order is kept, so the fields follow the JSON order, and that order fixes both
        // the key layout and the field order in the message.
        Map<String, String> fields = new LinkedHashMap<>(4);
        // try-with-resources closes the DataSet even when parsing throws.
        try (DataSet ds = DB.queryDataSet(BOMUniqueUtil.class.getName() + "_getParamExtUniqueFields", new DBRoute("scm"),
            QUERYSQL, new Object[]{PARAM_EXT_UNIQUE_FIELDS})) {
            for (Row row : ds) {
                String value = row.getString("fvalue");
                if (StringUtils.isNotBlank(value)) {
                    // Several matching rows are merged into one map, and a later row wins for the
                    // same key; blank values are skipped, so the result is empty when nothing is
                    // configured.
                    fields.putAll(JSON.parseObject(value, new TypeReference<LinkedHashMap<String, String>>() {
                    }));
                }
            }
        }
        return fields;
    }

    /**
     * 组件重复校验：同一BOM内，校验维度字段及扩展字段都相同且生效期间重叠的组件为重复
     *
     * @param verifyDimension    BOM类型校验维度
     * @param repeatEntryDataMap 已校验组件，key：维度值
     * @param entryData          当前组件
     * @param extUniqueFields    扩展字段
     * @return 与当前组件重复的组件，无重复时为 null
     */
    public static DynamicObject repeatEntryValidate(String verifyDimension, Map<String, List<DynamicObject>> repeatEntryDataMap,
        DynamicObject entryData, Map<String, String> extUniqueFields) {
        // The key joins one value per field, using the primary key for reference fields; for
        // example material pk 1001, version pk 5 and two empty fields give "1001|5|null|null|", so
        // two empty values count as equal.
        StringBuilder key = new StringBuilder();
        for (String field : uniqueFields(verifyDimension, extUniqueFields).keySet()) {
            Object value = entryData.get(field);
            key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('|');
        }
        // Rows with different keys land in different lists and are never compared; the map is
        // shared across calls, so it must hold only rows of the same BOM.
        List<DynamicObject> sameRows = repeatEntryDataMap.computeIfAbsent(key.toString(), k -> new ArrayList<>());
        DynamicObject repeatRow = null;
        for (DynamicObject row : sameRows) {
            if (isOverlap(row, entryData)) {
                repeatRow = row;
                break;
            }
        }
        // The row is added after the scan, so it is never compared with itself, and it is kept
        // even when it is a duplicate, so later rows are checked against it too.
        sameRows.add(entryData);
        return repeatRow;
    }

    /**
     * 组件重复提示信息
     *
     * @param checkRepeat B：提示，C：组件验证（阻断）
     */
    public static String buildErrorMessageInfo(String verifyDimension, DynamicObject entryData, String checkRepeat,
        MainEntityType mainEntityType, Map<String, String> extUniqueFields) {
        StringBuilder names = new StringBuilder();
        for (String name : uniqueFields(verifyDimension, extUniqueFields).values()) {
            // Names are quoted and joined with "、", for example “组件编码”、“版本号”.
            names.append(names.length() > 0 ? "、" : "").append('“').append(name).append('”');
        }
        String msg = String.format(ResManager.loadKDString("组件第%1$s行：存在%2$s相同且生效期间重叠的组件",
            "BOMUniqueUtil_0", "mmc-fmm-common"), entryData.getString("seq"), names);
        // "C" (blocking) adds a request to edit the rows; any other value only closes the
        // sentence.
        if ("C".equals(checkRepeat)) {
            return msg + ResManager.loadKDString("，请修改。", "BOMUniqueUtil_1", "mmc-fmm-common");
        }
        return msg + "。";
    }

    /**
     * A new map is built on each call; an extra field whose key equals a base key replaces the
     * base name but keeps the base position.
     */
    private static Map<String, String> uniqueFields(String verifyDimension, Map<String, String> extUniqueFields) {
        Map<String, String> fields = new LinkedHashMap<>(8);
        fields.put("entrymaterialid", ResManager.loadKDString("组件编码", "BOMUniqueUtil_2", "mmc-fmm-common"));
        fields.put("entryversion", ResManager.loadKDString("版本号", "BOMUniqueUtil_3", "mmc-fmm-common"));
        fields.put("entryauxproperty", ResManager.loadKDString("辅助属性", "BOMUniqueUtil_4", "mmc-fmm-common"));
        fields.put("entryconfiguredcode", ResManager.loadKDString("配置号", "BOMUniqueUtil_5", "mmc-fmm-common"));
        if (DIMENSION_OPERATION.equals(verifyDimension)) {
            fields.put("entryoperationnumber", ResManager.loadKDString("工序号", "BOMUniqueUtil_6", "mmc-fmm-common"));
        }
        if (extUniqueFields != null) {
            fields.putAll(extUniqueFields);
        }
        return fields;
    }

    /**
     * 生效期间是否重叠，空日期为不限
     */
    private static boolean isOverlap(DynamicObject a, DynamicObject b) {
        Date aFrom = a.getDate("entryvaliddate");
        Date aTo = a.getDate("entryinvaliddate");
        Date bFrom = b.getDate("entryvaliddate");
        Date bTo = b.getDate("entryinvaliddate");
        // Both ends count as inclusive because before() is strict, so one period ending on the day
        // the other starts is an overlap; a null date leaves that end open, so two rows with no
        // dates always overlap.
        boolean aEndsBefore = aTo != null && bFrom != null && aTo.before(bFrom);
        boolean bEndsBefore = bTo != null && aFrom != null && bTo.before(aFrom);
        return !aEndsBefore && !bEndsBefore;
    }

    /** BOM类型定义的版本规则 */
    public static DynamicObject getBomTypeDefVersionRule(DynamicObject bomType) {
        return MMCUtils.getDynamicObjectDynamicObjectData(bomType, "versionrule");
    }

    /** 版本号对应的版本规则 */
    public static DynamicObject getVersionRule(DynamicObject version) {
        return MMCUtils.getDynamicObjectDynamicObjectData(version, "versionrule");
    }

    /**
     * 版本号的版本规则是否与BOM类型的版本规则一致；BOM类型未定义规则、无版本号或版本号无规则时视为一致
     */
    public static boolean checkIsSameRule(DynamicObject bomTypeRule, DynamicObject version) {
        // Null when the version or its rule is missing, and the rules then count as the same.
        DynamicObject versionRule = getVersionRule(version);
        if (bomTypeRule == null || versionRule == null) {
            return true;
        }
        // The rules match only when their primary keys are equal.
        return bomTypeRule.getPkValue().equals(versionRule.getPkValue());
    }
}
