/*
 * Batch validation of BOM replacement numbers in phases. assembleReplaceData runs on each BOM to
 * gather source-entity keys, number sets per org and entity, and referenced record ids per entity.
 * queryReplaceEntity loads the source entities, and queryReplaceNoInfo takes one org at a time to
 * load its usable replacement records per entity. checkReplaceInfos then matches a BOM against the
 * caller's org → entity → records map, preferring the closest org, and writes the match back onto
 * the BOM. All maps passed between the phases belong to the caller.
 */
package kd.mmc.fmm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * BOM替代号工具。
 * BOM表头的替代号：replaceentity 为替代号来源实体（bos_entityobject，主键为实体编码），
 * replaceno 为该实体的替代号数据，replacenonum、replacenoname 为其编码、名称（引入时可只录编码），
 * newreplaceno 为替代号数据的主键（0 表示无替代号）。
 */
public class BOMReplaceNoInfoUtils {

    /**
     * Entity-object entity, whose pks are entity codes.
     */
    private static final String ENTITY_OBJECT = "bos_entityobject";

    /**
     * 组装BOM的替代号数据
     *
     * @param bom                  BOM
     * @param replaceEntityPks     替代号来源实体主键
     * @param orgReplaceMap        key：组织id，value：<来源实体编码，替代号编码集合>
     * @param replaceEntityToPkMap key：来源实体编码，value：替代号主键集合
     */
    public static void assembleReplaceData(DynamicObject bom, Set<String> replaceEntityPks,
        Map<Long, Map<String, Set<String>>> orgReplaceMap, Map<String, Set<Long>> replaceEntityToPkMap) {
        DynamicObject replaceEntity = MMCUtils.getDynamicObjectDynamicObjectData(bom, "replaceentity");
        if (replaceEntity == null) {
            return;
        }
        // The entity pk as text is the key used by every map in this class.
        String entityPk = String.valueOf(replaceEntity.getPkValue());
        replaceEntityPks.add(entityPk);
        DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
        Long orgId = orgObj == null ? 0L : orgObj.getLong("id");
        // The org and entity buckets are created even when the BOM has no number, so the entity is
        // still queried for that org.
        Set<String> numbers = orgReplaceMap.computeIfAbsent(orgId, k -> new HashMap<>(4))
            .computeIfAbsent(entityPk, k -> new HashSet<>(16));
        DynamicObject replaceNo = MMCUtils.getDynamicObjectDynamicObjectData(bom, "replaceno");
        if (replaceNo != null) {
            // Referenced record ids are gathered per entity only, across all orgs.
            replaceEntityToPkMap.computeIfAbsent(entityPk, k -> new HashSet<>(16)).add(replaceNo.getLong("id"));
        }
        String number = MMCUtils.getDynamicObjectStringData(bom, "replacenonum");
        // Blank numbers are not added.
        if (StringUtils.isNotBlank(number)) {
            numbers.add(number);
        }
    }

    /**
     * 查询替代号来源实体
     *
     * @return key：实体编码，value：实体
     */
    public static Map<String, DynamicObject> queryReplaceEntity(Set<String> replaceEntityPks) {
        Map<String, DynamicObject> entityMap = new HashMap<>(4);
        // A null or empty input returns an empty map without querying.
        if (replaceEntityPks == null || replaceEntityPks.isEmpty()) {
            return entityMap;
        }
        Map<Object, DynamicObject> entities = BusinessDataServiceHelper.loadFromCache(ENTITY_OBJECT, "id,number,name",
            new QFilter[]{new QFilter("id", "in", replaceEntityPks)});
        for (DynamicObject entity : entities.values()) {
            // Keyed by the pk as text, so lookups by the entityPk from assembleReplaceData match.
            entityMap.put(String.valueOf(entity.getPkValue()), entity);
        }
        return entityMap;
    }

