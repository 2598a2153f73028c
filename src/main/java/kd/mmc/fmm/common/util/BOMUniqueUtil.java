package kd.mmc.fmm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM唯一性工具：组件重复校验与版本规则校验
 */
public class BOMUniqueUtil {

    /** BOM参数：组件重复校验的扩展字段（逗号分隔的组件分录字段） */
    private static final String PARAM_EXT_UNIQUE_FIELDS = "extuniquefields";

    /**
     * 取BOM参数中的组件重复校验扩展字段
     * @return key：组件分录字段，value：字段名称
     */
    public static Map<String, String> getParamExtUniqueFields() {
        Map<String, String> fields = new LinkedHashMap<>(4);
        DynamicObject param = QueryServiceHelper.queryOne("pdm_paramset", "value",
                new QFilter[]{new QFilter("number", "=", PARAM_EXT_UNIQUE_FIELDS),
                        new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        String value = param == null ? null : param.getString("value");
        if (StringUtils.isNotBlank(value)) {
            for (String field : value.split(",")) {
                if (StringUtils.isNotBlank(field)) {
                    fields.put(field.trim(), field.trim());
                }
            }
        }
        return fields;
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
        DynamicObject versionRule = getVersionRule(version);
        if (bomTypeRule == null || versionRule == null) {
            return true;
        }
        return bomTypeRule.getPkValue().equals(versionRule.getPkValue());
    }

    /**
     * 按校验维度登记组件行，返回同一BOM内先登记的重复行，无重复时返回null
     */
    public static DynamicObject repeatEntryValidate(String verifyDimension, Map<String, List<DynamicObject>> repeatEntryDataMap,
                                                    DynamicObject entry, Map<String, String> extUniqueFields) {
        StringBuilder key = new StringBuilder();
        for (String field : getUniqueFields(verifyDimension, extUniqueFields)) {
            Object value = MMCUtils.getDynamicObjectData(entry, field);
            key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('|');
        }
        List<DynamicObject> rows = repeatEntryDataMap.computeIfAbsent(key.toString(), k -> new ArrayList<>(2));
        DynamicObject repeatRow = rows.isEmpty() ? null : rows.get(0);
        rows.add(entry);
        return repeatRow;
    }

    /**
     * 组件重复的提示信息
     */
    public static String buildErrorMessageInfo(String verifyDimension, DynamicObject entry, String checkRepeat,
                                               MainEntityType mainEntityType, Map<String, String> extUniqueFields) {
        List<String> names = new ArrayList<>(8);
        for (String field : getUniqueFields(verifyDimension, extUniqueFields)) {
            String name = extUniqueFields.get(field);
            names.add(name == null ? field : name);
        }
        return String.format(ResManager.loadKDString("组件分录第%1$s行，%2$s与其他组件重复。", "BOMUniqueUtil_0",
                "mmc-fmm-common", new Object[0]), entry.getString("seq"), String.join("+", names));
    }

    /**
     * 校验维度的字段：A 组件编码+辅助属性；B 再加版本号；C 再加版本号、工序；另加参数中的扩展字段
     */
    private static List<String> getUniqueFields(String verifyDimension, Map<String, String> extUniqueFields) {
        List<String> fields = new ArrayList<>(Arrays.asList("entrymaterialid", "entryauxproperty"));
        if ("B".equals(verifyDimension) || "C".equals(verifyDimension)) {
            fields.add("entryversion");
        }
        if ("C".equals(verifyDimension)) {
            fields.add("entryoperationnumber");
        }
        if (extUniqueFields != null) {
            fields.addAll(extUniqueFields.keySet());
        }
        return fields;
    }
}
