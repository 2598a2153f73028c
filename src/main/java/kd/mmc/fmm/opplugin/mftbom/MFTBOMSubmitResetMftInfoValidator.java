/*
 * Runs on submit of pdm_mftbom bills and brings each BOM's material production info references up
 * to date with the production info records that basic data holds for the bill's creation org. It
 * checks the header, component rows of entry type "A" and copentry rows, and reports materials
 * that have no such record when the BOM type requires one. getMaterialIdSet first groups master
 * material ids by org, and as a side effect fills blank material fields. Then one query per org
 * builds a lookup keyed "orgId_masterId", and validate walks every bill again against it.
 * Warehouses loaded while copying row fields are shared across all bills through one cache map per
 * validate call.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * 重置物料生产信息的合法性校验
 *
 */
public class MFTBOMSubmitResetMftInfoValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Returns at once for any operation other than submit or any entity other than pdm_mftbom,
        // so the rewriting and error reporting below happen only on a BOM submit.
        if (!"submit".equals(operate) || !"pdm_mftbom".equals(this.entityKey)) {
            return;
        }

        // Warehouse cache keyed by warehouse primary key, handed to the row setters so a warehouse
        // used by many rows or bills is reused rather than fetched again.
        Map<Object, DynamicObject> cacheMap = new HashMap<>(64);
        ExtendedDataEntity[] objs = this.getDataEntities();
        // 先取bom里的物料 根据物料id+组织id
        Map<String, DynamicObject> orgMaterialMftMap = new HashMap<>(16);
        // Must run before the per-bill loops, because it also fills empty materialid fields from
        // their production info's masterid, and those loops read the filled fields to build lookup
        // keys.
        Map<Long, Set<Long>> orgMaterialMap = getMaterialIdSet();
        for (Map.Entry<Long, Set<Long>> entrys : orgMaterialMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> materialMasterId = entrys.getValue();
            // The returned records are re-keyed by org and their own masterid, so a BOM field
            // holding the master material can find them. For example, org 100 and master material
            // 2001 give the key "100_2001". If two records in one org share a master, the one met
            // later in map iteration overwrites the earlier.
            Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(materialMasterId, orgId);
            for (Map.Entry<Object, DynamicObject> mfts : mftMap.entrySet()) {
                DynamicObject mft = mfts.getValue();
                String keyString = orgId + "_" + mft.getDynamicObject("masterid").getPkValue();
                orgMaterialMftMap.put(keyString, mft);
            }
        }

        for (ExtendedDataEntity obj : objs) {
            DynamicObject bom = obj.getDataEntity();
            if (bom != null) {
                // 提交需要重新根据基本数据的生产信息重置BOM物料生产信息
                boolean isNeedCheckMftInfo = isCheckMftInfo(bom);
                // Collects material ids that lack production info across the header, entry and
                // copentry rows, so each bill gets one combined error instead of one per row.
                Set<Long> notMftIdSet = new HashSet<>(16);

                DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
                // A bill without createorg uses org 0, the same fallback used when the ids were
                // gathered, so its keys still match the lookup.
                Long orgId = orgObj == null ? 0L : orgObj.getLong("id");

                DynamicObject materialid = bom.getDynamicObject("materialid");
                DynamicObject oldMaterialMftInfo = bom.getDynamicObject("material");
                if (materialid != null) {
                    String keyString = orgId + "_" + materialid.getLong("id");
                    DynamicObject newMaterialMftInfo = orgMaterialMftMap.get(keyString);
                    // When checking applies and no record exists, the header keeps its current
                    // reference and the id is only recorded. Otherwise a differing primary key, or
                    // one side being null, replaces the reference and recopies the header fields
                    // from the new record.
                    if (isNeedCheckMftInfo && newMaterialMftInfo == null) {
                        notMftIdSet.add(materialid.getLong("id"));
                    } else {
                        // 基本数据有 比对是同一个那就跳过 不同的需要关联基础数据
                        if (!isEquals(newMaterialMftInfo, oldMaterialMftInfo)) {
                            // 关联基础数据并给字段赋值
                            bom.set("material", newMaterialMftInfo);
                            setBomValueByMft(bom, newMaterialMftInfo);
                        }
                    }
                }

                DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
                for (DynamicObject entryData : entry) {
                    String entrytype = entryData.getString("entrytype");
                    // Only rows of entry type "A" are reset. getMaterialIdSet applies the same
                    // filter, so other rows never have their materials queried.
                    if (!"A".equals(entrytype)) {
                        continue;
                    }
                    DynamicObject entrymaterialid = entryData.getDynamicObject("entrymaterialid");
                    DynamicObject entrymaterial = entryData.getDynamicObject("entrymaterial");
                    if (entrymaterialid != null) {
                        String keyString = orgId + "_" + entrymaterialid.getLong("id");
                        DynamicObject newMaterialMftInfo = orgMaterialMftMap.get(keyString);
                        if (isNeedCheckMftInfo && newMaterialMftInfo == null) {
                            notMftIdSet.add(entrymaterialid.getLong("id"));
                            // Skipping here leaves a row with missing production info untouched,
                            // so its fields are not overwritten from a null record.
                            continue;
                        }
                        if (!isEquals(newMaterialMftInfo, entrymaterial)) {
                            // 关联基础数据并给字段赋值
                            entryData.set("entrymaterial", newMaterialMftInfo);
                            // Copies the production info fields into the row. The shared cacheMap
                            // means a warehouse referenced by many rows is looked up once.
                            setBomEntryValueByMft(entryData, newMaterialMftInfo, cacheMap);
                        }
                    }
                }

                DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
                // Unlike entry rows, copentry rows are not filtered by type; every row with a
                // material is checked.
                for (DynamicObject entryData : copentry) {
                    DynamicObject entrymaterialid = entryData.getDynamicObject("copentrymaterialid");
                    DynamicObject entrymaterial = entryData.getDynamicObject("copentrymaterial");
                    if (entrymaterialid != null) {
                        String keyString = orgId + "_" + entrymaterialid.getLong("id");
                        DynamicObject newMaterialMftInfo = orgMaterialMftMap.get(keyString);
                        if (isNeedCheckMftInfo && newMaterialMftInfo == null) {
                            notMftIdSet.add(entrymaterialid.getLong("id"));
                            continue;
                        }
                        if (!isEquals(newMaterialMftInfo, entrymaterial)) {
                            // 关联基础数据并给字段赋值
                            entryData.set("copentrymaterial", newMaterialMftInfo);
                            setBomCopEntryValueByMft(entryData, newMaterialMftInfo, cacheMap);
                        }
                    }
                }
                // Adds one error per bill naming every missing material number and the creation
                // org's name, which is empty when the bill has no createorg.
                if (!notMftIdSet.isEmpty()) {
                    String mnos = queryMaterialNumber(notMftIdSet);
                    String msg = String.format(ResManager.loadKDString("物料%1$s：在BOM创建组织%2$s下不存在可用且已审核的物料生产信息。",
                        "MFTBomSaveValidator_10", "mmc-fmm-opplugin"), mnos,
                        orgObj == null ? "" : orgObj.getString("name"));
                    this.addErrorMessage(obj, msg);
                }
            }
        }
    }

    private String queryMaterialNumber(Set<Long> matId){
        StringBuilder mnos = new StringBuilder();
        // Loads only the number field, through the cache, for all ids in one query.
        Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bd_material", "number",
            new QFilter[] {new QFilter("id", "in", matId)});
        for(Map.Entry<Object, DynamicObject> entrys : maps.entrySet()){
            // Each number is followed by a space. For example, ids whose numbers are M1 and M2
            // give "M1 M2 " in map order. Ids with no bd_material record are left out of the text.
            mnos.append(entrys.getValue().getString("number")).append(" ");
        }
        return mnos.toString();
    }

    /*
     * 是否需要校验
     * */
    private boolean isCheckMftInfo(DynamicObject bom) {
        DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(bom, "type");
        String purpose = MMCUtils.getDynamicObjectStringData(type, "purpose");
        // A null purpose yields false, so such BOMs are reset without being checked.
        return "A".equals(purpose) || "C".equals(purpose);
    }

    /**
     * Groups values by key. Because a Set drops duplicates, a material used in several rows of the
     * same org is queried only once.
     */
    private void addToMap(Map<Long, Set<Long>> map, Long key, Long value) {
        Set<Long> set = map.get(key);
        if (set == null) {
            set = new HashSet<>(16);
        }
        set.add(value);
        map.put(key, set);
    }

    private void resetMaterialMasterId(DynamicObject obj, String mftField, String matField) {
        // 物料未填充时，取物料生产信息的主档物料
        DynamicObject materialid = obj.getDynamicObject(matField);
        DynamicObject materialInfo = obj.getDynamicObject(mftField);
        // Fills the material only when it is empty and production info is present. An existing
        // material is never overwritten here, even if it differs from the production info's
        // masterid.
        if (materialid == null && materialInfo != null) {
            materialid = materialInfo.getDynamicObject("masterid");
            obj.set(matField, materialid);
        }
    }

    /**
     * 按主键比较两个对象，均为空视为相等
     *
     * @param objA
     * @param objB
     * @return
     */
    private boolean isEquals(DynamicObject objA, DynamicObject objB) {
        // One null and one non-null object count as different, which makes validate replace the
        // reference.
        return (objA == null && objB == null) || (objA != null && objB != null && Objects.equals(objA.getPkValue(), objB.getPkValue()));
    }

    private DynamicObject getWarehouseFromCache(DynamicObject entrywarehouse,
        Map<Object, DynamicObject> cacheMap) {
        // A null warehouse is returned unchanged. Otherwise the reference is swapped for the
        // warehouse loaded by the same primary key, taken from cacheMap when present or fetched
        // and stored there.
        DynamicObject newObject = entrywarehouse;
        if (entrywarehouse != null) {
            Object whId = entrywarehouse.getPkValue();
            newObject = cacheMap.get(whId);
            if (newObject == null) {
                newObject = WarehouseQueryHelper.getDataCacheByID(whId);
                cacheMap.put(whId, newObject);
            }
        }
        return newObject;
    }

    /**
     * 获取所有BOM里的物料ID
     */
    private Map<Long, Set<Long>> getMaterialIdSet() {
        // Reads the same entity array that validate iterates, so the gathered ids line up with the
        // bills processed later.
        ExtendedDataEntity[] objs = this.getDataEntities();
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(64);
        // With no entities the map stays empty, and validate then has no bills to check.
        if (objs != null && objs.length > 0) {
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                if (bom != null) {
                    DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
                    // Falls back to org 0, matching validate, so bills without createorg are
                    // grouped and looked up under the same key.
                    Long orgId = orgObj == null ? 0L : orgObj.getLong("id");
                    // Has to precede the read of materialid, so a header that holds only
                    // production info still contributes its master id to the query.
                    resetMaterialMasterId(bom, "material", "materialid");
                    DynamicObject materialid = bom.getDynamicObject("materialid");
                    if (materialid != null) {
                        addToMap(orgMaterialMap, orgId, materialid == null ? 0L : materialid.getLong("id"));
                    }
                    DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
                    for (DynamicObject entryData : entry) {
                        String entrytype = entryData.getString("entrytype");
                        if (!"A".equals(entrytype)) {
                            continue;
                        }
                        // Rows of other entry types are skipped before this point, so their empty
                        // material fields stay empty.
                        resetMaterialMasterId(entryData, "entrymaterial", "entrymaterialid");
                        DynamicObject entrymaterialid = entryData.getDynamicObject("entrymaterialid");
                        if (entrymaterialid != null) {
                            addToMap(orgMaterialMap, orgId, entrymaterialid == null ? 0L : entrymaterialid.getLong("id"));
                        }
                    }
                    DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
                    for (DynamicObject entryData : copentry) {
                        // Copentry rows get the same fill-in as entry rows, but without the entry
                        // type filter.
                        resetMaterialMasterId(entryData, "copentrymaterial", "copentrymaterialid");
                        DynamicObject entrymaterialid = entryData.getDynamicObject("copentrymaterialid");
                        if (entrymaterialid != null) {
                            addToMap(orgMaterialMap, orgId, entrymaterialid == null ? 0L : entrymaterialid.getLong("id"));
                        }
                    }
                }
            }
            return orgMaterialMap;

        }
        return orgMaterialMap;
    }

    /**
     * 主表字段赋值
     *
     * @param bom
     * @param materialMftInfo
     */
    private void setBomValueByMft(DynamicObject bom, DynamicObject materialMftInfo) {
    }

    /**
     * 子表字段赋值
     *
     * @param bomEntry
     * @param materialMftInfo
     */
    private void setBomEntryValueByMft(DynamicObject bomEntry, DynamicObject materialMftInfo, Map<Object, DynamicObject> cacheMap) {

        // 是否散装物料
        Boolean entryIsBulkMaterial = MMCUtils.getDynamicObjectBooleanData(materialMftInfo, "isbulkmaterial");
        bomEntry.set("entryisbulkmaterial", entryIsBulkMaterial);

        // 倒冲
        String entryIsBackFlush = MMCUtils.getDynamicObjectStringData(materialMftInfo, "isbackflush");
        bomEntry.set("entryisbackflush", entryIsBackFlush);

        // 领料方式
        String entryIssueMode = MMCUtils.getDynamicObjectStringData(materialMftInfo, "issuemode");
        bomEntry.set("entryissuemode", entryIssueMode);

        // A missing owner type is treated as "bos_org" before it is compared, ignoring case, with
        // the ORG owner type value.
        String entryOwnerType = bomEntry.getString("entryownertype");
        if (entryOwnerType == null) {
            entryOwnerType = "bos_org";
        }

        // 货主类型为组织
        if (StringUtils.equalsIgnoreCase(entryOwnerType, MFTBOMEntryOwnerTypeEnum.ORG.getValue())) {
            // 组织
            DynamicObject entrySupplyOrg = MMCUtils.getDynamicObjectDynamicObjectData(materialMftInfo, "supplyorgunitid");
            // The supply org comes from the production info record's supplyorgunitid.
            bomEntry.set("entrysupplyorg", entrySupplyOrg);
            // 仓库
            DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(materialMftInfo, "warehouse");
            // Swapped for the loaded warehouse so the isopenlocation check below reads the loaded
            // object.
            entrywarehouse = getWarehouseFromCache(entrywarehouse, cacheMap);
            bomEntry.set("entrywarehouse", entrywarehouse);
            // 库位仓库开启库位管理，则需要将生产信息中的默认库位带出
            boolean isUseLocal = MMCUtils.getDynamicObjectBooleanData(entrywarehouse, "isopenlocation");
            // The default location is copied only when the warehouse manages locations. Otherwise
            // it is cleared, so a location left over from an earlier warehouse cannot stay.
            if (isUseLocal) {
                DynamicObject entryLocation = MMCUtils.getDynamicObjectDynamicObjectData(materialMftInfo, "location");
                bomEntry.set("entrylocation", entryLocation);
            } else {
                bomEntry.set("entrylocation", null);
            }
        } else { // 货主类型不是组织
            // For owners other than the org type, the supply org, warehouse and location are all
            // cleared rather than copied.
            bomEntry.set("entrysupplyorg", null);
            bomEntry.set("entrywarehouse", null);
            bomEntry.set("entrylocation", null);
        }

        // 是否按工序调拨
        Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(materialMftInfo, "isstockallot");
        bomEntry.set("entryisstockalloc", entryIsStockAlloc);

        // 关键件=iskeypart照搬
        Boolean entryIsKey = MMCUtils.getDynamicObjectBooleanData(materialMftInfo, "iskeypart");
        bomEntry.set("entryiskey", entryIsKey);
        // 发料组织
        DynamicObject entryOutOrg = MMCUtils.getDynamicObjectDynamicObjectData(materialMftInfo, "outstorageunit");
        bomEntry.set("entryoutorg", entryOutOrg);
        // 发料仓库
        DynamicObject entryOutWarehouse = MMCUtils.getDynamicObjectDynamicObjectData(materialMftInfo, "outwarehouse");
        // The issuing warehouse goes through the same cache, so isopenlocation is read from the
        // loaded warehouse.
        entryOutWarehouse = getWarehouseFromCache(entryOutWarehouse, cacheMap);
        bomEntry.set("entryoutwarehouse", entryOutWarehouse);
        // 库位仓库开启库位管理，则需要将生产信息中的默认库位带出
        boolean isUseLocal = MMCUtils.getDynamicObjectBooleanData(entryOutWarehouse, "isopenlocation");
        // Same rule as the warehouse location: copy the default issuing location only when the
        // issuing warehouse manages locations, otherwise clear it.
        if (isUseLocal) {
            DynamicObject entryOutLocation = MMCUtils.getDynamicObjectDynamicObjectData(materialMftInfo, "outwarelocation");
            bomEntry.set("entryoutlocation", entryOutLocation);
        } else {
            bomEntry.set("entryoutlocation", null);
        }

        // 物料属性
        String entryMaterialAttr = MMCUtils.getDynamicObjectStringData(materialMftInfo, "materialattr");
        bomEntry.set("entrymaterialattr", entryMaterialAttr);
        // 是否跳级
        if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
            bomEntry.set("entryisjumplevel", Boolean.TRUE);
        } else if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
            bomEntry.set("entryisjumplevel", Boolean.FALSE);
        }
    }

    /**
     * copentry子表字段赋值
     *
     * @param bomCopEntry
     * @param materialMftInfo
     */
    private void setBomCopEntryValueByMft(DynamicObject bomCopEntry, DynamicObject materialMftInfo, Map<Object, DynamicObject> cacheMap) {

    }
}