    /**
     * 查询组织下可用（已审核、已启用）的替代号数据
     *
     * @param entityToReplaceMap    key：来源实体编码，value：替代号编码集合
     * @param errorReplaceEntityMap 来源实体不存在时记录 key：实体编码，value：错误信息
     * @return key：来源实体编码，value：替代号数据
     */
    public static Map<String, Set<DynamicObject>> queryReplaceNoInfo(Long orgId, Map<String, Set<String>> entityToReplaceMap,
        Map<String, DynamicObject> replaceEntityMap, Map<String, Set<Long>> replaceEntityToPkMap,
        Map<String, String> errorReplaceEntityMap) {
        Map<String, Set<DynamicObject>> replaceNoDataMap = new HashMap<>(4);
        for (Map.Entry<String, Set<String>> entry : entityToReplaceMap.entrySet()) {
            String entityPk = entry.getKey();
            // An unknown entity is recorded in the error map and not queried. checkReplaceInfos
            // returns this message for every BOM with that source.
            if (!replaceEntityMap.containsKey(entityPk)) {
                errorReplaceEntityMap.put(entityPk, String.format(ResManager.loadKDString("替代号来源“%s”不存在，请修改。",
                    "BOMReplaceNoInfoUtils_0", "mmc-fmm-common"), entityPk));
                continue;
            }
            // Records match by number or by a referenced id. The ids come from all orgs, and the
            // org filter below narrows them to records usable by orgId.
            QFilter keyFilter = new QFilter("number", "in", entry.getValue());
            Set<Long> pks = replaceEntityToPkMap.get(entityPk);
            if (pks != null && !pks.isEmpty()) {
                keyFilter.or(new QFilter("id", "in", pks));
            }
            // The four filters are combined: key match, base-data visibility for orgId, enable "1"
            // and status "C". createorg is loaded so checkReplaceInfos can rank records by org.
            DynamicObject[] replaceNos = BusinessDataServiceHelper.load(entityPk, "id,number,name,createorg", new QFilter[]{keyFilter,
                BaseDataServiceHelper.getBaseDataFilter(entityPk, orgId), new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C")});
            // This org's result replaces any earlier set for the same entity key.
            Set<DynamicObject> dataSet = new HashSet<>(16);
            Collections.addAll(dataSet, replaceNos);
            replaceNoDataMap.put(entityPk, dataSet);
        }
        return replaceNoDataMap;
    }

    /**
     * 校验BOM的替代号：来源实体须存在，替代号须在BOM创建组织下可用，替代号与替代号编码须一致。
     * 校验通过时按替代号数据回填 replaceno、replacenonum、replacenoname、newreplaceno。
     *
     * @return 错误信息，无错误时为 null
     */
    public static String checkReplaceInfos(Map<Long, Map<String, Set<DynamicObject>>> orgReplaceInfoMap, DynamicObject bom,
        Map<String, DynamicObject> replaceEntityMap, Map<String, String> errorReplaceEntityMap) {
        DynamicObject replaceEntity = MMCUtils.getDynamicObjectDynamicObjectData(bom, "replaceentity");
        if (replaceEntity == null) {
            return null;
        }
        String entityPk = String.valueOf(replaceEntity.getPkValue());
        // A missing source entity is reported before anything else is checked.
        if (errorReplaceEntityMap.containsKey(entityPk)) {
            return errorReplaceEntityMap.get(entityPk);
        }
        DynamicObject replaceNo = MMCUtils.getDynamicObjectDynamicObjectData(bom, "replaceno");
        String number = MMCUtils.getDynamicObjectStringData(bom, "replacenonum");
        // With neither a reference nor a number, there is nothing to check or fill.
        if (replaceNo == null && StringUtils.isBlank(number)) {
            return null;
        }
        DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
        Long orgId = orgObj == null ? 0L : orgObj.getLong("id");
        // A missing org bucket or entity bucket gives an empty set, which ends in the not-found
        // error.
        Set<DynamicObject> replaceNos = orgReplaceInfoMap.getOrDefault(orgId, Collections.emptyMap())
            .getOrDefault(entityPk, Collections.emptySet());
        DynamicObject found = null;
        for (DynamicObject data : replaceNos) {
            // 本组织与上级组织都有该替代号时，本组织的优先，其次最近的上级组织的
            if ((replaceNo != null ? data.getLong("id") == replaceNo.getLong("id") : number.equals(data.getString("number")))
                && (found == null || isBelow(data.getLong("createorg_id"), found.getLong("createorg_id"), entityPk))) {
                found = data;
            }
        }
        // When the maps come from queryReplaceNoInfo with this same replaceEntityMap, an entity
        // missing from it has already been answered from errorReplaceEntityMap above.
        String entityName = replaceEntityMap.get(entityPk).getString("name");
        if (found == null) {
            return String.format(ResManager.loadKDString("%1$s“%2$s”在BOM创建组织下不存在或未审核、未启用，请修改。",
                "BOMReplaceNoInfoUtils_1", "mmc-fmm-common"), entityName,
                replaceNo != null ? replaceNo.getPkValue() : number);
        }
        // When the match was made by id, the typed number must still agree. For example, a
        // reference to record R01 with replacenonum R02 fails and names both. A match made by
        // number always passes.
        if (StringUtils.isNotBlank(number) && !number.equals(found.getString("number"))) {
            return String.format(ResManager.loadKDString("%1$s“%2$s”与替代号编码“%3$s”不一致，请修改。",
                "BOMReplaceNoInfoUtils_2", "mmc-fmm-common"), entityName, found.getString("number"), number);
        }
        // All four header fields are overwritten from the matched record, so a number-only import
        // gains the reference, the name and the id.
        bom.set("replaceno", found);
        bom.set("replacenonum", found.getString("number"));
        bom.set("replacenoname", found.getString("name"));
        bom.set("newreplaceno", found.getLong("id"));
        return null;
    }

    /** 组织 orgId 是否在组织 upperOrgId 之下（按来源实体的管控视图，无时取 16） */
    private static boolean isBelow(long orgId, long upperOrgId, String entityPk) {
        // The org tree comes from the entity's control view, with 16 when the entity has none.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityPk);
        long viewId = ctrlView == null ? 16L : ctrlView.getLong("id");
        // The subordinates of upperOrgId under that view are fetched and checked for orgId.
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(upperOrgId), false).contains(orgId);
    }
}
