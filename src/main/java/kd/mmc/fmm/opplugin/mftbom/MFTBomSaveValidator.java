/*
 * Checks BOMs on save and attaches error or warning messages to each data entity instead of
 * stopping the batch. validate first calls getMaterialMftInfo, which uses getMaterialIdSet to
 * group, per creating org, the product and stock-component materials that need a production-info
 * lookup and to gather replace data. It then loads enabled, audited production-info records into a
 * map keyed "orgId_materialId". The per-BOM loop checks the main product, each component row and
 * each co-product row against the BOM type's purpose and configuration type. The replace maps from
 * the first phase feed BOMReplaceNoInfoUtils.checkReplaceInfos, so that phase must run before the
 * loop.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.util.BOMReplaceNoInfoUtils;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Framework validator: every check adds a message through addErrorMessage or addWarningMessage and
 * carries on, so one BOM can collect many messages in one save.
 */
public class MFTBomSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] objs = getDataEntities();
        // A null or empty batch gives no messages and skips the production-info and replace
        // queries entirely.
        if (objs == null || objs.length <= 0) {
            return;
        }
        // Extra uniqueness fields, passed both to the duplicate-row check and to the message that
        // describes a duplicate.
        Map<String, String> extUniqueFields = BOMUniqueUtil.getParamExtUniqueFields();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);

        // These three maps start empty and are filled as side effects of getMaterialMftInfo;
        // checkReplaceInfos later reads them for each BOM.
        Map<Long, Map<String, Set<DynamicObject>>> orgReplaceInfoMap = new HashMap<>(16);
        Map<String, String> errorReplaceEntityMap = new HashMap<>(4);
        Map<String, DynamicObject> replaceEntityMap = new HashMap<>(4);

        //通过BOM查询组织产品物料
        Map<String, DynamicObject> materialMftMap = getMaterialMftInfo(orgReplaceInfoMap, replaceEntityMap, errorReplaceEntityMap);
        // A BOM with no data entity, product material or BOM type is skipped without any message,
        // and its co-product rows are never checked.
        for (ExtendedDataEntity obj : objs) {
            DynamicObject bom = obj.getDataEntity();
            if (bom == null) {
                continue;
            }

            DynamicObject materialid = bom.getDynamicObject("materialid");
            if (materialid == null) {
                continue;
            }
            long matId = materialid.getLong("id");
            String matNum = materialid.getString("number");
            String configproperties = MMCUtils.getDynamicObjectStringData(materialid, "configproperties");

            DynamicObject type = bom.getDynamicObject("type");
            if (type == null) {
                continue;
            }
            String purpose = type.getString("purpose");
            String configtype = type.getString("configtype");

            DynamicObject materialInfo = bom.getDynamicObject("material");
            //bom创建组织
            DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
            // A missing creating org becomes 0, the same fallback getMaterialIdSet uses, so the
            // lookup keys in both phases match.
            Long orgId = orgObj == null ? 0L : orgObj.getLong("id");

            // hasMftInfo stays true for purpose B and for BOMs that already carry a "material"
            // reference; only A or C BOMs without it look in materialMftMap, e.g. org 100 and
            // material pk 200 look up "100_200", and a miss sets hasMftInfo to false.
            boolean hasMftInfo = true;
            if (("A".equals(purpose) || "C".equals(purpose)) && materialInfo == null) {
                if ("A".equals(purpose) || "C".equals(purpose)) {
                    String keyString = getMaterialOrgKey(orgId, materialid.getPkValue());
                    DynamicObject mft = materialMftMap.get(keyString);
                    hasMftInfo = (mft != null);
                }
            }

            DynamicObject createorg = bom.getDynamicObject("createorg");

            DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
            // Outside purposes A and B a configured code is accepted; for A or B it is rejected
            // whatever else the BOM holds.
            if (("A".equals(purpose) || "B".equals(purpose)) && configuredcode != null) {
                String msg = ResManager.loadKDString("BOM类型为制造或配置时不能录入配置号。"
                    , "MFTBomSaveValidator_9", "mmc-fmm-opplugin");
                this.addErrorMessage(obj, msg);
            }
            //产品物料校验是否为变式物料
            if (materialid.containsProperty("isvariant") && materialid.getBoolean("isvariant")) {
                String msg = String.format(ResManager.loadKDString("物料%1$s：变式物料不能作为BOM的主产品。"
                    , "MFTBomSaveValidator_38", "mmc-fmm-opplugin"), materialid.getString("number"));
                this.addErrorMessage(obj, msg);
            }
            // Purpose A requires the product's configuration property to be "" or "1", and also
            // reports a missing production record through hasMftInfo.
            if ("A".equals(purpose)) {//制造
                if (!"".equals(configproperties) && !"1".equals(configproperties)) {
                    String msg = ResManager.loadKDString("BOM类型.用途=制造，只能导入配置属性为空的产品编码。"
                        , "MFTBomSaveValidator_2", "mmc-fmm-opplugin");
                    this.addErrorMessage(obj, msg);
                }
                if (!hasMftInfo) {
                    String msg = String.format(ResManager.loadKDString("物料%1$s：在BOM创建组织%2$s下不存在可用且已审核的物料生产信息。"
                        , "MFTBomSaveValidator_10", "mmc-fmm-opplugin"), materialid.getString("number"), createorg == null ? "" : createorg.getString("name"));
                    this.addErrorMessage(obj, msg);
                }
            } else if ("B".equals(purpose)) {//配置
                // Under purpose B, config type A accepts "2" or "3" and config type B accepts only
                // "2"; any other config type adds no product-level rule.
                if ("A".equals(configtype)) {//配置方式-组件选配
                    if (!"2".equals(configproperties) && !"3".equals(configproperties)) {
                        String msg = ResManager
                            .loadKDString("BOM类型.用途=配置，配置方式=组件选配，只能导入配置属性为配置件或特征件的产品编码。"
                                , "MFTBomSaveValidator_3", "mmc-fmm-opplugin");
                        this.addErrorMessage(obj, msg);
                    }

                } else if ("B".equals(configtype)) {//配置方式-特征选配
                    if (!"2".equals(configproperties)) {
                        String msg = ResManager
                            .loadKDString("BOM类型.用途=配置，配置方式=特征选配，只能导入配置属性为配置件的产品编码。"
                                , "MFTBomSaveValidator_4", "mmc-fmm-opplugin");
                        this.addErrorMessage(obj, msg);
                    }
                }
            } else if ("C".equals(purpose)) {//订单
                if (!"2".equals(configproperties)) {
                    String msg = ResManager.loadKDString("BOM类型.用途=订单，只能导入配置属性为配置件的产品编码。"
                        , "MFTBomSaveValidator_5", "mmc-fmm-opplugin");
                    this.addErrorMessage(obj, msg);
                }
                if (!hasMftInfo) {
                    String msg = String.format(ResManager.loadKDString("物料%1$s：在BOM创建组织%2$s下不存在可用且已审核的物料生产信息。"
                        , "MFTBomSaveValidator_10", "mmc-fmm-opplugin"), materialid.getString("number"), createorg == null ? "" : createorg.getString("name"));
                    this.addErrorMessage(obj, msg);
                }
            }

            // isEntryOptTrue turns on only for a main product with property "3", config type A and
            // option control A; it then forces every stock component to be optional further down.
            boolean isEntryOptTrue = false;
            String optionCtl = bom.getString("optioncontrol");
            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            // The value read here is the main product's configuration property, not a component's,
            // so this block applies only when the product itself is "3".
            if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
                String entryConfigproperties = bom.getDynamicObject("materialid").getString("configproperties");
                if ("3".equals(entryConfigproperties)) {
                    if ("A".equals(configtype) && "A".equals(optionCtl)) {
                        isEntryOptTrue = true;
                    }
                    // Every row is checked here, including non-stock rows, because this loop runs
                    // before the entry-type filter below.
                    for (DynamicObject entryData : entry) {
                        String entryqtytype = entryData.getString("entryqtytype");
                        Boolean entryisjumplevel = entryData.getBoolean("entryisjumplevel");
                        if ("C".equals(entryqtytype) && entryisjumplevel) {
                            this.addErrorMessage(obj, String.format(ResManager
                                .loadKDString("组件第%s行：跳层件不能设置为阶梯。"
                                    , "MFTBomSaveValidator_25", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")})));
                        }
                        DynamicObject featureEntryMat = entryData.getDynamicObject("entrymaterialid");
                        if (featureEntryMat != null && "3".equals(featureEntryMat.getString("configproperties"))) {
                            //主产品为特征件时组件不能为特征件
                            this.addErrorMessage(obj, String.format(ResManager
                                .loadKDString("主产品为特征件时组件不能选择特征件，组件第%s行为特征件。"
                                    , "MFTBomSaveValidator_1", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")})));
                        }
                    }
                }
            }

            // 校验变式替代信息
            String errReplaceNoMsg = BOMReplaceNoInfoUtils.checkReplaceInfos(orgReplaceInfoMap, bom, replaceEntityMap, errorReplaceEntityMap);
            if (StringUtils.isNotBlank(errReplaceNoMsg)) {
                this.addErrorMessage(obj, errReplaceNoMsg);
            }
            //组件物料id
            Set<Long> entryMatSet = new HashSet<>(entry.size());
            //校验重复性
            String checkRepeat = type.getString("checkrepeat");
            String verifyDimension = type.getString("verifydimension");
            // A new map per BOM, so duplicate rows are found only inside one BOM's entries and
            // never across BOMs of the batch.
            Map<String, List<DynamicObject>> repeatEntryDataMap = new HashMap<>(16);

            for (DynamicObject entryData : entry) {
                //组件类型
                String entrytype = entryData.getString("entrytype");

                // An empty type is reported here; fieldMustInputVal treats it like stock, so the
                // same row may also get the missing component-code error.
                if (entrytype == null || "".equals(entrytype)) {
                    String msg = ResManager.loadKDString("组件第%s行:组件类型为空，请录入组件类型。"
                        , "MFTBomSaveValidator_20", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")});
                    this.addErrorMessage(obj, msg);
                }
                //组件用量类型为“库存”时，组件编码必填；
                //组件用量类型为“选项类”时，特征类必填；
                fieldMustInputVal(obj, entryData);

                // Only stock rows ("A") go through the material, purpose, optional and duplicate
                // checks below.
                if (!"A".equals(entrytype)) {
                    continue;
                }

                DynamicObject entryconfiguredcode = entryData.getDynamicObject("entryconfiguredcode");//子项配置号
                //组件物料
                DynamicObject entrymaterialid = entryData.getDynamicObject("entrymaterialid");

                // A stock row without a material was already reported by fieldMustInputVal, so it
                // is skipped here.
                if (entrymaterialid == null) {
                    continue;
                }

                //组件物料id
                long entryMatId = entrymaterialid.getLong("id");
                // A component equal to the product material is an error, but the row still goes
                // through the remaining checks.
                if (matId == entryMatId) {
                    String msg = ResManager.loadKDString("产品编码“%s”不能和组件编码相同，请修改。"
                        , "MFTBomSaveValidator_13", "mmc-fmm-opplugin", new Object[]{matNum});
                    this.addErrorMessage(obj, msg);
                }

                if (entrymaterialid.containsProperty("isvariant") && entrymaterialid.getBoolean("isvariant")) {
                    String msg = String.format(ResManager.loadKDString("物料%1$s：变式物料不能作为BOM的组件。"
                        , "MFTBomSaveValidator_39", "mmc-fmm-opplugin"), entrymaterialid.getString("number"));
                    this.addErrorMessage(obj, msg);
                }

                // Added even when this row already has errors, so the co-product comparison still
                // sees it.
                entryMatSet.add(entryMatId);
                DynamicObject entrymaterial = entryData.getDynamicObject("entrymaterial");

                // Same rule as hasMftInfo for the product: only A or C rows without an "entrymaterial"
                // reference need a production-info record in the creating org.
                boolean entryHasMftInfo = true;
                if (entrymaterial == null && ("A".equals(purpose) || "C".equals(purpose))) {
                    String keyString = getMaterialOrgKey(orgId, entrymaterialid.getPkValue());
                    DynamicObject mft = materialMftMap.get(keyString);
                    entryHasMftInfo = (mft != null);
                }
                String entryConfigproperties = entrymaterialid.getString("configproperties");
                // Component rules by purpose: A allows "" or "1" and no configured code; B with
                // config type B also allows "2"; C allows "", "1" or "2".
                if ("A".equals(purpose)) {//制造
                    if (!"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties)) {
                        String msg = ResManager
                            .loadKDString("组件第%s行:BOM类型.用途=制造，只能导入配置属性为空的组件编码。"
                                , "MFTBomSaveValidator_6", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")});
                        this.addErrorMessage(obj, msg);
                    }
                    if (entryconfiguredcode != null) {
                        String msg = ResManager
                            .loadKDString("组件第%s行:BOM类型为制造或配置时不能录入配置号。"
                                , "MFTBomSaveValidator_11", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")});
                        this.addErrorMessage(obj, msg);
                    }
                    if (!entryHasMftInfo) {
                        String msg = String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：物料在BOM创建组织%3$s下不存在可用且已审核的物料生产信息。"
                            , "MFTBomSaveValidator_12", "mmc-fmm-opplugin"), entryData.getString("seq"), entrymaterialid.getString("number"), createorg == null ? "" : createorg.getString("name"));
                        this.addErrorMessage(obj, msg);
                    }
                } else if ("B".equals(purpose)) {//配置
                    if ("B".equals(configtype)) {//配置方式-特征选配
                        if (!"2".equals(entryConfigproperties) && !"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties)) {
                            String msg = ResManager
                                .loadKDString("组件第%s行:BOM类型.用途=配置，配置方式=特征选配，只能导入配置属性为配置件或为空的组件编码。"
                                    , "MFTBomSaveValidator_7", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")});
                            this.addErrorMessage(obj, msg);
                        }
                    }
                    // Under purpose B a product with property "3" limits components to "" or "1",
                    // on top of the config-type rule above.
                    if ("3".equals(configproperties)) {
                        if (!"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties)) {
                            String msg = ResManager.loadKDString("第%s行：BOM类型.用途=配置，产品编码为特征件，组件编码只能为通用件。"
                                , "MFTBomSaveValidator_21", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")});
                            this.addErrorMessage(obj, msg);
                        }
                    }
                    if (entryconfiguredcode != null) {
                        String msg = ResManager
                            .loadKDString("组件第%s行：BOM类型为制造或配置时不能录入配置号。"
                                , "MFTBomSaveValidator_22", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")});
                        this.addErrorMessage(obj, msg);
                    }
                } else if ("C".equals(purpose)) {//订单
                    if (!"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties)
                        && !"2".equals(entryConfigproperties)) {
                        String msg = ResManager.loadKDString("组件第%s行:BOM类型.用途=订单，组件分录只能录入配置属性为配置件或空的物料。"
                            , "MFTBomSaveValidator_8", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")});
                        this.addErrorMessage(obj, msg);
                    }
                    if (!entryHasMftInfo) {
                        String msg = String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：物料在BOM创建组织%3$s下不存在可用且已审核的物料生产信息。"
                            , "MFTBomSaveValidator_12", "mmc-fmm-opplugin"), entryData.getString("seq"), entrymaterialid.getString("number"), createorg == null ? "" : createorg.getString("name"));
                        this.addErrorMessage(obj, msg);
                    }
                }

                boolean opt = entryData.getBoolean("opt");
                // A component with property "3" must not be optional, whatever the purpose.
                if ("3".equals(entryConfigproperties) && opt) {
                    this.addErrorMessage(obj, String.format(ResManager
                            .loadKDString("组件第%1$s行物料%2$s：物料属性为特征件，只能为不可选。"
                                , "MFTBomSaveValidator_23", "mmc-fmm-opplugin")
                        , entryData.getString("seq"), entrymaterialid.getString("number")));
                }

                if (isEntryOptTrue && !opt) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：组件选配的主产品为特征件且选项控制为单选时，组件必须为可选。"
                        , "MFTBomSaveValidator_24", "mmc-fmm-opplugin")
                        , entryData.getString("seq"), entrymaterialid.getString("number")));
                }
                // Check-repeat "A" or the pdm_ecobom entity turns off duplicate detection; this is
                // the last step of the loop body, so continue skips nothing else.
                if ("A".equals(checkRepeat) || "pdm_ecobom".equals(this.entityKey)) {
                    //不校验
                    continue;
                }
                // A non-null result is treated as a duplicate of this row under the chosen
                // verification dimension.
                DynamicObject repeatRow = BOMUniqueUtil.repeatEntryValidate(verifyDimension, repeatEntryDataMap, entryData, extUniqueFields);
                /*判断是否需要提示*/
                if (repeatRow != null && "B".equals(checkRepeat)) { //提示，不阻断
                    String infoMsg = BOMUniqueUtil.buildErrorMessageInfo(verifyDimension, entryData, checkRepeat, mainEntityType, extUniqueFields);
                    this.addWarningMessage(obj, infoMsg);
                } else if (repeatRow != null && "C".equals(checkRepeat)) {//组件验证
                    String infoMsg = BOMUniqueUtil.buildErrorMessageInfo(verifyDimension, entryData, checkRepeat, mainEntityType, extUniqueFields);
                    this.addErrorMessage(obj, infoMsg);
                }
            }
            DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
            // Runs after the entry loop because it needs the finished set of stock component ids.
            copEntryValidate(obj, materialid, copentry, entryMatSet);
        }
    }

    /**
     * Checks co-product rows against the product material and the stock component ids of the same
     * BOM; rows without a material are ignored.
     */
    private void copEntryValidate(ExtendedDataEntity obj, DynamicObject matObj, DynamicObjectCollection copentry, Set<Long> entryMatSet) {
        if (copentry == null || copentry.isEmpty()) {
            return;
        }
        long matId = matObj.getLong("id");
        for (int i = 0; i < copentry.size(); i++) {
            DynamicObject copEntryObj = copentry.get(i);
            DynamicObject copEntryMatObj = copEntryObj.getDynamicObject("copentrymaterialid");
            if (copEntryMatObj == null) {
                continue;
            }
            String copEntryType = copEntryObj.getString("copentrytype");

            long copEntryMatId = copEntryMatObj.getLong("id");
            String copEntryMatNum = copEntryMatObj.getString("number");
            // Only a row whose copentrytype is "10740" may reuse the product material; any other
            // type gets an error.
            if (matId == copEntryMatId) {
                if (!"10740".equals(copEntryType)) {
                    String msg = ResManager
                        .loadKDString("产品编码“%s”不能和联副产品编码相同，请修改。"
                            , "MFTBomSaveValidator_14", "mmc-fmm-opplugin", new Object[]{copEntryMatNum});
                    this.addErrorMessage(obj, msg);
                }
            }
            // A co-product matching any stock component is an error whatever its type, and a row
            // can get both errors.
            if (entryMatSet.contains(copEntryMatId)) {
                String msg = ResManager
                    .loadKDString("组件编码“%s”不能和联副产品编码相同，请修改。"
                        , "MFTBomSaveValidator_15", "mmc-fmm-opplugin", new Object[]{copEntryMatNum});
                this.addErrorMessage(obj, msg);
            }
        }
    }

    /***
     * 校验组件分录必录项
     */
    private void fieldMustInputVal(ExtendedDataEntity obj, DynamicObject entryObj) {
        // Option-class rows ("B") must have a feature type; every other value, including null or
        // empty, is handled as stock and must have a component material.
        String entrytype = entryObj.getString("entrytype");
        String seq = entryObj.getString("seq");
        if ("B".equals(entrytype)) {
            DynamicObject featuretypeObj = entryObj.getDynamicObject("featuretype");
            if (featuretypeObj == null) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件第“%1$s”行，用量类型为“选项类”，特征类字段必录"
                    , "MFTBomSaveValidator_16", "mmc-fmm-opplugin"), seq));
            }
        } else {//A库存
            DynamicObject entryMatObj = entryObj.getDynamicObject("entrymaterialid");
            if (entryMatObj == null) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件第“%1$s”行，用量类型为“库存”，组件编码字段必录"
                    , "MFTBomSaveValidator_17", "mmc-fmm-opplugin"), seq));
            }
        }
    }

    /**
     * Builds the shared lookup key as org id, underscore, material id; Object parameters let both
     * Long ids and pk values be used, e.g. 100 and 200 give "100_200".
     */
    private String getMaterialOrgKey(Object orgId, Object materialMasterId) {
        StringBuilder key = new StringBuilder();
        key.append(orgId);
        key.append("_");
        key.append(materialMasterId);
        return key.toString();
    }

    /**
     * 主产品、组件、分录订单组件
     * 物料在BOM创建组织下是否存在状态为已审核，启用为是的物料生产信息
     *
     * @param orgReplaceInfoMap   key：组织id
     * @param replaceEntityMap    替代no与实体映射
     */
    private Map<String, DynamicObject> getMaterialMftInfo(Map<Long, Map<String, Set<DynamicObject>>> orgReplaceInfoMap,
        Map<String, DynamicObject> replaceEntityMap, Map<String, String> errorReplaceEntityMap) {
        // Filled by getMaterialIdSet and then read per org: org to replace data, and replace
        // entity to pk ids.
        Map<Long, Map<String, Set<String>>> orgReplaceMap = new HashMap<>(4);
        Map<String, Set<Long>> replaceEntityToPkMap = new HashMap<>();
        Map<Long, Set<Long>> orgMaterialMap = getMaterialIdSet(orgReplaceMap, replaceEntityMap, replaceEntityToPkMap);
        Map<String, DynamicObject> mftMap = new HashMap<>(16);

        // With no materials collected, the method returns an empty map before any replace query,
        // so orgReplaceInfoMap stays empty.
        if (orgMaterialMap == null || orgMaterialMap.isEmpty()) {
            return mftMap;
        }

        for (Map.Entry<Long, Set<Long>> entrys : orgMaterialMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> materialMasterId = entrys.getValue();
            // Keeps only records for the collected masters that belong to the org, are enabled
            // ("1") and are audited ("C"), as the inline comments state.
            QFilter qFilter = new QFilter("masterid", "in", materialMasterId);
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));
            qFilter.and(new QFilter("enable", "=", "1"));//启用状态为是
            qFilter.and(new QFilter("status", "=", "C"));//已审核状态

            // Only id and masterid are loaded, which is all the key needs.
            Map<Object, DynamicObject> mftCacheMap = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "id,masterid", new QFilter[]{qFilter});
            if (mftCacheMap != null && !mftCacheMap.isEmpty()) {
                for (Map.Entry<Object, DynamicObject> mfts : mftCacheMap.entrySet()) {
                    DynamicObject mft = mfts.getValue();
                    // The key uses the record's masterid pk, so a lookup in validate hits only
                    // when the product or component pk equals that master id.
                    String keyString = getMaterialOrgKey(orgId, mft.getDynamicObject("masterid").getPkValue());
                    mftMap.put(keyString, mft);
                }
            }

            // Orgs with no replace data skip the replace query but keep their production records
            // already added above.
            Map<String, Set<String>> entityToReplaceMap = orgReplaceMap.get(orgId);
            if (entityToReplaceMap == null || entityToReplaceMap.isEmpty()) {
                continue;
            }
            Map<String, Set<DynamicObject>> typeReplaceNoDataMap = BOMReplaceNoInfoUtils.queryReplaceNoInfo(orgId, entityToReplaceMap, replaceEntityMap, replaceEntityToPkMap, errorReplaceEntityMap);
            // Merges into any replace data already stored for the org rather than replacing it.
            Map<String, Set<DynamicObject>> typeToReplace = orgReplaceInfoMap.getOrDefault(orgId, new HashMap<>());
            if (!typeReplaceNoDataMap.isEmpty()) {
                typeToReplace.putAll(typeReplaceNoDataMap);
            }
            orgReplaceInfoMap.put(orgId, typeToReplace);
        }
        return mftMap;
    }


    /**
     * 获取主产品、组件、分录订单组件map
     */
    private Map<Long, Set<Long>> getMaterialIdSet(Map<Long, Map<String, Set<String>>> orgReplaceMap,
        Map<String, DynamicObject> typeReplaceEntity, Map<String, Set<Long>> replaceEntityToPkMap) {
        // Reads the same data entities as validate, so both phases see the same BOMs in the same
        // order.
        ExtendedDataEntity[] objs = getDataEntities();
        if (objs == null || objs.length <= 0) {
            return new HashMap<>(16);
        }
        Set<String> replaceEntityPks = new HashSet<>(4);
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);

        for (ExtendedDataEntity obj : objs) {
            DynamicObject bom = obj.getDataEntity();
            if (bom == null) {
                continue;
            }
            DynamicObject materialid = bom.getDynamicObject("materialid");
            DynamicObject type = bom.getDynamicObject("type");
            if (type == null || materialid == null) {
                continue;
            }
            String purpose = type.getString("purpose");
            DynamicObject materialInfo = bom.getDynamicObject("material");

            DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
            Long orgId = orgObj == null ? 0L : orgObj.getLong("id");
            // One set per org, reused across BOMs, so all BOMs of an org share a single
            // production-info query.
            Set<Long> materialMasterIdSet = orgMaterialMap.get(orgId);
            if (materialMasterIdSet == null) {
                materialMasterIdSet = new HashSet<>(16);
            }

            // Only A and C BOMs without a "material" reference contribute their product, matching
            // the checks that later read the map.
            if ("A".equals(purpose) || "C".equals(purpose)) {
                if (materialInfo == null) {
                    materialMasterIdSet.add(materialid.getLong("id"));
                }
            }

            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            //组装替代物料、替代方式为变式替代的替代物料所在的bom map
            BOMReplaceNoInfoUtils.assembleReplaceData(bom, replaceEntityPks, orgReplaceMap, replaceEntityToPkMap);

            for (DynamicObject entryData : entry) {
                //组件类型
                String entrytype = entryData.getString("entrytype");
                if (!"A".equals(entrytype)) {
                    continue;
                }
                //组件物料
                DynamicObject entrymaterialid = entryData.getDynamicObject("entrymaterialid");
                if (entrymaterialid == null) {
                    continue;
                }
                DynamicObject entrymaterial = entryData.getDynamicObject("entrymaterial");
                // Component ids are added under the same rule validate uses to set entryHasMftInfo, so every
                // id that validate looks up was queried.
                if (entrymaterial == null && ("A".equals(purpose) || "C".equals(purpose))) {
                    materialMasterIdSet.add(entrymaterialid.getLong("id"));
                }

            }
            // The org is recorded even when its set stays empty, e.g. a batch of only purpose B
            // BOMs still gets a query per org.
            orgMaterialMap.put(orgId, materialMasterIdSet);

        }
        // Replace entities are fetched in one call for all collected pks after the loop and merged
        // into the caller's map.
        Map<String, DynamicObject> replaceEntityMap = BOMReplaceNoInfoUtils.queryReplaceEntity(replaceEntityPks);
        if (!replaceEntityMap.isEmpty()) {
            typeReplaceEntity.putAll(replaceEntityMap);
        }
        return orgMaterialMap;
    }
}
