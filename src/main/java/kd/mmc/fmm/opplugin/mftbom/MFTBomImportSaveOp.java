/*
 * Runs after BOM documents are saved through import or the Web API and normalizes derived fields
 * on the header, the component rows ("entry") and the co-product rows ("copentry"), then writes
 * the documents back. endOperationTransaction checks the two operate-option flags and hands every
 * entity to dealOtherFields. That method first runs one batch query per kind of lookup for all
 * documents: material master, feature type, manufacturing info per org, BOM version, BOM type, and
 * valid org-warehouse and warehouse-location pairs. It then walks each document, and the per-row
 * helpers only read those shared maps and sets. Keys are either primary keys or "a_b" strings, so
 * the builders and the readers must concatenate ids in the same order.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * @description bom导入保存操作插件 <br>
 */
public class MFTBomImportSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Registers the fields that later handlers read or write so that they are loaded on the
     * entities passed to endOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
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

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Each flag is read as a string with a default of "false", so only the exact text "true"
        // from either source enables the processing. An ordinary form save skips it entirely.
        String fromImport = this.operateOption.getVariableValue("importtag_of_datasource", "false");
        String fromApi = this.operateOption.getVariableValue("webapitag_of_datasource", "false");
        if ("true".equals(fromImport) || "true".equals(fromApi)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            if (dataEntities != null && dataEntities.length > 0) {
                // dealOtherFields returns every input entity, mutated in place and in input order,
                // so this list ends up holding all of them.
                List<DynamicObject> saveDatas = new ArrayList<>(128);
                List<DynamicObject> retData = dealOtherFields(dataEntities);
                if (!retData.isEmpty()) {
                    saveDatas.addAll(retData);
                }
                // Writes all adjusted documents back in one batch call rather than one call per
                // document.
                SaveServiceHelper.update(saveDatas.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * @description 其他字段处理
     */
    private List<DynamicObject> dealOtherFields(DynamicObject[] boms) {
        // Every lookup map is built once from all documents before the loop, so the number of
        // queries stays fixed however many documents or rows are imported. The loop then fixes the
        // header, calls dealEntryFields and then dealCopEntryField with the same maps, and
        // collects the document.
        List<DynamicObject> saveDatas = new ArrayList<>(boms.length);
        // 存储物料主数据对象信息
        Map<Object, DynamicObject> materialMasterMap = getMaterialMaster(boms);
        // 特征类型信息
        Map<Object, DynamicObject> featureTypeMap = getFeatureTypeMap(boms);
        // 存储物料生产信息
        Map<String, DynamicObject> materialMftMap = getMaterialMftInfo(boms);
        // BOM版本信息
        Map<Object, DynamicObject> bomVersionMap = getVersionMap(boms);
        // 仓库信息
        Set<String> orgWarehouseIdSet = getOrgWarehouseIdSet(boms);
        // 仓位信息
        Set<String> warehouseLocationIdSet = getWarehouseLocationIdSet(boms);
        // 查询BOM类型信息
        Map<Object, DynamicObject> bomTypeMap = getBOMTypeMap(boms);
        for (DynamicObject bom : boms) {
            // 获取主物料
            DynamicObject matObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "materialid");
            // 获取组织
            DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
            DynamicObject bomtype = MMCUtils.getDynamicObjectDynamicObjectData(bom, "type");
            // A missing create org falls back to 0, the same fallback getMaterialIdSet uses, so
            // the manufacturing-info keys still match, for example "0_200".
            Long orgId = (orgObj == null) ? 0L : orgObj.getLong("id");
            if (matObj != null) {
                // Swaps the header material for the bd_material record loaded with
                // configproperties and baseunit, which the unit lookup below needs.
                matObj = materialMasterMap.get(matObj.getPkValue());
                // 处理主物料的一些数据
                String keyString = getMaterialOrgKey(orgId, matObj.getPkValue());
                DynamicObject mft = materialMftMap.get(keyString);
                // Set to the manufacturing-info record of this org and material, or to null when
                // none passed the enable and status filter.
                bom.set("material", mft);
                DynamicObject baseunit = MMCUtils.getDynamicObjectDynamicObjectData(matObj, "baseunit");
                // The unit pk is parsed from its string form, and a missing unit gives 0. Both
                // qtybaseunit and qtybaseunit_id are set so the reference and its id agree.
                Long baseunitId = (baseunit == null) ? 0L : Long.parseLong(baseunit.getPkValue().toString());
                bom.set("qtybaseunit", baseunitId);
                bom.set("qtybaseunit_id", baseunitId);
            }
            // BOM版本处理
            DynamicObject version = bom.getDynamicObject("version");
            // The version is kept only if it belongs to the header material. It is first swapped
            // for the cached copy, which carries its material. If the version failed the
            // enable/status filter, the original reference is compared instead. For example, a
            // version of material 300 on a BOM for material 200 is cleared.
            if (version != null && matObj != null) {
                version = getNewDataFromMap(version, bomVersionMap);
                DynamicObject verMaterial = (version == null) ? null : version.getDynamicObject("material");
                if (verMaterial == null || !verMaterial.getPkValue().equals(matObj.getPkValue())) {
                    bom.set("version", null);
                }
            }
            // Stays false when the BOM has no type or its type was not loaded. In that case
            // headoutputpercent is left as imported, yet dealCopEntryField still zeroes every
            // co-product output percent.
            boolean bomTypeIsPercent = false;
            // bom类型
            if (bomtype != null) {
                Object pkValue = bomtype.getPkValue();
                DynamicObject dybomtype = bomTypeMap.get(pkValue);
                if (dybomtype != null) {
                    bomTypeIsPercent = dybomtype.getBoolean("ispercent");
                    // 若不允许百分比，产出百分比应该为100
                    if (!bomTypeIsPercent && bom.containsProperty("headoutputpercent")) {
                        // A type that does not allow percentages forces the header output to 100,
                        // and only when the entity has that property.
                        bom.set("headoutputpercent", 100);
                    }
                }
            }
            // 处理正式组件字段
            dealEntryFields(bom, materialMftMap, materialMasterMap, featureTypeMap, bomVersionMap, orgWarehouseIdSet, warehouseLocationIdSet);
            // 处理联副产品字段
            dealCopEntryField(bom, materialMftMap, bomVersionMap, materialMasterMap, bomTypeIsPercent);
            saveDatas.add(bom);
        }
        return saveDatas;
    }

    /**
     * Returns the cached, fully loaded copy keyed by the pk of oldData when one exists. Otherwise
     * it returns the original reference, and null input gives null. Callers therefore always get
     * something they can compare against, even for records filtered out of the cache.
     */
    private DynamicObject getNewDataFromMap(DynamicObject oldData, Map<Object, DynamicObject> cacheMap) {
        if (oldData != null) {
            DynamicObject newData = cacheMap.get(oldData.getPkValue());
            if (newData != null) {
                oldData = newData;
            }
        }
        return oldData;
    }

    /**
     * @description 处理正式组件字段
     */
    private void dealEntryFields(DynamicObject bom, Map<String, DynamicObject> materialMftMap, Map<Object, DynamicObject> materialMasterMap, Map<Object, DynamicObject> featureTypeMap, Map<Object, DynamicObject> bomVersionMap, Set<String> orgWarehouseIdSet, Set<String> warehouseLocationIdSet) {
        // The org's pk, or 0 without an org, forms the first half of the manufacturing-info key
        // for each material row.
        DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
        // 没有替代方案的替代编码
        Set<String> errorReplacementGroupNos = new HashSet<>(16);
        DynamicObjectCollection entrys = bom.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {

            String replacementGroupNo = entry.getString("entryreplacegroup");
            if (StringUtils.isNotBlank(replacementGroupNo)) {
                long replacementPlanId = entry.getLong("entryreplaceplan_id");
                if (replacementPlanId == 0) {
                    errorReplacementGroupNos.add(replacementGroupNo);
                }
            }

            // Resolved through the master map, which only holds type "A" rows, header materials
            // and co-product materials. For other row types the raw reference is kept.
            DynamicObject entrymatObj = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
            entrymatObj = getNewDataFromMap(entrymatObj, materialMasterMap);
            String entryType = entry.getString("entrytype");
            DynamicObject featureTypeObj = MMCUtils.getDynamicObjectDynamicObjectData(entry, "featuretype");
            DynamicObject entrybaseunit = MMCUtils.getDynamicObjectDynamicObjectData(entrymatObj, "baseunit");
            // Type "B" rows take their unit from the feature type's basicunit. Their material
            // references and ids are zeroed, and the material attribute and configproperties are
            // set to a single space. All other rows clear featuretype instead.
            if ("B".equals(entryType)) {
                featureTypeObj = getNewDataFromMap(featureTypeObj, featureTypeMap);
                entrybaseunit = MMCUtils.getDynamicObjectDynamicObjectData(featureTypeObj, "basicunit");
                entry.set("entrymaterial", 0L);
                entry.set("entrymaterial" + "_id", 0L);
                entry.set("entrymaterialid", 0L);
                entry.set("entrymaterialid" + "_id", 0L);
                entry.set("entrymaterialattr", " ");
                // 配置属性为空
                entry.set("configproperties", " ");
            } else {
                entry.set("featuretype", 0L);
                // 存储物料相关生产信息
                if (entrymatObj != null) {
                    // Manufacturing info is looked up by the document org plus the row material,
                    // matching the keys built from the org-material grouping.
                    String keyString = getMaterialOrgKey((orgObj == null) ? 0L : orgObj.getPkValue(), entrymatObj.getPkValue());
                    DynamicObject mft = materialMftMap.get(keyString);
                    // With no manufacturing record the attribute stays "", so none of the
                    // jump-level rules below change the imported value.
                    String entrymaterialAttr = "";
                    if (mft != null) {
                        entrymaterialAttr = MMCUtils.getDynamicObjectStringData(mft, "materialattr");
                    }
                    entry.set("entrymaterial", mft);
                    // 设置物料属性
                    entry.set("entrymaterialattr", entrymaterialAttr);
                    // 读取是否跳阶
                    String isJumpLevel = entry.getString("entryisjumplevel");
                    // 虚拟件跳阶为是
                    if (StringUtils.equalsIgnoreCase(entrymaterialAttr, MaterialAttrEnum.PHANTOMPART.getValue())) {
                        entry.set("entryisjumplevel", true);
                    }
                    // 采购件跳阶为否
                    if (StringUtils.equalsIgnoreCase(entrymaterialAttr, MaterialAttrEnum.PURCHASEDPART.getValue())) {
                        entry.set("entryisjumplevel", false);
                    }
                    // 自制件和委外加工件默认跳阶为否
                    if ((StringUtils.equalsIgnoreCase(entrymaterialAttr, MaterialAttrEnum.FABRICATEDPART.getValue()) ||
                            StringUtils.equalsIgnoreCase(entrymaterialAttr, MaterialAttrEnum.EXTERNALPROCESSINPART.getValue()))
                            && (isJumpLevel == null || "".equals(isJumpLevel))) {
                        entry.set("entryisjumplevel", false);
                    }
                }
            }
            // 同步配置属性（配置属性控制行）为物料的配置属性
            if (entrymatObj != null) {
                String configproperties = MMCUtils.getDynamicObjectStringData(entrymatObj, "configproperties");
                entry.set("configproperties", configproperties);
            }
            // 单位
            Long entrybaseunitId = 0L;
            if (entrybaseunit != null) {
                entrybaseunitId = MMCUtils.getDynamicObjectPK(entrybaseunit);
            }
            entry.set("entryunit", entrybaseunit);
            entry.set("entryunit" + "_id", entrybaseunitId);
            // 处理版本信息
            DynamicObject entryversion = entry.getDynamicObject("entryversion");
            // The same version rule as the header, checked against the row material: a version
            // that belongs to a different material, or whose material is unknown, is cleared.
            if (entryversion != null && entrymatObj != null) {
                entryversion = getNewDataFromMap(entryversion, bomVersionMap);
                DynamicObject verMaterial = (entryversion == null) ? null : entryversion.getDynamicObject("material");
                if (verMaterial == null || !verMaterial.getPkValue().equals(entrymatObj.getPkValue())) {
                    entry.set("entryversion", null);
                }
            }
            // 货主类型为组织时清空货主
            String entryownertype = entry.getString("entryownertype");
            // For owner type bos_org the owner reference is cleared, leaving the owner to be taken
            // from elsewhere.
            if ("bos_org".equals(entryownertype)) {
                entry.set("entryowner", null);
            }
            // 未勾选时清空超用组织、仓库、仓位
            boolean entryisstockalloc = entry.getBoolean("entryisstockalloc");
            // Clearing these before dealWarehouseAndLocation runs on the out fields means that
            // call sees a null org and keeps warehouse and location cleared.
            if (!entryisstockalloc) {
                entry.set("entryoutorg", null);
                entry.set("entryoutwarehouse", null);
                entry.set("entryoutlocation", null);
            }
            // 供应组织仓库逻辑
            dealWarehouseAndLocation(entry, "entrysupplyorg", "entrywarehouse", "entrylocation", orgWarehouseIdSet, warehouseLocationIdSet);
            // 超用组织仓库逻辑
            dealWarehouseAndLocation(entry, "entryoutorg", "entryoutwarehouse", "entryoutlocation", orgWarehouseIdSet, warehouseLocationIdSet);
            // 可选状态
            boolean opt = entry.getBoolean("opt");
            // A row that is not optional cannot be the preferred option.
            if (!opt) {
                entry.set("preferopt", false);
            }
            // 可选数量
            boolean qtyopt = entry.getBoolean("qtyopt");
            // Without quantity options, the min and max quantities are reset to zero.
            if (!qtyopt) {
                entry.set("minqtyopt", BigDecimal.ZERO);
                entry.set("maxqtyopt", BigDecimal.ZERO);
            }
        }
        if (!errorReplacementGroupNos.isEmpty()) {
            int index = 0;
            // Generates exactly one id per collected group. Ids are assigned in HashSet iteration
            // order, so which group gets which id is not fixed.
            long[] ids = ID.genLongIds(errorReplacementGroupNos.size());
            Map<String, Long> replacementMap = new HashMap<>(16);
            for (String errorReplacementGroupNo : errorReplacementGroupNos) {
                replacementMap.put(errorReplacementGroupNo, ids[index++]);
            }
            // A second pass is needed because the set of groups is complete only after every row
            // has been examined. Only rows whose group is in the map are touched.
            DynamicObjectCollection rows = bom.getDynamicObjectCollection("entry");
            for (DynamicObject row : rows) {
                String replacementGroupNo = row.getString("entryreplacegroup");
                if (StringUtils.isNotBlank(replacementGroupNo)) {
                    Long replacementPlanId = replacementMap.get(replacementGroupNo);
                    if (replacementPlanId != null) {
                        // Only the id field is written, and it overrides any plan id already on
                        // the row, including a non-zero one.
                        row.set("entryreplaceplan_id", replacementPlanId);
                    }
                }
            }
        }
    }

    /**
     * @description 组织、仓库、仓位的匹配处理
     */
    private void dealWarehouseAndLocation(DynamicObject entry, String orgFieldNumber, String warehouseFieldNumber, String locationFieldNumber, Set<String> orgWarehouseIdSet, Set<String> warehouseLocationIdSet) {
        // Validates one org-warehouse-location triple on a row in three steps. The warehouse is
        // kept only if the org-warehouse pair was found, for example "10_20" in orgWarehouseIdSet.
        // The warehouse is cleared when there is no org. The location is kept only if a warehouse
        // remains and the warehouse-location pair was found.
        DynamicObject entrysupplyorg = entry.getDynamicObject(orgFieldNumber);
        DynamicObject entrywarehouse = entry.getDynamicObject(warehouseFieldNumber);
        if ((entrysupplyorg != null) & (entrywarehouse != null)) {
            // The key is built from pk values in the same "org_warehouse" order getOrgWarehouseIdSet
            // uses.
            String keyString = entrysupplyorg.getPkValue() + "_" + entrywarehouse.getPkValue();
            if (!orgWarehouseIdSet.contains(keyString)) {
                entry.set(warehouseFieldNumber, null);
                entrywarehouse = null;
            }
        }
        if (entrysupplyorg == null) {
            entry.set(warehouseFieldNumber, null);
            entrywarehouse = null;
        }
        DynamicObject entrylocation = entry.getDynamicObject(locationFieldNumber);
        // A location cannot outlive its warehouse, so it is cleared whenever the warehouse is
        // missing or was just cleared.
        if (entrywarehouse == null) {
            entry.set(locationFieldNumber, null);
            entrylocation = null;
        } else if (entrylocation != null) {
            String keyString = entrywarehouse.getPkValue() + "_" + entrylocation.getPkValue();
            if (!warehouseLocationIdSet.contains(keyString)) {
                entry.set(locationFieldNumber, null);
                entrylocation = null;
            }
        }
    }

    /**
     * @description 处理联副产品字段
     */
    private void dealCopEntryField(DynamicObject bom, Map<String, DynamicObject> materialMftMap, Map<Object, DynamicObject> bomVersionMap, Map<Object, DynamicObject> materialMasterMap, boolean bomTypeIsPercent) {
        // Applies the header-style rules to each co-product row. It sets manufacturing info by org
        // and material, zeroes output percent when percentages are not allowed, takes the unit
        // from the material, and clears a version that belongs to another material.
        DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
        DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
        for (DynamicObject copentry : copentrys) {
            DynamicObject copEntryMatObj = MMCUtils.getDynamicObjectDynamicObjectData(copentry, "copentrymaterialid");
            // Co-product materials were included in getMaterialMaster, so the resolved record
            // carries baseunit.
            copEntryMatObj = getNewDataFromMap(copEntryMatObj, materialMasterMap);
            if (copEntryMatObj != null) {
                String keyString = getMaterialOrgKey((orgObj == null) ? 0L : orgObj.getPkValue(), copEntryMatObj.getPkValue());
                DynamicObject mft = materialMftMap.get(keyString);
                copentry.set("copentrymaterial", mft);
            }
            // 若BOM类型不允许百分比，联副产品产出率就是0
            if (!bomTypeIsPercent && copentry.containsProperty("outputpercent")) {
                copentry.set("outputpercent", 0);
            }
            DynamicObject copEntryBaseUnit = MMCUtils.getDynamicObjectDynamicObjectData(copEntryMatObj, "baseunit");
            // 单位
            Long entrybaseunitId = 0L;
            if (copEntryBaseUnit != null) {
                entrybaseunitId = MMCUtils.getDynamicObjectPK(copEntryBaseUnit);
            }
            // The reference and the id field are both set, so an unresolved unit gives null and 0.
            copentry.set("copentryunit", copEntryBaseUnit);
            copentry.set("copentryunit" + "_id", entrybaseunitId);
            // 处理版本信息
            DynamicObject copentryversion = copentry.getDynamicObject("copentryversion");
            if (copentryversion != null && copEntryMatObj != null) {
                // Same rule as the header version: it falls back to the original reference when
                // the version is not in the enabled, status C cache.
                copentryversion = getNewDataFromMap(copentryversion, bomVersionMap);
                DynamicObject verMaterial = (copentryversion == null) ? null : copentryversion.getDynamicObject("material");
                if (verMaterial == null || !verMaterial.getPkValue().equals(copEntryMatObj.getPkValue())) {
                    copentry.set("copentryversion", null);
                }
            }
        }
    }

    /**
     * Concatenates the values' string forms. For example, org 100 and material 200 give "100_200",
     * and a missing org gives "0_200".
     */
    private String getMaterialOrgKey(Object orgId, Object materialMasterId) {
        return orgId + "_" + materialMasterId;
    }

    /**
     * @description 获取物料相关生产信息
     */
    private Map<String, DynamicObject> getMaterialMftInfo(DynamicObject[] boms) {
        // Issues one query per org. Each query limits bd_materialmftinfo to the org's material
        // ids, to that org's base-data visibility filter, and to enable 1 and status C. Results
        // are keyed by org and the pk of masterid, which is the same material pk used in lookups.
        // If two records share a masterid for one org, the later one in the map's iteration wins.
        Map<Long, Set<Long>> orgMaterialMap = getMaterialIdSet(boms);
        Map<String, DynamicObject> mftMap = new HashMap<>(16);
        if (orgMaterialMap.isEmpty()) {
            return mftMap;
        }
        for (Map.Entry<Long, Set<Long>> entrys : orgMaterialMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> materialMasterId = entrys.getValue();
            QFilter qFilter = new QFilter("masterid", "in", materialMasterId);
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            Map<Object, DynamicObject> mftCacheMap = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "id,masterid,mftunit,materialattr", new QFilter[]{qFilter});
            if (mftCacheMap != null && !mftCacheMap.isEmpty()) {
                for (Map.Entry<Object, DynamicObject> mfts : mftCacheMap.entrySet()) {
                    DynamicObject mft = mfts.getValue();
                    String keyString = getMaterialOrgKey(orgId, mft.getDynamicObject("masterid").getPkValue());
                    mftMap.put(keyString, mft);
                }
            }
        }
        return mftMap;
    }

    /**
     * Creates the set on the first use of a key. Re-putting an existing set is harmless because it
     * is the same instance.
     */
    private void addToLongMap(Long key, Long value, Map<Long, Set<Long>> map) {
        Set<Long> idSet = map.get(key);
        if (idSet == null) {
            idSet = new HashSet<>(16);
        }
        idSet.add(value);
        map.put(key, idSet);
    }

    /**
     * @description 获取组织-物料 对应关系
     */
    private Map<Long, Set<Long>> getMaterialIdSet(DynamicObject[] boms) {
        // Groups header, component and co-product material ids by the document org, with 0 when no
        // org is set. Unlike getMaterialMaster, it includes component rows of every type.
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
        if (boms == null || boms.length < 1) {
            return orgMaterialMap;
        }
        for (DynamicObject bom : boms) {
            DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
            Long orgId = (orgObj == null) ? 0L : orgObj.getLong("id");
            // 正式组件
            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            for (DynamicObject entryData : entry) {
                DynamicObject entrymaterialid = entryData.getDynamicObject("entrymaterialid");
                if (entrymaterialid != null) {
                    addToLongMap(orgId, entrymaterialid.getLong("id"), orgMaterialMap);
                }
            }
            // 主物料
            DynamicObject materialid = bom.getDynamicObject("materialid");
            if (materialid != null) {
                addToLongMap(orgId, materialid.getLong("id"), orgMaterialMap);
            }
            // 联副产品
            DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
            for (DynamicObject copentryData : copentry) {
                DynamicObject copentrymaterialidObj = copentryData.getDynamicObject("copentrymaterialid");
                if (copentrymaterialidObj != null) {
                    addToLongMap(orgId, copentrymaterialidObj.getLong("id"), orgMaterialMap);
                }
            }
        }
        return orgMaterialMap;
    }

    /**
     * @description 批量获取物料主数据
     */
    private Map<Object, DynamicObject> getMaterialMaster(DynamicObject[] boms) {
        // Collects material ids from type "A" component rows, headers and co-products into one
        // set. It loads them in a single cached query keyed by pk. An empty set returns an empty
        // map without querying.
        Map<Object, DynamicObject> dataMap = new HashMap<>(16);
        if (boms == null || boms.length < 1) {
            return dataMap;
        }
        Set<Long> matSet = new HashSet<>(64);
        for (DynamicObject bom : boms) {
            // 正式组件
            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            for (DynamicObject entryData : entry) {
                String entrytype = entryData.getString("entrytype");
                if (!"A".equals(entrytype)) {
                    continue;
                }
                DynamicObject entrymaterialid = entryData.getDynamicObject("entrymaterialid");
                if (entrymaterialid == null) {
                    continue;
                }
                matSet.add(entrymaterialid.getLong("id"));
            }
            // 主物料
            DynamicObject materialid = bom.getDynamicObject("materialid");
            if (materialid != null) {
                matSet.add(materialid.getLong("id"));
            }
            // 联副产品
            DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
            for (DynamicObject copentryData : copentry) {
                DynamicObject copentrymaterialidObj = copentryData.getDynamicObject("copentrymaterialid");
                if (copentrymaterialidObj == null) {
                    continue;
                }
                matSet.add(copentrymaterialidObj.getLong("id"));
            }
        }
        if (matSet.isEmpty()) {
            return dataMap;
        }
        QFilter filter = new QFilter("id", "in", matSet);
        dataMap = BusinessDataServiceHelper.loadFromCache("bd_material", "id,configproperties,baseunit", new QFilter[]{filter});
        return dataMap;
    }

    /**
     * @description 批量获取特征类型
     */
    private Map<Object, DynamicObject> getFeatureTypeMap(DynamicObject[] boms) {
        // Collects feature types from every component row regardless of row type. Only type "B"
        // rows read the map back.
        Map<Object, DynamicObject> dataMap = new HashMap<>(16);
        if (boms == null || boms.length < 1) {
            return dataMap;
        }
        Set<Long> idSet = new HashSet<>(64);
        for (DynamicObject bom : boms) {
            // 正式组件
            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            for (DynamicObject entryData : entry) {
                DynamicObject featuretype = entryData.getDynamicObject("featuretype");
                if (featuretype != null) {
                    idSet.add(featuretype.getLong("id"));
                }
            }
        }
        if (idSet.isEmpty()) {
            return dataMap;
        }
        QFilter filter = new QFilter("id", "in", idSet);
        dataMap = BusinessDataServiceHelper.loadFromCache("mpdm_featuretype", "id,basicunit", new QFilter[]{filter});
        return dataMap;
    }

    /**
     * Loads only ispercent for each distinct BOM type. dealOtherFields reads it to fix header and
     * co-product output percentages.
     */
    private Map<Object, DynamicObject> getBOMTypeMap(DynamicObject[] boms) {
        Map<Object, DynamicObject> dataMap = new HashMap<>(16);
        if (boms == null || boms.length < 1) {
            return dataMap;
        }
        Set<Long> idSet = new HashSet<>(64);
        for (DynamicObject bom : boms) {
            DynamicObject bomtype = MMCUtils.getDynamicObjectDynamicObjectData(bom, "type");
            if (bomtype != null) {
                idSet.add(bomtype.getLong("id"));
            }
        }
        if (idSet.isEmpty()) {
            return dataMap;
        }
        QFilter filter = new QFilter("id", "in", idSet);
        dataMap = BusinessDataServiceHelper.loadFromCache("mpdm_bomtype", "id,ispercent", new QFilter[]{filter});
        return dataMap;
    }

    /**
     * @description BOM 版本信息
     */
    private Map<Object, DynamicObject> getVersionMap(DynamicObject[] boms) {
        // Gathers version ids from components, headers and co-products and loads those with enable
        // 1 and status C. Versions that fail the filter are simply absent, and getNewDataFromMap
        // then falls back to the document's own reference.
        Map<Object, DynamicObject> dataMap = new HashMap<>(16);
        if (boms == null || boms.length < 1) {
            return dataMap;
        }
        Set<Long> idSet = new HashSet<>(64);
        for (DynamicObject bom : boms) {
            // 正式组件
            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            for (DynamicObject entryData : entry) {
                DynamicObject entryversion = entryData.getDynamicObject("entryversion");
                if (entryversion == null) {
                    continue;
                }
                idSet.add(entryversion.getLong("id"));
            }
            // 主版本
            DynamicObject version = bom.getDynamicObject("version");
            if (version != null) {
                idSet.add(version.getLong("id"));
            }
            // 联副产品
            DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
            for (DynamicObject copentryData : copentry) {
                DynamicObject copentryversion = copentryData.getDynamicObject("copentryversion");
                if (copentryversion == null) {
                    continue;
                }
                idSet.add(copentryversion.getLong("id"));
            }
        }
        if (idSet.isEmpty()) {
            return dataMap;
        }
        QFilter qFilter = new QFilter("id", "in", idSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        dataMap = BusinessDataServiceHelper.loadFromCache("bd_bomversion_new", "id,material,type", new QFilter[]{qFilter});
        return dataMap;
    }

    /**
     * @description 获取仓库信息
     */
    private Set<String> getOrgWarehouseIdSet(DynamicObject[] boms) {
        // Returns the "org_warehouse" pairs that exist in im_warehousesetup with initstatus and
        // startstatus B. Org ids and warehouse ids are queried as two independent lists, so the
        // result can contain pairs no row uses. That is harmless because lookups test exact pairs.
        Set<String> matchIdSet = new HashSet<>(64);
        if (boms == null || boms.length < 1) {
            return matchIdSet;
        }
        Set<Long> warehouseIdSet = new HashSet<>(16);
        Set<Long> orgIdSet = new HashSet<>(16);
        for (DynamicObject bom : boms) {
            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            // 正式组件
            for (DynamicObject entryData : entry) {
                DynamicObject entrysupplyorg = entryData.getDynamicObject("entrysupplyorg");
                DynamicObject entrywarehouse = entryData.getDynamicObject("entrywarehouse");
                if ((entrysupplyorg != null) & (entrywarehouse != null)) {
                    orgIdSet.add(entrysupplyorg.getLong("id"));
                    warehouseIdSet.add(entrywarehouse.getLong("id"));
                }
                DynamicObject entryoutorg = entryData.getDynamicObject("entryoutorg");
                DynamicObject entryoutwarehouse = entryData.getDynamicObject("entryoutwarehouse");
                if ((entryoutorg != null) & (entryoutwarehouse != null)) {
                    orgIdSet.add(entryoutorg.getLong("id"));
                    warehouseIdSet.add(entryoutwarehouse.getLong("id"));
                }
            }
        }
        // When no row has both an org and a warehouse, the empty set is returned and no query
        // runs. In that case no row has a warehouse that could survive validation anyway.
        if (orgIdSet.isEmpty() || warehouseIdSet.isEmpty()) {
            return matchIdSet;
        }
        QFilter qfilter = new QFilter("org", "in", orgIdSet);
        qfilter.and(new QFilter("warehouse", "in", warehouseIdSet));
        qfilter.and(new QFilter("initstatus", "=", "B"));
        qfilter.and(new QFilter("startstatus", "=", "B"));
        DynamicObjectCollection warehouseColl = QueryServiceHelper.query("im_warehousesetup", "warehouse,org", new QFilter[]{qfilter});
        for (DynamicObject warehouse : warehouseColl) {
            matchIdSet.add(warehouse.getLong("org") + "_" + warehouse.getLong("warehouse"));
        }
        return matchIdSet;

    }

    /**
     * @description 仓位信息处理
     */
    private Set<String> getWarehouseLocationIdSet(DynamicObject[] boms) {
        // Returns "warehouse_location" pairs from the location entries of bd_warehouse, limited to
        // warehouses with locations enabled, enable 1 and status C. Each result row is one
        // warehouse-location combination.
        Set<String> matchIdSet = new HashSet<>(64);
        if (boms == null || boms.length < 1) {
            return matchIdSet;
        }
        Set<Long> warehouseIdSet = new HashSet<>(16);
        Set<Long> locationIdSet = new HashSet<>(16);
        for (DynamicObject bom : boms) {
            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            // 正式组件
            for (DynamicObject entryData : entry) {
                DynamicObject entrylocation = entryData.getDynamicObject("entrylocation");
                DynamicObject entrywarehouse = entryData.getDynamicObject("entrywarehouse");
                if ((entrylocation != null) & (entrywarehouse != null)) {
                    locationIdSet.add(entrylocation.getLong("id"));
                    warehouseIdSet.add(entrywarehouse.getLong("id"));
                }
                DynamicObject entryoutlocation = entryData.getDynamicObject("entryoutlocation");
                DynamicObject entryoutwarehouse = entryData.getDynamicObject("entryoutwarehouse");
                if ((entryoutlocation != null) & (entryoutwarehouse != null)) {
                    locationIdSet.add(entryoutlocation.getLong("id"));
                    warehouseIdSet.add(entryoutwarehouse.getLong("id"));
                }
            }
        }
        // Without any row carrying both a warehouse and a location, nothing is queried and every
        // supplied location will be cleared.
        if (locationIdSet.isEmpty() || warehouseIdSet.isEmpty()) {
            return matchIdSet;
        }
        QFilter qfilter = new QFilter("id", "in", warehouseIdSet);
        qfilter.and(new QFilter("entryentity.location", "in", locationIdSet));
        qfilter.and(new QFilter("isopenlocation", "=", true));
        qfilter.and(new QFilter("enable", "=", "1"));
        qfilter.and(new QFilter("status", "=", "C"));
        DynamicObjectCollection locationColl = QueryServiceHelper.query("bd_warehouse", "id,entryentity.location location", new QFilter[]{qfilter});
        for (DynamicObject location : locationColl) {
            matchIdSet.add(location.getLong("id") + "_" + location.getLong("location"));
        }
        return matchIdSet;
    }
}
