/*
 * Validates manufacturing BOMs when the operation key is save or submit, adding errors or warnings
 * to each data entity instead of throwing. validate first preloads replacement-material data for
 * the whole batch through getReplaceNoInfo and getGroupReplaceInfoMap. It then walks each BOM in
 * order: header checks on the BOM type and main material, co-product rows via copEntryValidate,
 * the replacement check, and finally each component row. Each component row passes through
 * entryMatVal, matAttrValidate, qtyEntryValidate and workstationEntryVal, plus inline version,
 * warehouse/location, option and duplicate checks. A blocking failure usually ends the row with
 * continue, so one row reports at most one of those blocking errors, and version-rule checks run
 * only on submit and never for the pdm_ecobom entity.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.math.BigDecimal;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.BOMReplaceNoInfoUtils;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Runs inside the platform's validation framework: getDataEntities, getOperateKey, entityKey and
 * addErrorMessage/addWarningMessage come from AbstractValidator, and the messages added here are
 * what block or warn the operation.
 */
public class MFTBOMSubmitValidator extends AbstractValidator{
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        // Read once per call and reused for every row's duplicate check and duplicate message.
        Map<String, String> extUniqueFields = BOMUniqueUtil.getParamExtUniqueFields();
        // Both maps start empty and are filled as side effects of getReplaceNoInfo. They are then
        // passed to checkReplaceInfos for every BOM, so the whole batch shares one lookup instead
        // of querying per BOM.
        Map<String, String> errorReplaceEntityMap = new HashMap<>(4);
        Map<String, DynamicObject> replaceEntityMap = new HashMap<>(4);
        // Must run before the loop: it reads every data entity in the batch, so replacement data
        // for all BOMs is fetched up front and keyed by organization id.
        Map<Long, Map<String, Set<DynamicObject>>> orgReplaceInfoMap = getReplaceNoInfo(replaceEntityMap, errorReplaceEntityMap);
        // 是否校验版本规则，仅提交时校验
        boolean isCheckVersionRule = "submit".equalsIgnoreCase(operate) && !"pdm_ecobom".equals(entityKey);
        // Any other operation key leaves the method without adding any message.
        if("submit".equalsIgnoreCase(operate) || "save".equalsIgnoreCase(operate)){
            // Metadata is only needed when building duplicate-row messages in
            // BOMUniqueUtil.buildErrorMessageInfo.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);

            for(ExtendedDataEntity obj:objs){
                DynamicObject bom = obj.getDataEntity();
                if(bom==null){
                    continue;
                }
                String bomNum = bom.getString("number");
                DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(bom, "type");
                // A BOM without a type gets no checks at all, since every later rule depends on
                // the type's purpose, version and config settings.
                if(type==null){
                    continue;
                }
                boolean isVersion = MMCUtils.getDynamicObjectBooleanData(type, "isversion");
                String purpose = MMCUtils.getDynamicObjectStringData(type,"purpose");
                DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(bom, "material");
                // For purposes A and C the main product is required. This error does not stop the
                // BOM, so processing goes on and may still end at the material null check below.
                if(("A".equals(purpose) || "C".equals(purpose)) && material==null){
                    addErrorMessage(obj, String.format(ResManager.loadKDString(
                            "提交失败：请先填写物料生产信息，BOM“：%s”产品编码对应生产信息为空。", 
                            "MFTBOMSubmitValidator_19", "mmc-fmm-opplugin"), bomNum)); 
                }
                // 存在materialid字段时以其为准
                if(bom.getDataEntityType().getProperties().containsKey("materialid")){
                    // When the entity has materialid, its value replaces the one read from
                    // material even if it is null. So a BOM with material filled but materialid
                    // empty passes the error above yet is skipped entirely below.
                    material = MMCUtils.getDynamicObjectDynamicObjectData(bom, "materialid");
                }
                // No main material means no further checks for this BOM, including co-products and
                // components.
                if(material==null){
                    continue;
                }
                String optionCtl = MMCUtils.getDynamicObjectStringData(bom, "optioncontrol");
                // Decided once per BOM and enforced on every component row later. It is true only
                // when configtype is A, the main material's configproperties is "3" and
                // optioncontrol is A.
                boolean isEntryOptTrue = false;
                String configproperties = material.getString("configproperties");
                String configType = type.getString("configtype");
                if("A".equals(configType)&&"3".equals(configproperties)
                        &&"A".equals(optionCtl)) {
                    isEntryOptTrue = true;
                }
                // BOM类型：用途=配置，配置方式=特征选配，可以控制主产品编码
                if("B".equals(purpose) && "B".equals(configType) && !"2".equals(configproperties)){

                    // This error and all remaining BOM checks are exclusive: when it is raised,
                    // the else branch is skipped, including every variant, version, co-product and
                    // component check.
                    String msg = ResManager.loadKDString(
                            "BOM类型.用途=配置，配置方式=特征选配，只能导入配置属性为配置件的产品编码。", 
                            "MFTBomSaveValidator_4", "mmc-fmm-opplugin");
                    addErrorMessage(obj, msg);
                          	
                } else {

                    // containsProperty guards material types that lack isvariant, so such
                    // materials are never treated as variants.
                    if(material.containsProperty("isvariant") && material.getBoolean("isvariant")){
                        String msg = String.format(ResManager.loadKDString(
                                "物料%1$s：变式物料不能作为BOM的主产品。", 
                                "MFTBomSaveValidator_38", "mmc-fmm-opplugin"), material.getString("number")); 
                        addErrorMessage(obj, msg);
                    }

                    // BOM类型定义的版本管理规则
                    DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(bom, "version");
                    // Fetched once per BOM and reused for the header version, the co-product
                    // versions and the component versions.
                    DynamicObject bomTypeRule = BOMUniqueUtil.getBomTypeDefVersionRule(type);
                    // On a mismatch the BOM gets one error and the loop moves to the next BOM.
                    // Co-products and components are not checked until the header version matches
                    // the type rule.
                    if(isCheckVersionRule && !BOMUniqueUtil.checkIsSameRule(bomTypeRule, version)){
                        DynamicObject versionRule = BOMUniqueUtil.getVersionRule(version);
                        addErrorMessage(obj, String.format(ResManager.loadKDString(
                                "提交失败：BOM“%1$s”的版本号对应的版本规则“%2$s”与BOM类型的版本规则“%3$s”不一致，请修改。", 
                                "MFTBOMSubmitValidator_22", "mmc-fmm-opplugin"), bomNum, versionRule.getString("number"), bomTypeRule.getString("number")));
                        continue;
                    }

                    //校验联副产品分录
                    DynamicObjectCollection copEntry = bom.getDynamicObjectCollection("copentry");
                    // Co-product errors are only added; they never stop the component checks
                    // below.
                    copEntryValidate(obj,copEntry,isCheckVersionRule,bomTypeRule);

                    //分录
                    Object entryObj = MMCUtils.getDynamicObjectData(bom, "entry");
                    // Starting from an empty collection lets a BOM whose entry value is missing or
                    // of another type run the component loop zero times.
                    DynamicObjectCollection entrys = new DynamicObjectCollection();
                    if(entryObj instanceof DynamicObjectCollection){
                        entrys = (DynamicObjectCollection)entryObj;
                    }
                    String checkRepeat = type.getString("checkrepeat");
                    String verifyDimension = type.getString("verifydimension");
                    // Created per BOM and handed to repeatEntryValidate for every row, so
                    // duplicate detection carries state across rows of the same BOM only.
                    Map<String,List<DynamicObject>> repeatEntryDataMap = new HashMap<>(16);
                    //替代料正确性校验
                    String errReplaceNoMsg = BOMReplaceNoInfoUtils.checkReplaceInfos(orgReplaceInfoMap,
                            bom, replaceEntityMap, errorReplaceEntityMap);
                    // An invalid replacement ends the checks of this BOM; the loop goes on to the
                    // next BOM.
                    if(StringUtils.isNotBlank(errReplaceNoMsg)) {
                        addErrorMessage(obj, errReplaceNoMsg);
                        continue;
                    }
                    // The index i is zero-based; every message shows i+1 as the row number.
                    for(int i = 0; i<entrys.size(); i++){
                        DynamicObject entry = entrys.get(i);
                        DynamicObject entrymaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
                        // For purposes A and C a missing component material is an error and ends
                        // that row. For other purposes the row is skipped silently at the null
                        // check below.
                        if(("A".equals(purpose) || "C".equals(purpose))  && entrymaterial==null){
                            addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "组件分录第%s行，组件编码对应物料生产信息为空，请维护物料生产信息。", 
                                    "MFTBOMSubmitValidator_20", "mmc-fmm-opplugin"), i+1)); 
                            continue;
                        }
                        // 存在entrymaterialid字段时以其为准
                        if(entry.getDataEntityType().getProperties().containsKey("entrymaterialid")){
                            // As for the header, entrymaterialid wins over entrymaterial even when
                            // it is empty.
                            entrymaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
                        }
                        if(entrymaterial==null){
                            continue;
                        }

                        // When present, the master record supplies the material-version flag and
                        // is the object checked by entryMatVal. Later checks on configproperties
                        // and isvariant still read entrymaterial itself.
                        Object entrymaterialMaster = MMCUtils.getDynamicObjectDynamicObjectData(entrymaterial, "masterid");
                        DynamicObject entrymaterialObj = entrymaterial;
                        if(entrymaterialMaster instanceof DynamicObject){
                            entrymaterialObj = (DynamicObject)entrymaterialMaster;
                        }
                        Boolean isenablematerialversion = MMCUtils.getDynamicObjectBooleanData(entrymaterialObj, "isenablematerialversion");
                        entryMatVal(obj,entrymaterialObj,purpose,i);


                        String entrymaterialattr = MMCUtils.getDynamicObjectStringData(entry, "entrymaterialattr");

                        // Purpose B rows skip the material-attribute rules. For other purposes, a
                        // false result ends the row before the quantity checks. matAttrValidate
                        // may also rewrite entryisjumplevel on the entry as a side effect.
                        if(!"B".equals(purpose)){
                            boolean retFlag = matAttrValidate(obj, entry, entrymaterial, entrymaterialattr, i);
                            if(!retFlag){
                                continue;
                            }
                        }

                        BigDecimal entryqtynumerator = MMCUtils.getDynamicObjectBigDecimalData(entry, "entryqtynumerator");
                        // True when the numerator is zero or negative. For example, 0 or -1 ends
                        // the row with an error, while 0.5 passes.
                        if(BigDecimal.ZERO.compareTo(entryqtynumerator)>=0){
                            addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "第%s行组件分录，用量分子必须大于0。", 
                                    "MFTBOMSubmitValidator_21", "mmc-fmm-opplugin"), i+1));
                            continue;
                        }
                        // Both checks only add messages and return nothing, so the row continues
                        // to the version checks even when they fail.
                        qtyEntryValidate(obj, entry, i);
                        workstationEntryVal(obj, entry, i);

                        DynamicObject entryversion = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
                        // A missing version is required when the component material enables
                        // material versions. Otherwise it is required when the BOM type enables
                        // versioning, except for purchased parts. Example: type isversion true,
                        // attribute purchased, no material versioning gives no error.
                        if(entryversion==null){
                            if(isenablematerialversion){
                                addErrorMessage(obj, String.format(ResManager.loadKDString(
                                        "组件分录第%s行，请填写“版本号”。",
                                        "MFTBOMSubmitValidator_28", "mmc-fmm-opplugin"), i + 1));
                                continue;
                            }else if(!MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entrymaterialattr)
                                    && isVersion){
                                addErrorMessage(obj, String.format(ResManager.loadKDString(
                                        "BOM类型开启版本管理，组件分录第%s行“版本号”必录。",
                                        "MFTBOMSubmitValidator_29", "mmc-fmm-opplugin"), i + 1));
                                continue;
                            }
                        }else {
                            // 校验版本号
                            if(isCheckVersionRule && !BOMUniqueUtil.checkIsSameRule(bomTypeRule, entryversion)){
                                DynamicObject versionRule = BOMUniqueUtil.getVersionRule(entryversion);
                                addErrorMessage(obj, String.format(ResManager.loadKDString(
                                        "提交失败：BOM“%1$s”的第“%2$s”行组件分录的版本号对应的版本规则“%3$s”与BOM类型的版本规则“%4$s”不一致，请修改。",
                                        "MFTBOMSubmitValidator_23", "mmc-fmm-opplugin"), bomNum, i+1, versionRule.getString("number"), bomTypeRule.getString("number")));
                                continue;
                            }
                        }

                        //发料仓库，仓位
                        DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrywarehouse");
                        DynamicObject entrylocation = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrylocation");
                        if(entrywarehouse!=null){
                            // The warehouse is reloaded from bd_warehouse to read isopenlocation
                            // and its location rows. This costs one query for each component row
                            // that has a warehouse.
                            entrywarehouse = BusinessDataServiceHelper.loadSingle(entrywarehouse.getPkValue(),"bd_warehouse");
                            Boolean isopenlocation =MMCUtils.getDynamicObjectBooleanData(entrywarehouse, "isopenlocation");
                            // If the warehouse uses locations and one is given, it must appear
                            // among the warehouse's entryentity locations, matched by primary key.
                            // A location-enabled warehouse with no location given falls into the
                            // else branch and passes, because entrylocation is null there.
                            if(isopenlocation && entrylocation!=null){

                                DynamicObjectCollection entryentitys = entrywarehouse.getDynamicObjectCollection("entryentity");
                                Boolean isLocationFound=Boolean.FALSE;
                                // Linear scan that stops at the first row whose location key
                                // equals the chosen one.
                                for(int j=0;j<entryentitys.size();j++){
                                    DynamicObject entryentity = entryentitys.get(j);
                                    DynamicObject location = MMCUtils.getDynamicObjectDynamicObjectData(entryentity, "location");
                                    if(entrylocation!=null && location!=null&& entrylocation.getPkValue().equals(location.getPkValue())){
                                        isLocationFound=Boolean.TRUE;
                                        break;
                                    }
                                }
                                if(!isLocationFound){
                                    addErrorMessage(obj, String.format(ResManager.loadKDString(
                                            "组件分录第%1$s行。默认发料仓库“%2$s”，不存在仓位“%3$s”。", 
                                            "MFTBOMSubmitValidator_24", "mmc-fmm-opplugin"), i+1,MMCUtils.getDynamicObjectStringData(entrywarehouse,"name"),MMCUtils.getDynamicObjectStringData(entrylocation,"name")));
                                    continue;
                                }
                            }else{
                                // Reached when the warehouse does not use locations or no location
                                // is given; only a filled location is an error.
                                if(entrylocation!=null){
                                    addErrorMessage(obj, String.format(ResManager.loadKDString(
                                            "组件分录第%s行,默认发料仓库未启用仓位,不能填写仓位。", 
                                            "MFTBOMSubmitValidator_5", "mmc-fmm-opplugin"), i+1));
                                    continue;
                                }
                            }
                        }else{
                            // A location with no issuing warehouse is an error too.
                            if(entrylocation!=null){
                                addErrorMessage(obj, String.format(ResManager.loadKDString(
                                        "组件分录第%s行,未填写默认发料仓库,不能填写仓位。", 
                                        "MFTBOMSubmitValidator_6", "mmc-fmm-opplugin"), i+1));
                                continue;
                            }
                        }
                        //调出仓库，调出仓位
                        DynamicObject entryoutwarehouse = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryoutwarehouse");
                        DynamicObject entryoutlocation = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryoutlocation");
                        if(entryoutwarehouse!=null){
                            entryoutwarehouse = BusinessDataServiceHelper.loadSingle(entryoutwarehouse.getPkValue(),"bd_warehouse");
                            Boolean isopenlocation =MMCUtils.getDynamicObjectBooleanData(entryoutwarehouse, "isopenlocation");
                            // The chosen transfer-out location must be listed on the reloaded
                            // warehouse's entryentity rows.
                            if(isopenlocation && entryoutlocation!=null){

                                DynamicObjectCollection entryentitys = entryoutwarehouse.getDynamicObjectCollection("entryentity");
                                Boolean isLocationFound=Boolean.FALSE;
                                for(int j=0;j<entryentitys.size();j++){
                                    DynamicObject entryentity = entryentitys.get(j);
                                    DynamicObject location = MMCUtils.getDynamicObjectDynamicObjectData(entryentity, "location");
                                    if(entryoutlocation!=null && location!=null&&entryoutlocation.getPkValue().equals(location.getPkValue())){
                                        isLocationFound=Boolean.TRUE;
                                        break;
                                    }
                                }
                                if(!isLocationFound){
                                    addErrorMessage(obj, String.format(ResManager.loadKDString(
                                            "组件分录第“%1$s”行，调出仓库“%2$s”,不存在仓位“%3$s”。", 
                                            "MFTBOMSubmitValidator_7", "mmc-fmm-opplugin"), i+1,MMCUtils.getDynamicObjectStringData(entryoutwarehouse,"name"),MMCUtils.getDynamicObjectStringData(entryoutlocation,"name")));
                                    continue;
                                }
                            }else{
                                if(entryoutlocation!=null){
                                    addErrorMessage(obj, String.format(ResManager.loadKDString(
                                            "组件分录第%s行,调出仓库未启用仓位,不能填写仓位。", 
                                            "MFTBOMSubmitValidator_8", "mmc-fmm-opplugin"), i+1));
                                    continue;
                                }
                            }
                        }else{
                            if(entryoutlocation!=null){
                                addErrorMessage(obj, String.format(ResManager.loadKDString(
                                        "组件分录第%s行,未填写调出仓库,不能填写仓位。", 
                                        "MFTBOMSubmitValidator_9", "mmc-fmm-opplugin"), i+1));
                                continue;
                            }
                        }
                        // 组件编码存在配置类数据
                        String entryConfigproperties = entrymaterial.getString("configproperties");
                        boolean opt = entry.getBoolean("opt");
                        if("3".equals(entryConfigproperties) && opt){
                            addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "组件第%1$s行物料%2$s：物料属性为特征件，只能为不可选。", 
                                    "MFTBOMSubmitValidator_25", "mmc-fmm-opplugin"), entry.getString("seq"), entrymaterial.getString("number")));
                        }
                        // Enforces the per-BOM flag computed before the loop, so every component
                        // of such a BOM must be optional.
                        if(isEntryOptTrue && !opt) {
                            addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "组件第%1$s行物料%2$s：组件选配的主产品为特征件且选项控制为单选时，组件必须为可选。", 
                                    "MFTBOMSubmitValidator_26", "mmc-fmm-opplugin"), entry.getString("seq"), entrymaterial.getString("number")));
                        }
                        if(entrymaterial.containsProperty("isvariant") && entrymaterial.getBoolean("isvariant")){
                            String msg = String.format(ResManager.loadKDString(
                                    "物料%1$s：变式物料不能作为BOM的组件。",
                                    "MFTBomSaveValidator_39", "mmc-fmm-opplugin"), entrymaterial.getString("number")); 
                            addErrorMessage(obj, msg);
                        }

                        //重复校验
                        if("A".equals(checkRepeat) || "pdm_ecobom".equals(entityKey) ){
                            continue;
                        }
                        // A non-null result is treated as a duplicate. Checkrepeat B turns it into
                        // a warning that does not block, C into an error, and any other value
                        // ignores it.
                        DynamicObject repeatRow = BOMUniqueUtil.repeatEntryValidate(verifyDimension,repeatEntryDataMap,entry,extUniqueFields);
                        if(repeatRow!=null && "B".equals(checkRepeat)){
                            String infoMsg = BOMUniqueUtil.buildErrorMessageInfo(verifyDimension, entry, checkRepeat, mainEntityType, extUniqueFields);
                            addWarningMessage(obj,infoMsg);
                        }else if(repeatRow!=null && "C".equals(checkRepeat)){
                            String infoMsg = BOMUniqueUtil.buildErrorMessageInfo(verifyDimension, entry, checkRepeat, mainEntityType, extUniqueFields);
                            addErrorMessage(obj,infoMsg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a map from org id to a map from key to replacement records, covering the whole batch.
     * getGroupReplaceInfoMap fills replaceEntityMap and replaceEntityToPkMap as side effects, and
     * those filled maps are then handed to queryReplaceNoInfo, so the call order matters.
     * errorReplaceEntityMap is passed through to queryReplaceNoInfo and later read by
     * checkReplaceInfos in validate.
     */
    private Map<Long, Map<String, Set<DynamicObject>>> getReplaceNoInfo(Map<String, DynamicObject> replaceEntityMap, Map<String, String> errorReplaceEntityMap
                                                                         ) {
        Map<Long, Map<String, Set<DynamicObject>>> orgReplaceInfoMap = new HashMap<>(4);
        Map<String, Set<Long>> replaceEntityToPkMap = new HashMap<>();
        Map<Long, Map<String, Set<String>>> orgReplaceMap = getGroupReplaceInfoMap(replaceEntityMap, replaceEntityToPkMap);
        // No grouped data yields an empty map, which validate still passes to checkReplaceInfos
        // for each BOM.
        if(orgReplaceMap==null || orgReplaceMap.isEmpty()){
            return orgReplaceInfoMap;
        }
        for (Map.Entry<Long, Map<String, Set<String>>> entrys : orgReplaceMap.entrySet()) {
            Long orgId = entrys.getKey();
            Map<String, Set<String>> entityToReplaceMap = entrys.getValue();
            // Organizations with no grouped keys get no entry at all.
            if(entityToReplaceMap==null || entityToReplaceMap.isEmpty()){
                continue;
            }
            Map<String, Set<DynamicObject>> entityReplaceNoDataMap = BOMReplaceNoInfoUtils.queryReplaceNoInfo(orgId,
                    entityToReplaceMap, replaceEntityMap, replaceEntityToPkMap, errorReplaceEntityMap);
            // Every processed org gets an entry, left empty when the query found nothing.
            Map<String, Set<DynamicObject>> typeToReplace = orgReplaceInfoMap.getOrDefault(orgId, new HashMap<>());
            if(!entityReplaceNoDataMap.isEmpty()){
                typeToReplace.putAll(entityReplaceNoDataMap);
            }
            orgReplaceInfoMap.put(orgId, typeToReplace);
        }
        return orgReplaceInfoMap;
    }

    /**
     * 获取分组后的替代数据
     * @return key:组织id，value：<单据类型编码，替代料集合>
     */
    private Map<Long, Map<String, Set<String>>> getGroupReplaceInfoMap(
                         Map<String, DynamicObject> entityReplaceEntity, Map<String, Set<Long>> replaceEntityToPkMap) {
        // Returns empty when the batch has no data entities, leaving entityReplaceEntity
        // untouched.
        Map<Long, Map<String, Set<String>>> orgReplaceMap = new HashMap<>(4);
        ExtendedDataEntity[] objs = this.getDataEntities();
        if(objs==null||objs.length<=0) {
            return orgReplaceMap;
        }
        Set<String> replaceEntityPks = new HashSet<>(4);
        for(ExtendedDataEntity obj:objs){
            DynamicObject bom = obj.getDataEntity();
            if(bom==null){
                continue;
            }
            // The shared key set, the returned map and replaceEntityToPkMap are passed for every
            // BOM, so all BOMs contribute to one grouping.
            BOMReplaceNoInfoUtils.assembleReplaceData(bom, replaceEntityPks, orgReplaceMap, replaceEntityToPkMap);
        }
        // One lookup for all BOMs in the batch instead of one per BOM; its result is copied into
        // the caller's map.
        Map<String, DynamicObject> replaceEntityMap = BOMReplaceNoInfoUtils.queryReplaceEntity(replaceEntityPks);
        if(!replaceEntityMap.isEmpty()){
            entityReplaceEntity.putAll(replaceEntityMap);
        }
        return orgReplaceMap;
    }

    //组件属性为配置件和特征件的校验
    private void entryMatVal(ExtendedDataEntity obj,DynamicObject entrymaterialObj,String purpose,int rowIndex){
        // configproperties is read only when the object's entity type is bd_material. For any
        // other type the value stays empty and no error is raised.
        String entityName = entrymaterialObj.getDataEntityType().getName();
        String configProperties = "";
        if("bd_material".equals(entityName)){
            configProperties = entrymaterialObj.getString("configproperties");
        }
        // 制造BOM的组件不能为配置件或特征件
        if (("2".equals(configProperties)||"3".equals(configProperties))&&"A".equals(purpose)){
            addErrorMessage(obj,String.format(ResManager.loadKDString("组件分录第%1$s行，制造BOM时，组件编码不能为配置件或特征件。","MFTBOMSubmitValidator_27", "mmc-fmm-opplugin"),rowIndex+1));
        }
    }

    /**
     * Checks that, per work center, the summed workentryqty over the component's workstation rows
     * never exceeds the component's entryqty. Totals are kept per work center id, so different
     * centers are not added together. Example: entryqty 10 with rows WC1 6, WC2 8, WC1 5 fails on
     * the third row, where WC1 reaches 11, while WC2 at 8 passes. Each error returns, so only the
     * first problem is reported.
     */
    private void workstationEntryVal(ExtendedDataEntity obj,DynamicObject entry,int rowIndex)
    {
        //组件数量
        BigDecimal entryQty=entry.getBigDecimal("entryqty");
        //工作中心分录
        DynamicObjectCollection workEntryCol=entry.getDynamicObjectCollection("workstationentry");
        // A missing workstation collection means no checks.
        if(workEntryCol==null)
        {
            return;
        }
        Map<String,BigDecimal> qtyMap=new HashMap<>(100);
        for(int i = 0; i<workEntryCol.size(); i++){
            DynamicObject workEntry = workEntryCol.get(i);
            DynamicObject workcenter = workEntry.getDynamicObject("workcenter");
            // A row without a work center ends the whole check for this component after one error.
            if(workcenter==null)
            {
                addErrorMessage(obj,String.format(ResManager.loadKDString(
                        "组件分录第%1$s行，请填写工作中心。",
                        "MFTBOMSubmitValidator_15", "mmc-fmm-opplugin"), rowIndex+1));
                return ;
            }
            BigDecimal workEntryQty = workEntry.getBigDecimal("workentryqty");
            String workcenterId = workcenter.getPkValue().toString();
            String workcenterNum = workcenter.getString("number");
            BigDecimal totalCount=qtyMap.get(workcenterId);
            if(totalCount==null)
            {
                // The first row of a center is compared alone; for example, 12 against entryqty 10
                // fails at once.
                if(workEntryQty.compareTo(entryQty)>0)
                {
                    addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行，工作中心"
                            + "[%2$s]数量总和大于组件数量，请重新配置。","MFTBOMSubmitValidator_10",
                            "mmc-fmm-opplugin"),rowIndex + 1,workcenterNum));
                    return ;
                }
                else
                {
                    qtyMap.put(workcenterId, workEntryQty);
                }
            }
            else
            {
                // Running total for this center, including the current row, compared against the
                // component quantity.
                BigDecimal count= totalCount.add(workEntryQty);
                if(count.compareTo(entryQty)>0)
                {
                    addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行，工作中心"
                            + "[%2$s]数量总和大于组件数量，请重新配置。","MFTBOMSubmitValidator_10",
                            "mmc-fmm-opplugin"),rowIndex + 1,workcenterNum));
                    return ;
                }
                else
                {
                    qtyMap.put(workcenterId, count);
                }
            }
        }
    }

    /**
     * Applies rules by material attribute and, as a side effect, writes entryisjumplevel on the
     * entry: false for purchased parts, true for phantom parts. Returns false only for
     * phantom-part violations, which makes validate skip the rest of that row. Other attributes
     * return true without any change.
     */
    public boolean matAttrValidate(ExtendedDataEntity obj, DynamicObject entry, DynamicObject entrymaterial, String entrymaterialattr,int i) {
        String entryQtyType = MMCUtils.getDynamicObjectStringData(entry, "entryqtytype");
        if(MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entrymaterialattr)){
            // 采购件不跳层
            Boolean entryisjumplevel=Boolean.FALSE;
            entry.set("entryisjumplevel", entryisjumplevel);
        }
        else if(MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entrymaterialattr)){
            // 虚拟件跳层，用量类型不能为阶梯
            Boolean entryisjumplevel=Boolean.TRUE;
            entry.set("entryisjumplevel", entryisjumplevel);
            // The step quantity type is checked before the setup rows, so a row failing both gets
            // only this message.
            if(StringUtils.equalsIgnoreCase(entryQtyType, MFTBOMEntryQtyTypeEnum.STEP.getValue())){
                addErrorMessage(obj, String.format(ResManager.loadKDString(
                        "组件分录第%s行，“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。", 
                        "MFTBOMSubmitValidator_11", "mmc-fmm-opplugin"), i+1));
                return false;
            }
            // 虚拟件不能设置安装位置
            DynamicObjectCollection setupentryCol = entry.getDynamicObjectCollection("setupentry");
            // Any setup row on a phantom part is an error; a null or empty collection passes.
            if(setupentryCol!=null && !setupentryCol.isEmpty()){
                addErrorMessage(obj, String.format(ResManager.loadKDString(
                        "第%s行组件分录的“物料属性”为“虚拟”，无法设置安装位置。", 
                        "MFTBOMSubmitValidator_12", "mmc-fmm-opplugin"), i+1));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks each co-product row against the header main material and the BOM type's version rule.
     * Errors here never stop the BOM's component checks. Rows whose copentrytype equals the
     * literal 10740 skip the joint-product, same-material and version-rule checks, but still need
     * a version when the material enables versioning.
     */
    public void copEntryValidate(ExtendedDataEntity obj,DynamicObjectCollection copEntry,boolean isCheckVersionRule,DynamicObject bomTypeRule){
        if(copEntry == null){
            return;
        }
        DynamicObject bill = obj.getDataEntity();
        DynamicObject matobj = bill.getDynamicObject("materialid");
        // matId stays 0 when the header has no materialid, so the same-material check then matches
        // only a co-product whose id is also 0.
        long matId = 0;
        if(matobj != null){
            matId = matobj.getLong("id");
        }
        for(int i=0;i<copEntry.size();i++){
            DynamicObject copEntryObj = copEntry.get(i);
            DynamicObject mftInfoObj = copEntryObj.getDynamicObject("copentrymaterial");
            // A row without a product ends its checks after one error.
            if(mftInfoObj == null){
                addErrorMessage(obj,String.format(ResManager.loadKDString("联副产品第%s行，产品编码为空，请填写产品编码。",
                        "MFTBOMSubmitValidator_30", "mmc-fmm-opplugin"),i+1));
                continue;
            }
            String isjointproduct = mftInfoObj.getString("isjointproduct");
            String copEntryType = copEntryObj.getString("copentrytype");
            // isjointproduct is compared as the string "false", so only that exact value triggers
            // this error. The error ends the row.
            if("false".equals(isjointproduct) && !"10740".equals(copEntryType)){
                addErrorMessage(obj,String.format(ResManager.loadKDString("联副产品第%s行，产品编码对应生产信息未开启联副产品。",
                        "MFTBOMSubmitValidator_13", "mmc-fmm-opplugin"),i+1));
                continue;
            }
            DynamicObject copEntryMatObj = copEntryObj.getDynamicObject("copentrymaterialid");
            if(copEntryMatObj != null){
                long copEntryMatId = copEntryMatObj.getLong("id");
                String copEntryMatNum = mftInfoObj.getString("number");
                // Compares record ids of the header materialid and the row's copentrymaterialid.
                if(matId == copEntryMatId && !"10740".equals(copEntryType)){
                    String msg = ResManager.loadKDString(
                            "产品编码“%s”不能和联副产品编码相同，请修改。", 
                            "MFTBOMSubmitValidator_38", "mmc-fmm-opplugin", 
                            new Object[]{copEntryMatNum});
                    addErrorMessage(obj, msg);
                }
            }

            // 校验版本号
            DynamicObject entryversion = copEntryObj.getDynamicObject("copentryversion");
            // A rule mismatch is checked only on submit, and only for rows that have a version and
            // a copentrytype other than 10740. A present version whose rule matches needs nothing
            // more.
            if(isCheckVersionRule && entryversion!=null&& !"10740".equals(copEntryType)
                    && !BOMUniqueUtil.checkIsSameRule(bomTypeRule, entryversion)){
                DynamicObject versionRule = BOMUniqueUtil.getVersionRule(entryversion);
                addErrorMessage(obj, String.format(ResManager.loadKDString(
                        "联副产品第“%1$s”行版本号对应的版本规则“%2$s”与BOM类型的版本规则“%3$s”不一致，请修改。",
                        "MFTBOMSubmitValidator_31", "mmc-fmm-opplugin"), i+1, versionRule.getString("number"), bomTypeRule.getString("number")));
            } else if(entryversion==null) {
                Boolean isenablematerialversion = MMCUtils.getDynamicObjectBooleanData(
                        mftInfoObj.getDynamicObject("masterid"),"isenablematerialversion");
                if(isenablematerialversion){
                    addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "联副产品分录第%s行，请填写“版本号”。",
                                    "MFTBOMSubmitValidator_32", "mmc-fmm-opplugin"), i+1));
                }
            }
        }
    }

    /**
     * Reports overlapping quantity steps for one component by comparing every pair of qtyentry
     * rows, which is quadratic in the row count. Two ranges overlap when each start is below the
     * other's end, so touching ranges are allowed. For example, 0–100 and 100–200 pass because 100
     * > 100 is false, while 0–100 and 50–150 fail. Each overlapping pair adds its own message, so
     * one row can report the same text several times.
     */
    public void qtyEntryValidate(ExtendedDataEntity obj,DynamicObject entry,int i){
        DynamicObjectCollection qtyentrys = entry.getDynamicObjectCollection("qtyentry");
        //用量数量分录校验，阶梯不能重叠
        for(int m= 0;m<qtyentrys.size();m++){
            DynamicObject qtyentry = qtyentrys.get(m);
            BigDecimal qtyentrybatchstartqty = MMCUtils.getDynamicObjectBigDecimalData(qtyentry, "qtyentrybatchstartqty");
            BigDecimal qtyentrybatchendqty = MMCUtils.getDynamicObjectBigDecimalData(qtyentry, "qtyentrybatchendqty");
            // Starting n at m+1 checks each unordered pair once and never compares a row with
            // itself.
            for(int n = m+1;n<qtyentrys.size();n++){
                DynamicObject qtyentry1 = qtyentrys.get(n);
                BigDecimal qtyentrybatchstartqty1 = MMCUtils.getDynamicObjectBigDecimalData(qtyentry1, "qtyentrybatchstartqty");
                BigDecimal qtyentrybatchendqty1 = MMCUtils.getDynamicObjectBigDecimalData(qtyentry1, "qtyentrybatchendqty");
                if(qtyentrybatchstartqty.compareTo(qtyentrybatchendqty1)<0 && qtyentrybatchendqty.compareTo(qtyentrybatchstartqty1)>0){
                    addErrorMessage(obj, String.format(ResManager.loadKDString(
                            "组件分录第%s行，对应阶梯用量出现重叠，请重新配置。", 
                            "MFTBOMSubmitValidator_14", "mmc-fmm-opplugin"), i+1));
                }
            }
        }
    }
}
