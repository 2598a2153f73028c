package kd.mmc.fmm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM替代号工具：BOM表头的替代号（replaceentity：替代号所属实体，newreplaceno：替代号数据id，
 * replacenonum/replacenoname：替代号编码/名称）须是该实体中存在的数据
 */
public class BOMReplaceNoInfoUtils {

    /**
     * 组装BOM的替代号数据
     * @param replaceEntityPks 替代号实体编码
     * @param orgReplaceMap key：组织id，value：<替代号实体编码，替代号编码集合>
     * @param replaceEntityToPkMap key：替代号实体编码，value：替代号数据id
     */
    public static void assembleReplaceData(DynamicObject bom, Set<String> replaceEntityPks,
                                           Map<Long, Map<String, Set<String>>> orgReplaceMap, Map<String, Set<Long>> replaceEntityToPkMap) {
        DynamicObject replaceEntity = MMCUtils.getDynamicObjectDynamicObjectData(bom, "replaceentity");
        long replaceNoId = bom.getLong("newreplaceno");
        if (replaceEntity == null || replaceNoId == 0L) {
            return;
        }
        String entityPk = String.valueOf(replaceEntity.getPkValue());
        replaceEntityPks.add(entityPk);
        DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
        Long orgId = org == null ? 0L : org.getLong("id");
        orgReplaceMap.computeIfAbsent(orgId, k -> new HashMap<>(4))
                .computeIfAbsent(entityPk, k -> new HashSet<>(4)).add(bom.getString("replacenonum"));
        replaceEntityToPkMap.computeIfAbsent(entityPk, k -> new HashSet<>(4)).add(replaceNoId);
    }

    /**
     * 查询替代号实体
     * @return key：实体编码，value：实体
     */
    public static Map<String, DynamicObject> queryReplaceEntity(Set<String> replaceEntityPks) {
        Map<String, DynamicObject> replaceEntityMap = new HashMap<>(4);
        if (replaceEntityPks.isEmpty()) {
            return replaceEntityMap;
        }
        Map<Object, DynamicObject> entities = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "id,number,name",
                new QFilter[]{new QFilter("id", "in", replaceEntityPks)});
        for (DynamicObject entity : entities.values()) {
            replaceEntityMap.put(String.valueOf(entity.getPkValue()), entity);
        }
        return replaceEntityMap;
    }

    /**
     * 查询组织下BOM引用的替代号数据；替代号实体不存在时记入errorReplaceEntityMap
     * @return key：替代号实体编码，value：查到的替代号数据
     */
    public static Map<String, Set<DynamicObject>> queryReplaceNoInfo(Long orgId, Map<String, Set<String>> entityToReplaceMap,
                                                                     Map<String, DynamicObject> replaceEntityMap, Map<String, Set<Long>> replaceEntityToPkMap,
                                                                     Map<String, String> errorReplaceEntityMap) {
        Map<String, Set<DynamicObject>> replaceNoDataMap = new HashMap<>(4);
        for (Map.Entry<String, Set<String>> entry : entityToReplaceMap.entrySet()) {
            String entityPk = entry.getKey();
            if (!replaceEntityMap.containsKey(entityPk)) {
                errorReplaceEntityMap.put(entityPk, String.format(ResManager.loadKDString("替代号实体“%s”不存在，请修改。",
                        "BOMReplaceNoInfoUtils_0", "mmc-fmm-common", new Object[0]), entityPk));
                continue;
            }
            QFilter filter = new QFilter("id", "in", replaceEntityToPkMap.getOrDefault(entityPk, new HashSet<>()));
            filter.and(new QFilter("number", "in", entry.getValue()));
            Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache(entityPk, "id,number,name",
                    new QFilter[]{filter});
            replaceNoDataMap.put(entityPk, new HashSet<>(rows.values()));
        }
        return replaceNoDataMap;
    }

    /**
     * 校验BOM的替代号
     * @return 错误信息，正确时为null
     */
    public static String checkReplaceInfos(Map<Long, Map<String, Set<DynamicObject>>> orgReplaceInfoMap, DynamicObject bom,
                                           Map<String, DynamicObject> replaceEntityMap, Map<String, String> errorReplaceEntityMap) {
        DynamicObject replaceEntity = MMCUtils.getDynamicObjectDynamicObjectData(bom, "replaceentity");
        long replaceNoId = bom.getLong("newreplaceno");
        if (replaceEntity == null || replaceNoId == 0L) {
            return null;
        }
        String entityPk = String.valueOf(replaceEntity.getPkValue());
        if (errorReplaceEntityMap.containsKey(entityPk)) {
            return errorReplaceEntityMap.get(entityPk);
        }
        DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
        Long orgId = org == null ? 0L : org.getLong("id");
        Set<DynamicObject> replaceNos = orgReplaceInfoMap.getOrDefault(orgId, new HashMap<>()).get(entityPk);
        if (replaceNos != null) {
            for (DynamicObject replaceNo : replaceNos) {
                if (replaceNo.getLong("id") == replaceNoId) {
                    return null;
                }
            }
        }
        DynamicObject entity = replaceEntityMap.get(entityPk);
        return String.format(ResManager.loadKDString("BOM“%1$s”的替代号“%2$s”在“%3$s”中不存在，请修改。",
                "BOMReplaceNoInfoUtils_1", "mmc-fmm-common", new Object[0]), bom.getString("number"),
                bom.getString("replacenonum"), entity == null ? entityPk : entity.getString("name"));
    }
}
