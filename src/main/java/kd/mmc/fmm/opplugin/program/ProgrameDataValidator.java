package kd.mmc.fmm.opplugin.program;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.business.pdm.service.MFTBomValidateBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.common.util.DateCommonUtils;

/**
 * 配方数据校验
 */
public class ProgrameDataValidator extends AbstractValidator {
    /**分配组-累计“分配固定损耗”*/
    private static final String KEY_GROUP_SUM_ASSIGN_FIX_SCRAP = "groupSumAssignFixScrap";
    /**分配组-累计“待分配固定损耗”*/
    private static final String KEY_GROUP_SUM_NOT_ASSIGN_FIX_SCRAP = "groupSumNotAssignFixScrap";
    /**分配组-累计“分配用量：分子”*/
    private static final String KEY_GROUP_SUM_ASSIGN_NUMERATOR = "groupSumAssignNumerator";
    /**分配组-累计“待分配用量：分子”*/
    private static final String KEY_GROUP_SUM_NOT_ASSIGN_NUMERATOR = "groupSumNotAssignNumerator";
    /**分配组-“标准产出比”*/
    private static final String KEY_GROUP_PRORATE = "groupProRate";
    /**分配组-累计“分配产出比”*/
    private static final String KEY_GROUP_SUM_ASSIGN_PRORATE = "groupSumAssignProRate";
    /**分配组-累计“待分配产出比”*/
    private static final String KEY_GROUP_SUM_NOT_ASSIGN_PRORATE = "groupSumNotAssignProRate";
    /**分配组-“标准用量：分子”*/
    private static final String KEY_GROUP_NUMERATOR = "groupNumerator";
    /**分配组-“标准用量：分母”*/
    private static final String KEY_GROUP_DENOMINATOR = "groupDenominator";
    /**分配组-“固定损耗”*/
    private static final String KEY_GROUP_FIX_SCRAP = "groupFixScrap";
    /**分配组-“产品类型”*/
    private static final String KEY_GROUP_PROD_TYPE = "groupProdType";
    /**分配组-“物料编码”*/
    private static final String KEY_GROUP_MATERIAL = "groupMaterial";
    /**分配组-“说明”*/
    private static final String KEY_GROUP_DESC = "groupDesc";
    /**分配组-“辅助属性”*/
    private static final String KEY_GROUP_AUX_PROPERTY = "groupAuxProperty";
    /**分配组-“基本单位”*/
    private static final String KEY_GROUP_UNIT = "groupUnit";
    /**分配组-“用量类型”*/
    private static final String KEY_GROUP_QTY_TYPE = "groupQtyType";
    /**分配组-“生效时间”*/
    private static final String KEY_GROUP_VALID_DATE = "groupValidDate";
    /**分配组-“失效时间”*/
    private static final String KEY_GROUP_IN_VALID_DATE = "groupInValidDate";
    /**分配组-“跳层”*/
    private static final String KEY_GROUP_IS_JUMP_LEVEL = "groupIsJumpLevel";
    /**分配组-同一分配组内，“物料编码”、“工序号”需唯一*/
    private static final String KEY_GROUP_ASSIGN_DIM = "groupAssignDim";

    /**阶梯-累计“分配固定损耗”*/
    private static final String KEY_STAGE_SUM_ASSIGN_FIX_SCRAP = "stageSumAssignFixScrap";
    /**阶梯-累计“待分配固定损耗”*/
    private static final String KEY_STAGE_SUM_NOT_ASSIGN_FIX_SCRAP = "stageSumNotAssignFixScrap";
    /**阶梯-累计“分配用量：分子”*/
    private static final String KEY_STAGE_SUM_ASSIGN_NUMERATOR = "stageSumAssignNumerator";
    /**阶梯-累计“待分配用量：分子”*/
    private static final String KEY_STAGE_SUM_NOT_ASSIGN_NUMERATOR = "stageSumNotAssignNumerator";
    /**阶梯-“标准用量：分子”*/
    private static final String KEY_STAGE_NUMERATOR = "stageNumerator";
    /**阶梯-“标准用量：分母”*/
    private static final String KEY_STAGE_DENOMINATOR = "stageDenominator";
    /**阶梯-“批量（从）”*/
    private static final String KEY_STAGE_BATCH_START_QTY = "stageBatchStartQty";
    /**阶梯-“批量（至）”*/
    private static final String KEY_STAGE_BATCH_END_QTY = "stageBatchEndQty";
    /**阶梯-“阶梯固定”*/
    private static final String KEY_STAGE_IS_STAGE_FIX = "stageIsStageFix";
    /**阶梯-“固定损耗”*/
    private static final String KEY_STAGE_FIX_SCRAP = "stageFixScrap";
    /**阶梯-“变动损耗率”*/
    private static final String KEY_STAGE_SCRAP_RATE = "stageScrapRate";
    /**key：组织，value：[可用仓库]*/
    private Map<Long, Set<Long>> orgWarehouseMap = new HashMap<>(16);
    /**启用仓位的仓库*/
    private Set<Long> enableLocationWarehouseSet = new HashSet<>(16);
    /**key：仓库，value：[可用仓位]*/
    private Map<Long, Set<Long>> warehouseLocationMap = new HashMap<>(16);

    @Override
    public void validate() {
        this.initData();
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 校验“产出比”大于0
            ProgramBusiness business = new ProgramBusiness();
            DynamicObject orgObj = dataEntity.getDynamicObject("createorg");
            BigDecimal prorate = dataEntity.getBigDecimal("prorate");
            boolean isproRate = business.isProRate(orgObj);
            DynamicObject headMaterial = dataEntity.getDynamicObject("material");
            DynamicObject headOrg = dataEntity.getDynamicObject("createorg");
            long headMaterialId = 0L;
            if (Objects.nonNull(headMaterial)) {
                headMaterialId = headMaterial.getLong("id");
            }
            if (isproRate && prorate.compareTo(BigDecimal.ZERO) <= 0) {
                String msg = ResManager.loadKDString("产出比例的值必须大于0。", "ProgrameDataValidator_62", "mmc-fmm-opplugin");
                this.addErrorMessage(extendedDataEntity, msg);
            }
            // “辅助属性”必填
            DynamicObject headAuxp = dataEntity.getDynamicObject("auxpro");
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(headMaterial, null, headOrg);
            if (isAuxpMustInput && headAuxp == null) {
                String msg = ResManager.loadKDString("辅助属性为空，请填写辅助属性。", "ProgrameDataValidator_57",
                        "mmc-fmm-opplugin");
                this.addErrorMessage(extendedDataEntity, msg);
            }

            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                // 工序信息
                DynamicObject row = entryEntity.get(i);
                boolean isStage = row.getBoolean("isstage");
                DynamicObjectCollection activeEntry = row.getDynamicObjectCollection("activeentity");
                // 校验：“阶段”为“否”时，不允许录入“工序活动-明细”
                if (!isStage && !activeEntry.isEmpty()) {
                    String msg = String.format(ResManager.loadKDString("工序分录第%s行：“阶段”为“否”，不允许录入工序活动明细，请修改。",
                            "ProgrameDataValidator_1", "mmc-fmm-opplugin"), (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                // 综合资源必填性
                checkMustResource(extendedDataEntity, row);
            }

            DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
            Set<Long> produceMaterialIdSet = new HashSet<>(groupEntry.size());
            if (headMaterial != null) {
                produceMaterialIdSet.add(headMaterial.getLong("id"));
            }
            for (DynamicObject row : groupEntry) {
                String prodType = row.getString("prodtype");
                DynamicObject entryMaterial = row.getDynamicObject("entrymaterial");
                if(("A".equals(prodType) || "B".equals(prodType)) && entryMaterial != null){
                    produceMaterialIdSet.add(entryMaterial.getLong("id"));
                }
            }
            for (int i = 0; i < groupEntry.size(); i++) {
                DynamicObject row = groupEntry.get(i);
                String prodType = row.getString("prodtype");
                DynamicObject entryMaterial = row.getDynamicObject("entrymaterial");
                long entryMaterialId = 0L;
                if (Objects.nonNull(entryMaterial)) {
                    entryMaterialId = entryMaterial.getLong("id");
                }
                // 校验：“产品类型”为“材料”的物料，不能与“配方产品”或者“联副产品”重复
                if ("D".equals(prodType) && entryMaterialId != 0 && produceMaterialIdSet.contains(entryMaterialId)) {
                    String msg = String.format(
                            ResManager.loadKDString("物料信息第%s行：“产品类型”为材料的物料，不能与配方产品或者联副产品重复，请修改。",
                                    "ProgrameDataValidator_2", "mmc-fmm-opplugin"),
                            (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                // 校验：“产品类型”为“联产品”、“副产品”的物料，不能与“配方产品”重复
                if (("A".equals(prodType) || "B".equals(prodType)) && entryMaterialId != 0
                        && entryMaterialId == headMaterialId) {
                    String msg = String.format(
                            ResManager.loadKDString("物料信息第%s行：“产品类型”为联产品、副产品的物料，不能与配方产品重复，请修改。",
                                    "ProgrameDataValidator_3", "mmc-fmm-opplugin"),
                            (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                }

                // 校验“用量类型”为“固定”时，不能录入“变动损耗率”
                BigDecimal scrapRate = row.getBigDecimal("scraprate");
                String entryQtyType = row.getString("entryqtytype");
                if (BigDecimal.ZERO.compareTo(scrapRate) < 0 && "B".equals(entryQtyType)) {
                    String msg = String
                            .format(ResManager.loadKDString("物料信息第%s行：“用量类型”为“固定”，不允许录入“变动损耗率”，请修改。",
                                    "ProgrameDataValidator_15", "mmc-fmm-opplugin"), (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
                if (!"C".equals(entryQtyType) && !stageEntry.isEmpty()) {
                    String msg = String
                            .format(ResManager.loadKDString("物料信息第%s行：“用量类型”不为“阶梯”，不允许录入阶梯信息，请修改。",
                                    "ProgrameDataValidator_38", "mmc-fmm-opplugin"), (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                for (int j = 0; j < stageEntry.size(); j++) {
                    DynamicObject subRow = stageEntry.get(j);
                    // 校验“批量（从）”、“批量（至）”
                    BigDecimal batchStartQty = subRow.getBigDecimal("batchstartqty");
                    BigDecimal batchEndQty = subRow.getBigDecimal("batchendqty");
                    if (batchStartQty.compareTo(batchEndQty) >= 0) {
                        String msg = String.format(ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：“批量（从）”必须小于“批量（至）”，请修改。",
                                "ProgrameDataValidator_39", "mmc-fmm-opplugin"), (i + 1),
                                (j + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                    // 校验“阶梯固定”与“变动损耗率”
                    boolean isStageFix = subRow.getBoolean("isstagefix");
                    BigDecimal stageScrapRate = subRow.getBigDecimal("stagescraprate");
                    if (isStageFix && BigDecimal.ZERO.compareTo(stageScrapRate) < 0) {
                        String msg = String
                                .format(ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：“阶梯固定”为“是”，不允许录入“变动损耗率”，请修改。",
                                        "ProgrameDataValidator_40", "mmc-fmm-opplugin"),
                                        (i + 1), (j + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }
            validateAssignData(extendedDataEntity);
            validateWarehouseAndLocation(extendedDataEntity);
        }
    }

    private void initData() {
        Set<Long> allOrgIdSet = new HashSet<>(128);
        Set<Long> allWarehouseIdSet = new HashSet<>(128);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
            for (DynamicObject row : groupEntry) {
                // 供货组织
                DynamicObject entrySupplyOrg = row.getDynamicObject("entrysupplyorg");
                if (Objects.nonNull(entrySupplyOrg)) {
                    allOrgIdSet.add(entrySupplyOrg.getLong("id"));
                }
                // 默认发料仓库
                DynamicObject entryWarehouse = row.getDynamicObject("entrywarehouse");
                if (Objects.nonNull(entryWarehouse)) {
                    allWarehouseIdSet.add(entryWarehouse.getLong("id"));
                }
                // 调出组织
                DynamicObject entryOutOrg = row.getDynamicObject("entryoutorg");
                if (Objects.nonNull(entryOutOrg)) {
                    allOrgIdSet.add(entryOutOrg.getLong("id"));
                }
                // 调出仓库
                DynamicObject entryOutWarehouse = row.getDynamicObject("entryoutwarehouse");
                if (Objects.nonNull(entryOutWarehouse)) {
                    allWarehouseIdSet.add(entryOutWarehouse.getLong("id"));
                }
            }
        }
        orgWarehouseMap = queryEnableWarehouse(allOrgIdSet);
        enableLocationWarehouseSet = queryEnableLocationWarehouse(allWarehouseIdSet);
        warehouseLocationMap = queryWarehouseLocation(enableLocationWarehouseSet);
    }

    /**校验有效的仓库和仓位*/
    private void validateWarehouseAndLocation(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        for (int i = 0; i < groupEntry.size(); i++) {
            DynamicObject row = groupEntry.get(i);
            // 供货组织
            DynamicObject entrySupplyOrg = row.getDynamicObject("entrysupplyorg");
            long entrySupplyOrgId = entrySupplyOrg == null ? 0 : entrySupplyOrg.getLong("id");
            // 默认发料仓库
            DynamicObject entryWarehouse = row.getDynamicObject("entrywarehouse");
            long entryWarehouseId = entryWarehouse == null ? 0 : entryWarehouse.getLong("id");
            // 默认发料仓位
            DynamicObject entryLocation = row.getDynamicObject("entrylocation");
            long entryLocationId = entryLocation == null ? 0 : entryLocation.getLong("id");
            // 调出组织
            DynamicObject entryOutOrg = row.getDynamicObject("entryoutorg");
            long entryOutOrgId = entryOutOrg == null ? 0 : entryOutOrg.getLong("id");
            // 调出仓库
            DynamicObject entryOutWarehouse = row.getDynamicObject("entryoutwarehouse");
            long entryOutWarehouseId = entryOutWarehouse == null ? 0 : entryOutWarehouse.getLong("id");
            // 调出仓位
            DynamicObject entryOutLocation = row.getDynamicObject("entryoutlocation");
            long entryOutLocationId = entryOutLocation == null ? 0 : entryOutLocation.getLong("id");
            // 校验“供货组织”和“默认发料仓库”
            // 校验：“默认发料仓库”录入了，“供货组织”不能为空
            if (entryWarehouseId > 0) {
                if (entrySupplyOrgId == 0) {
                    String msg = String.format(ResManager.loadKDString("物料信息第%s行：“供货组织”为空，不能录入“默认发料仓库”，请修改。",
                            "ProgrameDataValidator_20", "mmc-fmm-opplugin"), (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                } else {
                    Set<Long> warehouseIdSet = orgWarehouseMap.get(entrySupplyOrgId);
                    // 校验：“默认发料仓库”未在“供货组织”下维护可用的“仓库设置”，请修改。
                    if (warehouseIdSet == null || !warehouseIdSet.contains(entryWarehouseId)) {
                        String msg = String
                                .format(ResManager.loadKDString("物料信息第%s行：“默认发料仓库”未在“供货组织”下维护可用的“仓库设置”，请修改。",
                                        "ProgrameDataValidator_21", "mmc-fmm-opplugin"),
                                        (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }
            // 校验“默认发料仓库”和“默认发料仓位”
            // 校验：“默认发料仓库”未录入，不能录入“默认发料仓位”
            if (entryLocationId > 0) {
                if (entryWarehouseId == 0) {
                    String msg = String.format(ResManager.loadKDString("物料信息第%s行：“默认发料仓库”为空，不能录入“默认发料仓位”，请修改。",
                            "ProgrameDataValidator_22", "mmc-fmm-opplugin"), (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                } else {
                    // 校验：“默认发料仓库”未启用仓位，不能录入“默认发料仓位”，请修改。
                    boolean isEnableLocation = enableLocationWarehouseSet.contains(entryWarehouseId);
                    if (!isEnableLocation) {
                        String msg = String
                                .format(ResManager.loadKDString("物料信息第%s行：“默认发料仓库”未启用仓位，不能录入“默认发料仓位”，请修改。",
                                        "ProgrameDataValidator_23", "mmc-fmm-opplugin"),
                                        (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    } else {
                        // 校验：“默认发料仓位”不是“默认发料仓库”下可用的仓位，请修改。
                        Set<Long> locationIdSet = warehouseLocationMap.get(entryWarehouseId);
                        if (locationIdSet == null || !locationIdSet.contains(entryLocationId)) {
                            String msg = String
                                    .format(ResManager.loadKDString("物料信息第%s行：“默认发料仓位”不是“默认发料仓库”下可用的仓位，请修改。",
                                            "ProgrameDataValidator_24", "mmc-fmm-opplugin"),
                                            (i + 1));
                            this.addErrorMessage(extendedDataEntity, msg);
                        }
                    }
                }
            }

            // 校验“调出组织”和“调出仓库”
            // 校验：“调出仓库”录入了，“调出组织”不能为空
            if (entryOutWarehouseId > 0) {
                if (entryOutOrgId == 0) {
                    String msg = String.format(ResManager.loadKDString("物料信息第%s行：“调出组织”为空，不能录入“调出仓库”，请修改。",
                            "ProgrameDataValidator_25", "mmc-fmm-opplugin"), (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                } else {
                    Set<Long> warehouseIdSet = orgWarehouseMap.get(entryOutOrgId);
                    // 校验：“调出仓库”未在“调出组织”下维护可用的“仓库设置”，请修改。
                    if (warehouseIdSet == null || !warehouseIdSet.contains(entryOutWarehouseId)) {
                        String msg = String
                                .format(ResManager.loadKDString("物料信息第%s行：“调出仓库”未在“调出组织”下维护可用的“仓库设置”，请修改。",
                                        "ProgrameDataValidator_26", "mmc-fmm-opplugin"),
                                        (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }
            // 校验“调出仓库”和“调出仓位”
            // 校验：“调出仓库”未录入，不能录入“调出仓位”
            if (entryOutLocationId > 0) {
                if (entryOutWarehouseId == 0) {
                    String msg = String.format(ResManager.loadKDString("物料信息第%s行：“调出仓库”为空，不能录入“调出仓位”，请修改。",
                            "ProgrameDataValidator_27", "mmc-fmm-opplugin"), (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                } else {
                    // 校验：“调出仓库”未启用仓位，不能录入“调出仓位”，请修改。
                    boolean isEnableLocation = enableLocationWarehouseSet.contains(entryOutWarehouseId);
                    if (!isEnableLocation) {
                        String msg = String
                                .format(ResManager.loadKDString("物料信息第%s行：“调出仓库”未启用仓位，不能录入“调出仓位”，请修改。",
                                        "ProgrameDataValidator_28", "mmc-fmm-opplugin"),
                                        (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    } else {
                        // 校验：“调出仓位”不是“调出仓库”下可用的仓位，请修改。
                        Set<Long> locationIdSet = warehouseLocationMap.get(entryOutWarehouseId);
                        if (locationIdSet == null || !locationIdSet.contains(entryOutLocationId)) {
                            String msg = String
                                    .format(ResManager.loadKDString("物料信息第%s行：“调出仓位”不是“调出仓库”下可用的仓位，请修改。",
                                            "ProgrameDataValidator_29", "mmc-fmm-opplugin"),
                                            (i + 1));
                            this.addErrorMessage(extendedDataEntity, msg);
                        }
                    }
                }
            }
        }
    }

    private Map<Long, Set<Long>> queryWarehouseLocation(Set<Long> warehouseIdSet) {
        QFilter filter = new QFilter("warehouse", "in", warehouseIdSet);
        DynamicObjectCollection referenceList = QueryServiceHelper.query("bd_warelocareference", "id, warehouse, location", filter.toArray());
        if (referenceList == null || referenceList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Set<Long>> warehouseLocationMap = new HashMap<>(referenceList.size());
        for (DynamicObject reference : referenceList) {
            long warehouseId = reference.getLong("warehouse");
            long locationId = reference.getLong("location");
            Set<Long> locationIdSet = warehouseLocationMap.computeIfAbsent(warehouseId, v -> new HashSet<>(16));
            locationIdSet.add(locationId);
        }
        return warehouseLocationMap;
    }

    private Set<Long> queryEnableLocationWarehouse(Set<Long> warehouseIdSet) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", warehouseIdSet),
                new QFilter("isopenlocation", "=", true)};
        DynamicObjectCollection warehouseList = QueryServiceHelper.query("bd_warehouse", "id", filters);
        return warehouseList.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
    }

    private Map<Long, Set<Long>> queryEnableWarehouse(Set<Long> orgIdSet) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgIdSet),
                new QFilter("initstatus", "=", "B"), new QFilter("startstatus", "=", "B"),
                new QFilter("enable", "=", "1")};
        String selectFields = "id, org, warehouse";
        DynamicObjectCollection warehouseSetupList = QueryServiceHelper.query("im_warehousesetup", selectFields, filters);
        if (warehouseSetupList == null || warehouseSetupList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Set<Long>> orgWarehouseMap = new HashMap<>(warehouseSetupList.size());
        for (DynamicObject setup : warehouseSetupList) {
            long orgId = setup.getLong("org");
            long warehouseId = setup.getLong("warehouse");
            Set<Long> warehouseIdSet = orgWarehouseMap.computeIfAbsent(orgId, v -> new HashSet<>(128));
            warehouseIdSet.add(warehouseId);
        }
        return orgWarehouseMap;
    }

    private void validateAssignData(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Integer> processNoSet = new HashSet<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            int processNo = row.getInt("processno");
            processNoSet.add(processNo);
        }
        ProgramBusiness business = new ProgramBusiness();
        DynamicObject orgObj = dataEntity.getDynamicObject("createorg");
        boolean isproRate =business.isProRate(orgObj);
        validateGroupAssignData(extendedDataEntity, isproRate);
        // 按来源阶梯收集的字段值，每张单据只收集一次
        Map<String, Map<String, Object>> stageDataMap = this.collectStageData(extendedDataEntity);

        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        for (int i = 0; i < groupEntry.size(); i++) {
            DynamicObject row = groupEntry.get(i);
            // “工序号”
            int entryProNo = row.getInt("entryprono");
            // “分配用量：分子”
            BigDecimal qtyNumerator = row.getBigDecimal("qtynumerator");
            // “待分配用量：分子”
            BigDecimal assignNumerator = row.getBigDecimal("assignnumerator");
            // “分配固定损耗”
            BigDecimal assignRate = row.getBigDecimal("assignrate");
            // “待分配固定损耗”
            BigDecimal tobeAssignRate = row.getBigDecimal("tobeassignrate");
            // 产品类型
            String prodType = row.getString("prodtype");
            BigDecimal assignProRate = row.getBigDecimal("assignentryprorate");
            BigDecimal unAssignProRate = row.getBigDecimal("unassignentryprorate");
            BigDecimal proRate = row.getBigDecimal("entryprorate");
            // 阶梯信息数据
            DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
            if (entryProNo != 0) {
                // 校验：只允许勾选当前工序号存在的行
                if (!processNoSet.contains(entryProNo)) {
                    String msg = String
                            .format(ResManager.loadKDString("物料信息第%s行：“工序号”在工序分录不存在，请修改。",
                                    "ProgrameDataValidator_4", "mmc-fmm-opplugin"), (i + 1));
                    this.addErrorMessage(extendedDataEntity, msg);
                } else if(isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                    // 分配产出比
                    boolean existAssignNumerate = false;
                    for (DynamicObject subRow : stageEntry) {
                        BigDecimal assignedStageNumerator = subRow.getBigDecimal("assignedstagenumerator");
                        if (BigDecimal.ZERO.compareTo(assignedStageNumerator) < 0) {
                            existAssignNumerate = true;
                            break;
                        }
                    }
                    if (proRate.compareTo(BigDecimal.ZERO) > 0 && assignProRate.compareTo(BigDecimal.ZERO) <= 0) {
                        String msg = String.format(ResManager.loadKDString("物料信息第%s行：已分配工序/阶梯，但“分配产出比例”为0，请修改。", "ProgrameDataValidator_61", "mmc-fmm-opplugin"), (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }else {
                    boolean existAssignNumerate = false;
                    for (DynamicObject subRow : stageEntry) {
                        BigDecimal assignedStageNumerator = subRow.getBigDecimal("assignedstagenumerator");
                        if (BigDecimal.ZERO.compareTo(assignedStageNumerator) < 0) {
                            existAssignNumerate = true;
                            break;
                        }
                    }
                    if (BigDecimal.ZERO.compareTo(qtyNumerator) >= 0 && !existAssignNumerate) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%s行：已分配工序/阶梯，但“分配用量：分子”、“阶梯信息”中“分配用量：分子”均为0，请修改。",
                                        "ProgrameDataValidator_5", "mmc-fmm-opplugin"), (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }

                if(isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                    if (BigDecimal.ZERO.compareTo(unAssignProRate) < 0) {
                        String msg = String.format(ResManager.loadKDString("物料信息第%s行：已分配工序/阶梯，不允许录入“待分配产出比”，请修改。", "ProgrameDataValidator_63", "mmc-fmm-opplugin"), (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }else {
                    if (BigDecimal.ZERO.compareTo(assignNumerator) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%s行：已分配工序/阶梯，不允许录入“待分配用量：分子”，请修改。",
                                        "ProgrameDataValidator_10", "mmc-fmm-opplugin"), (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                    if (BigDecimal.ZERO.compareTo(tobeAssignRate) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%s行：已分配工序/阶梯，不允许录入“待分配固定损耗”，请修改。",
                                        "ProgrameDataValidator_11", "mmc-fmm-opplugin"), (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
                for (int j = 0; j < stageEntry.size(); j++) {
                    DynamicObject subRow = stageEntry.get(j);
                    BigDecimal assignStageNumerator = subRow.getBigDecimal("assignstagenumerator");
                    BigDecimal assignStageFixScrap = subRow.getBigDecimal("assginstagefixscrap");
                    if (BigDecimal.ZERO.compareTo(assignStageNumerator) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：已分配工序/阶梯，不允许录入“待分配用量：分子”，请修改。",
                                        "ProgrameDataValidator_12", "mmc-fmm-opplugin"),
                                (i + 1), (j + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                    if (BigDecimal.ZERO.compareTo(assignStageFixScrap) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：已分配工序/阶梯，不允许录入“待分配固定损耗”，请修改。",
                                        "ProgrameDataValidator_13", "mmc-fmm-opplugin"),
                                (i + 1), (j + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
            } else {
                // 分配产出比
                if(isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                    if (BigDecimal.ZERO.compareTo(assignProRate) < 0) {
                        String msg = String.format(ResManager.loadKDString("物料信息第%s行：不存在工序/阶梯分配数据，不允许录入“分配产出比例”，请修改。", "ProgrameDataValidator_64", "mmc-fmm-opplugin"), (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }else {
                    if (BigDecimal.ZERO.compareTo(qtyNumerator) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%s行：不存在工序/阶梯分配数据，不允许录入“分配用量：分子”，请修改。",
                                        "ProgrameDataValidator_6", "mmc-fmm-opplugin"), (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                    if (BigDecimal.ZERO.compareTo(assignRate) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%s行：不存在工序/阶梯分配数据，不允许录入“分配固定损耗”，请修改。",
                                        "ProgrameDataValidator_7", "mmc-fmm-opplugin"), (i + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }

                for (int j = 0; j < stageEntry.size(); j++) {
                    DynamicObject subRow = stageEntry.get(j);
                    BigDecimal assignedStageNumerator = subRow.getBigDecimal("assignedstagenumerator");
                    BigDecimal assignedStageFixScrap = subRow.getBigDecimal("assginedstagefixscrap");
                    if (BigDecimal.ZERO.compareTo(assignedStageNumerator) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：不存在工序/阶梯分配数据，不允许录入“分配用量：分子”，请修改。",
                                        "ProgrameDataValidator_8", "mmc-fmm-opplugin"),
                                (i + 1), (j + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                    if (BigDecimal.ZERO.compareTo(assignedStageFixScrap) < 0) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：不存在工序/阶梯分配数据，不允许录入“分配固定损耗”，请修改。",
                                        "ProgrameDataValidator_9", "mmc-fmm-opplugin"),
                                (i + 1), (j + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }
            // 校验分配组内各阶梯的分配数据
            String groupId = row.getString("groupid");
            if (StringUtils.isNotBlank(groupId)) {
                boolean isSrcStage = entryProNo == 0;
                for (int j = 0; j < stageEntry.size(); j++) {
                    DynamicObject subRow = stageEntry.get(j);
                    this.validateStageAssignData(extendedDataEntity, stageDataMap, subRow, isSrcStage, i, j);
                }
            }
        }
    }

    /**校验阶梯分配数据*/
    private void validateStageAssignData(
            ExtendedDataEntity extendedDataEntity,
            Map<String, Map<String, Object>> stageDataMap,
            DynamicObject subRow,
            boolean isSrcStage,
            int i,
            int j) {
        long subRowId = subRow.getLong("id");
        long stageSourceId = subRow.getLong("stagesourceid");
        String stageSourceIdStr = isSrcStage ? String.valueOf(subRowId) : String.valueOf(stageSourceId);
        Map<String, Object> stageMap = stageDataMap.get(stageSourceIdStr);
        if (stageMap == null || stageMap.isEmpty()) {
            return;
        }

        // 校验：阶梯的“固定损耗”，大于等于其分配的阶梯所有“分配固定损耗”之和；
        BigDecimal stageSumAssignFixScrap = (BigDecimal) stageMap.get(KEY_STAGE_SUM_ASSIGN_FIX_SCRAP);
        BigDecimal stageFixScrap = subRow.getBigDecimal("stagefixscrap");
        if (stageSumAssignFixScrap != null && stageSumAssignFixScrap.compareTo(stageFixScrap) > 0) {
            String msg = String.format(
                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的累计“分配固定损耗”必须小于等于“固定损耗”，请修改。",
                            "ProgrameDataValidator_32", "mmc-fmm-opplugin"), (i + 1),
                    (j + 1));
            this.addErrorMessage(extendedDataEntity, msg);
        }

        // 校验：所有阶梯“分配用量：分子”之和，不能大于“标准用量：分子”。
        BigDecimal stageSumAssignNumerator = (BigDecimal) stageMap.get(KEY_STAGE_SUM_ASSIGN_NUMERATOR);
        BigDecimal stageNumerator = subRow.getBigDecimal("stagenumerator");
        if (stageSumAssignNumerator != null && stageSumAssignNumerator.compareTo(stageNumerator) > 0) {
            String msg = String.format(
                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的累计“分配用量：分子”不能大于“标准用量：分子”，请修改。",
                            "ProgrameDataValidator_33", "mmc-fmm-opplugin"), (i + 1),
                    (j + 1));
            this.addErrorMessage(extendedDataEntity, msg);
        }

        // 校验：所有阶梯的“标准用量：分子”，需保持一致。
        Set<String> stageNumeratorSet = (Set<String>) stageMap.get(KEY_STAGE_NUMERATOR);
        if (stageNumeratorSet != null && stageNumeratorSet.size() > 1) {
            String msg = String.format(
                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“标准用量：分子”不一致，请修改。",
                            "ProgrameDataValidator_34", "mmc-fmm-opplugin"), (i + 1),
                    (j + 1));
            this.addErrorMessage(extendedDataEntity, msg);
        }

        // 校验：所有阶梯的“标准用量：分母”，需保持一致。
        Set<String> stageDenominatorSet = (Set<String>) stageMap.get(KEY_STAGE_DENOMINATOR);
        if (stageDenominatorSet != null && stageDenominatorSet.size() > 1) {
            String msg = String.format(
                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“标准用量：分母”不一致，请修改。",
                            "ProgrameDataValidator_35", "mmc-fmm-opplugin"), (i + 1),
                    (j + 1));
            this.addErrorMessage(extendedDataEntity, msg);
        }

        // 校验：所有阶梯的“批量（从）”需保持一致。
        Set<String> batchStartQtySet = (Set<String>) stageMap.get(KEY_STAGE_BATCH_START_QTY);
        if (batchStartQtySet != null && batchStartQtySet.size() > 1) {
            String msg = String.format(
                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“批量（从）”不一致，请修改。",
                            "ProgrameDataValidator_36", "mmc-fmm-opplugin"), (i + 1),
                    (j + 1));
            this.addErrorMessage(extendedDataEntity, msg);
        }

        // 校验：所有阶梯的“批量（至）”需保持一致。
        Set<String> batchEndQtySet = (Set<String>) stageMap.get(KEY_STAGE_BATCH_END_QTY);
        if (batchEndQtySet != null && batchEndQtySet.size() > 1) {
            String msg = String.format(
                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“批量（至）”不一致，请修改。",
                            "ProgrameDataValidator_37", "mmc-fmm-opplugin"), (i + 1),
                    (j + 1));
            this.addErrorMessage(extendedDataEntity, msg);
        }

        // 校验：所有阶梯的“阶梯固定”需保持一致。
        Set<Boolean> stageFixSet = (Set<Boolean>) stageMap.get(KEY_STAGE_IS_STAGE_FIX);
        if (stageFixSet != null && stageFixSet.size() > 1) {
            String msg = String.format(
                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“阶梯固定”不一致，请修改。",
                            "ProgrameDataValidator_50", "mmc-fmm-opplugin"), (i + 1),
                    (j + 1));
            this.addErrorMessage(extendedDataEntity, msg);
        }

        // 校验：所有阶梯的“固定损耗”需保持一致
        Set<BigDecimal> fixScrapSet = (Set<BigDecimal>) stageMap.get(KEY_STAGE_FIX_SCRAP);
        if (fixScrapSet != null && fixScrapSet.size() > 1) {
            String msg = String.format(
                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“固定损耗”不一致，请修改。",
                            "ProgrameDataValidator_51", "mmc-fmm-opplugin"), (i + 1),
                    (j + 1));
            this.addErrorMessage(extendedDataEntity, msg);
        }

        // 校验：所有阶梯的“变动损耗率”需保持一致
        Set<BigDecimal> scrapRateSet = (Set<BigDecimal>) stageMap.get(KEY_STAGE_SCRAP_RATE);
        if (scrapRateSet != null && scrapRateSet.size() > 1) {
            String msg = String.format(
                    ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：分配的阶梯的“变动损耗率”不一致，请修改。",
                            "ProgrameDataValidator_52", "mmc-fmm-opplugin"), (i + 1),
                    (j + 1));
            this.addErrorMessage(extendedDataEntity, msg);
        }
    }

    /**校验分配组数据*/
    private void validateGroupAssignData(ExtendedDataEntity extendedDataEntity, boolean isproRate) {
        // 按分配组收集字段值的集合
        Map<String, Map<String, Object>> groupDataMap = this.collectGroupData(extendedDataEntity);
        for (Map.Entry<String, Map<String, Object>> entry : groupDataMap.entrySet()) {
            String groupId = entry.getKey();
            Map<String, Object> map = entry.getValue();
            Set<String> numeratorSet = (Set<String>) map.get(KEY_GROUP_NUMERATOR);
            Set<String> prodRateSet = (Set<String>) map.get(KEY_GROUP_PRORATE);
            Set<String> prodTypeSet = (Set<String>) map.get(KEY_GROUP_PROD_TYPE);
            String prodType = prodTypeSet.iterator().next();
            // 校验：“标准产出比”或“标准用量：分子”需保持一致
            if(isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                if (prodRateSet!=null && prodRateSet.size() > 1) {
                    String msg = String.format(
                            ResManager.loadKDString("分配组“%s”下的“标准产出比”不一致，请修改。",
                                    "ProgrameDataValidator_59", "mmc-fmm-opplugin"),
                            groupId);
                    this.addErrorMessage(extendedDataEntity, msg);
                }else if(prodRateSet!=null && prodRateSet.size() == 1){
                    String groupProRateStr = prodRateSet.iterator().next();
                    BigDecimal groupProRate = new BigDecimal(groupProRateStr);
                    // “分配产出比例”累计值
                    BigDecimal groupSumAssignProRate = (BigDecimal) map.getOrDefault(KEY_GROUP_SUM_ASSIGN_PRORATE, BigDecimal.ZERO);
                    // “待分配产出比例”累计值
                    BigDecimal groupSumNotAssignProRate = (BigDecimal) map.getOrDefault(KEY_GROUP_SUM_NOT_ASSIGN_PRORATE, BigDecimal.ZERO);
                    BigDecimal groupSumProRate = groupSumAssignProRate.add(groupSumNotAssignProRate);
                    if (groupProRate.compareTo(groupSumProRate) != 0) {
                        String msg = String
                                .format(ResManager
                                                .loadKDString(
                                                        "分配组“%1$s”下的累计“分配产出比”与累计“待分配产出比”之和（%2$s）不等于“标准产出比”（%3$s），请修改。",
                                                        "ProgrameDataValidator_60",
                                                        "mmc-fmm-opplugin"),
                                        groupId, groupSumProRate.stripTrailingZeros().toPlainString(), groupProRateStr);
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
            } else {
                if (numeratorSet != null && numeratorSet.size() > 1) {
                    String msg = String.format(ResManager.loadKDString("分配组“%s”下的“标准用量：分子”不一致，请修改。",
                            "ProgrameDataValidator_17", "mmc-fmm-opplugin"), groupId);
                    this.addErrorMessage(extendedDataEntity, msg);
                } else if (numeratorSet != null && numeratorSet.size() == 1) {
                        // 校验：累计“分配用量：分子” <= “标准用量：分子”
                          String groupNumeratorStr = numeratorSet.iterator().next();
                        BigDecimal groupNumerator = new BigDecimal(groupNumeratorStr);
                        // “分配用量：分子”累计值
                        BigDecimal groupSumAssignNumerator = (BigDecimal) map.getOrDefault(KEY_GROUP_SUM_ASSIGN_NUMERATOR, BigDecimal.ZERO);
                        // “待分配用量：分子”累计值
                        BigDecimal groupSumNotAssignNumerator = (BigDecimal) map.getOrDefault(KEY_GROUP_SUM_NOT_ASSIGN_NUMERATOR, BigDecimal.ZERO);
                        BigDecimal groupSumNumerator = groupSumAssignNumerator.add(groupSumNotAssignNumerator);
                        if (groupNumerator.compareTo(groupSumNumerator) != 0) {
                            String msg = String
                                    .format(ResManager
                                                    .loadKDString(
                                                            "分配组“%1$s”下的累计“分配用量：分子”与累计“待分配用量：分子”之和（%2$s）不等于“标准用量：分子”（%3$s），请修改。",
                                                            "ProgrameDataValidator_41",
                                                            "mmc-fmm-opplugin"),
                                            groupId, groupSumNumerator.stripTrailingZeros().toPlainString(), groupNumeratorStr);
                            this.addErrorMessage(extendedDataEntity, msg);
                        }
                        if (groupSumAssignNumerator.compareTo(groupNumerator) > 0) {
                            String msg = String
                                    .format(ResManager
                                                    .loadKDString(
                                                            "分配组“%1$s”下的累计“分配用量：分子”（%2$s）必须小于等于“标准用量：分子”（%3$s），请修改。",
                                                            "ProgrameDataValidator_16",
                                                            "mmc-fmm-opplugin"),
                                            groupId, groupSumAssignNumerator.stripTrailingZeros().toPlainString(), groupNumeratorStr);
                            this.addErrorMessage(extendedDataEntity, msg);
                        }
                }
            }

            // 校验：“标准用量：分母”保持一致
            Set<String> denominatorSet = (Set<String>) map.get(KEY_GROUP_DENOMINATOR);
            if (denominatorSet != null && denominatorSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“标准用量：分母”不一致，请修改。",
                        "ProgrameDataValidator_18", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：“固定损耗”保持一致
            Set<String> fixScrapSet = (Set<String>) map.get(KEY_GROUP_FIX_SCRAP);
            if (fixScrapSet != null && fixScrapSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“固定损耗”不一致，请修改。",
                                "ProgrameDataValidator_42", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }else if (fixScrapSet != null && fixScrapSet.size() == 1){
                String fixScrapStr = fixScrapSet.iterator().next();
                // “固定损耗”
                BigDecimal fixScrap = new BigDecimal(fixScrapStr);
                // “分配固定损耗”累计值
                BigDecimal groupSumAssignFixScrap = (BigDecimal) map.getOrDefault(KEY_GROUP_SUM_ASSIGN_FIX_SCRAP, BigDecimal.ZERO);
                // “待分配固定损耗”累计值
                BigDecimal groupSumNotAssignFixScrap = (BigDecimal) map.getOrDefault(KEY_GROUP_SUM_NOT_ASSIGN_FIX_SCRAP, BigDecimal.ZERO);
                BigDecimal groupSumFixScrap = groupSumAssignFixScrap.add(groupSumNotAssignFixScrap);
                if (fixScrap.compareTo(groupSumFixScrap) != 0) {
                    String msg = String
                            .format(ResManager
                                            .loadKDString(
                                                    "分配组“%1$s”下的累计“分配固定损耗”与累计“待分配固定损耗”之和（%2$s）不等于“固定损耗”（%3$s），请修改。",
                                                    "ProgrameDataValidator_43", "mmc-fmm-opplugin"),
                                    groupId, groupSumFixScrap.stripTrailingZeros().toPlainString(), fixScrapStr);
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                if (groupSumAssignFixScrap.compareTo(fixScrap) > 0) {
                    String msg = String
                            .format(ResManager
                                            .loadKDString(
                                                    "分配组“%1$s”下的累计“分配固定损耗”（%2$s）必须小于等于“固定损耗”（%3$s），请修改。",
                                                    "ProgrameDataValidator_14", "mmc-fmm-opplugin"),
                                    groupId, groupSumAssignFixScrap.stripTrailingZeros().toPlainString(), fixScrapStr);
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }

            // 校验：“产品类型”保持一致
            if (prodTypeSet != null && prodTypeSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“产品类型”不一致，请修改。",
                        "ProgrameDataValidator_44", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：“物料编码”保持一致
            Set<Long> materialSet = (Set<Long>) map.get(KEY_GROUP_MATERIAL);
            if (materialSet != null && materialSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“物料编码”不一致，请修改。",
                        "ProgrameDataValidator_45", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：“说明”保持一致
            Set<String> descSet = (Set<String>) map.get(KEY_GROUP_DESC);
            if (descSet != null && descSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“说明”不一致，请修改。",
                        "ProgrameDataValidator_46", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：“辅助属性”保持一致
            Set<Long> auxPropertySet = (Set<Long>) map.get(KEY_GROUP_AUX_PROPERTY);
            if (auxPropertySet != null && auxPropertySet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“辅助属性”不一致，请修改。",
                        "ProgrameDataValidator_47", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：“基本单位”保持一致
            Set<Long> unitSet = (Set<Long>) map.get(KEY_GROUP_UNIT);
            if (unitSet != null && unitSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“基本单位”不一致，请修改。",
                        "ProgrameDataValidator_48", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：“用量类型”保持一致
            Set<String> qtyTypeSet = (Set<String>) map.get(KEY_GROUP_QTY_TYPE);
            if (qtyTypeSet != null && qtyTypeSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“用量类型”不一致，请修改。",
                        "ProgrameDataValidator_49", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：“生效时间”保持一致
            Set<String> validDateSet = (Set<String>) map.get(KEY_GROUP_VALID_DATE);
            if (validDateSet != null && validDateSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“生效时间”不一致，请修改。",
                        "ProgrameDataValidator_53", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：“失效时间”保持一致
            Set<String> inValidDateSet = (Set<String>) map.get(KEY_GROUP_IN_VALID_DATE);
            if (inValidDateSet != null && inValidDateSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“失效时间”不一致，请修改。",
                        "ProgrameDataValidator_54", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：“跳层”保持一致
            Set<Boolean> jumpLevelSet = (Set<Boolean>) map.get(KEY_GROUP_IS_JUMP_LEVEL);
            if (jumpLevelSet != null && jumpLevelSet.size() > 1) {
                String msg = String.format(ResManager.loadKDString("分配组“%s”下的“跳层”不一致，请修改。",
                        "ProgrameDataValidator_55", "mmc-fmm-opplugin"), groupId);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 校验：同一分配组内，“物料编码”、“工序号”需唯一
            Map<String, Integer> groupAssignDimMap = (Map<String, Integer>) map.get(KEY_GROUP_ASSIGN_DIM);
            for (Map.Entry<String, Integer> dimEntry : groupAssignDimMap.entrySet()) {
                String dim = dimEntry.getKey();
                Integer count = dimEntry.getValue();
                if (count <= 1 || !dim.contains("\u0001")) {
                    continue;
                }
                String[] split = dim.split("\u0001");
                if (split.length < 2) {
                    continue;
                }
                String msg = String.format(ResManager
                                .loadKDString("同一分配组内，物料“%1$s”、工序号“%2$s”存在重复的分录行。", "ProgrameDataValidator_56",
                                        "mmc-fmm-opplugin"),
                        split[1], split[0]);
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }

    }

    /**收集阶梯信息字段数据*/
    private Map<String, Map<String, Object>> collectStageData(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        // 阶梯集合
        Map<String, Map<String, Object>> stageDataMap = new HashMap<>(groupEntry.size());
        for (int i = 0; i < groupEntry.size(); i++) {
            DynamicObject row = groupEntry.get(i);
            String groupId = row.getString("groupid");
            if (StringUtils.isBlank(groupId)) {
                continue;
            }
            String entryQtyType = row.getString("entryqtytype");
            if (!"C".equals(entryQtyType)) {
                continue;
            }
            int entryProNo = row.getInt("entryprono");
            boolean isSrcStage = entryProNo == 0;
            DynamicObjectCollection stageEntry = row.getDynamicObjectCollection("stageentity");
            for (int j = 0; j < stageEntry.size(); j++) {
                DynamicObject subRow = stageEntry.get(j);
                // 阶梯信息主键值
                long subRowId = subRow.getLong("id");
                // 源阶梯ID，用于分配时寻找源阶梯数据。
                String stageSourceId = subRow.getString("stagesourceid");
                if (isSrcStage) {
                    stageSourceId = String.valueOf(subRowId);
                    // 校验“源阶梯”的主键值为空，属于数据有误。
                    if (subRowId == 0) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：数据有误，该行是源阶梯，但主键为空。", "ProgrameDataValidator_30", "mmc-fmm-opplugin"),
                                (i + 1), (j + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                } else {
                    // 校验“非源阶梯”的“来源阶梯ID”为空，属于数据有误。
                    if (StringUtils.isBlank(stageSourceId)) {
                        String msg = String.format(
                                ResManager.loadKDString("物料信息第%1$s行，阶梯信息第%2$s行：数据有误，该行是分配出来的阶梯，但“来源阶梯ID”为空。", "ProgrameDataValidator_31", "mmc-fmm-opplugin"),
                                (i + 1), (j + 1));
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
                Map<String, Object> stageMap = stageDataMap.computeIfAbsent(stageSourceId, v -> new HashMap<>(16));
                // “分配用量：分子”
                recordedSumData(stageMap, subRow, "assignedstagenumerator", KEY_STAGE_SUM_ASSIGN_NUMERATOR);
                // “待分配用量：分子”
                recordedSumData(stageMap, subRow, "assignstagenumerator", KEY_STAGE_SUM_NOT_ASSIGN_NUMERATOR);
                // “分配固定损耗”
                recordedSumData(stageMap, subRow, "assginedstagefixscrap", KEY_STAGE_SUM_ASSIGN_FIX_SCRAP);
                // “待分配固定损耗”
                recordedSumData(stageMap, subRow, "assginstagefixscrap", KEY_STAGE_SUM_NOT_ASSIGN_FIX_SCRAP);
                // “标准用量：分子”
                recordedBigDecimalData(stageMap, subRow, "stagenumerator", KEY_STAGE_NUMERATOR);
                // “标准用量：分母”
                recordedBigDecimalData(stageMap, subRow, "stagedenominator", KEY_STAGE_DENOMINATOR);
                // “批量（从）”
                recordedBigDecimalData(stageMap, subRow, "batchstartqty", KEY_STAGE_BATCH_START_QTY);
                // “批量（至）”
                recordedBigDecimalData(stageMap, subRow, "batchendqty", KEY_STAGE_BATCH_END_QTY);
                // “阶梯固定”
                recordedBooleanData(stageMap, subRow, "isstagefix", KEY_STAGE_IS_STAGE_FIX);
                // “固定损耗”
                recordedBigDecimalData(stageMap, subRow, "stagefixscrap", KEY_STAGE_FIX_SCRAP);
                // “变动损耗率”
                recordedBigDecimalData(stageMap, subRow, "stagescraprate", KEY_STAGE_SCRAP_RATE);
            }
        }
        return stageDataMap;
    }

    /**收集分配组字段数据*/
    private Map<String, Map<String, Object>> collectGroupData(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection groupEntry = dataEntity.getDynamicObjectCollection("groupentity");
        Map<String, Map<String, Object>> groupDataMap = new HashMap<>(groupEntry.size());
        for (DynamicObject row : groupEntry) {
            String groupId = row.getString("groupid");
            if (StringUtils.isBlank(groupId)) {
                continue;
            }
            Map<String, Object> groupMap = groupDataMap.computeIfAbsent(groupId, v -> new HashMap<>(8));
            // “分配固定损耗”累计值
            recordedSumData(groupMap, row, "assignrate", KEY_GROUP_SUM_ASSIGN_FIX_SCRAP);
            // “待分配固定损耗”累计值
            recordedSumData(groupMap, row, "tobeassignrate", KEY_GROUP_SUM_NOT_ASSIGN_FIX_SCRAP);
            // “分配用量：分子”累计值
            recordedSumData(groupMap, row, "qtynumerator", KEY_GROUP_SUM_ASSIGN_NUMERATOR);
            // “待分配用量：分子”累计值
            recordedSumData(groupMap, row, "assignnumerator", KEY_GROUP_SUM_NOT_ASSIGN_NUMERATOR);
            // “标准用量：分子”
            recordedBigDecimalData(groupMap, row, "entryqtynumerator", KEY_GROUP_NUMERATOR);
            // “标准用量：分母”
            recordedBigDecimalData(groupMap, row, "entryqtydenominator", KEY_GROUP_DENOMINATOR);
            // “分配产出比例”累计值
            recordedSumData(groupMap, row, "assignentryprorate", KEY_GROUP_SUM_ASSIGN_PRORATE);
            // “待分配产出比例”累计值
            recordedSumData(groupMap, row, "unassignentryprorate", KEY_GROUP_SUM_NOT_ASSIGN_PRORATE);
            // “标准产出比”
            recordedBigDecimalData(groupMap, row, "entryprorate", KEY_GROUP_PRORATE);
            // “固定损耗”
            recordedBigDecimalData(groupMap, row, "fixscrap", KEY_GROUP_FIX_SCRAP);
            // “产品类型”
            recordedStringData(groupMap, row, "prodtype", KEY_GROUP_PROD_TYPE);
            // “物料编码”
            recordedDynamicObjectData(groupMap, row, "entrymaterial", KEY_GROUP_MATERIAL);
            // “说明”
            recordedStringData(groupMap, row, "entrydesc", KEY_GROUP_DESC);
            // “辅助属性”
            recordedDynamicObjectData(groupMap, row, "entryauxproperty", KEY_GROUP_AUX_PROPERTY);
            // “基本单位”
            recordedDynamicObjectData(groupMap, row, "entryunit", KEY_GROUP_UNIT);
            // “用量类型”
            recordedStringData(groupMap, row, "entryqtytype", KEY_GROUP_QTY_TYPE);
            // “生效时间”
            recordedDateData(groupMap, row, "entryvaliddate", KEY_GROUP_VALID_DATE);
            // “失效时间”
            recordedDateData(groupMap, row, "entryinvaliddate", KEY_GROUP_IN_VALID_DATE);
            // “跳层”
            recordedBooleanData(groupMap, row, "entryisjumplevel", KEY_GROUP_IS_JUMP_LEVEL);
            // 同一分配组内，“物料编码”、“工序号”需唯一
            recordedGroupAssignDim(groupMap, row);
        }
        return groupDataMap;
    }

    private void recordedGroupAssignDim(Map<String, Object> dataMap, DynamicObject row) {
        // “工序号”+“物料编码”出现次数
        int processNo = row.getInt("entryprono");
        DynamicObject material = row.getDynamicObject("entrymaterial");
        String materialNumber = material == null ? "" : material.getString("number");
        String groupAssignDim = processNo + "\u0001" + materialNumber;
        Map<String, Integer> dimMap = (Map<String, Integer>) dataMap.computeIfAbsent(KEY_GROUP_ASSIGN_DIM, v -> new HashMap<>());
        Integer cnt = dimMap.computeIfAbsent(groupAssignDim, v -> 0);
        cnt++;
        dimMap.put(groupAssignDim, cnt);
    }

    private void recordedBooleanData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        boolean data = row.getBoolean(fieldKey);
        Set<Boolean> dataSet = (Set<Boolean>) dataMap.computeIfAbsent(mapKey, v -> new HashSet<>(4));
        dataSet.add(data);
    }

    private void recordedDateData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        Date data = row.getDate(fieldKey);
        String dataStr = data == null ? "" : DateCommonUtils.formatLongDate(data);
        Set<String> dataSet = (Set<String>) dataMap.computeIfAbsent(mapKey, v -> new HashSet<>(4));
        dataSet.add(dataStr);
    }

    private void recordedStringData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        String data = row.getString(fieldKey);
        data = data == null ? "" : data;
        Set<String> dataSet = (Set<String>) dataMap.computeIfAbsent(mapKey, v -> new HashSet<>(4));
        dataSet.add(data);
    }

    private void recordedDynamicObjectData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        DynamicObject data = row.getDynamicObject(fieldKey);
        long dataId = data == null ? 0 : data.getLong("id");
        Set<Long> dataSet = (Set<Long>) dataMap.computeIfAbsent(mapKey, v -> new HashSet<>(4));
        dataSet.add(dataId);
    }

    private void recordedBigDecimalData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        BigDecimal data = row.getBigDecimal(fieldKey);
        String dataStr = data.stripTrailingZeros().toPlainString();
        Set<String> dataSet = (Set<String>) dataMap.computeIfAbsent(mapKey, v -> new HashSet<>(4));
        dataSet.add(dataStr);
    }

    /**数据累加*/
    private void recordedSumData(Map<String, Object> dataMap, DynamicObject row, String fieldKey, String mapKey) {
        BigDecimal data = row.getBigDecimal(fieldKey);
        BigDecimal sumData = (BigDecimal) dataMap.getOrDefault(mapKey, BigDecimal.ZERO);
        sumData = sumData.add(data);
        dataMap.put(mapKey, sumData);
    }
    public void checkMustResource(ExtendedDataEntity dataEntity,DynamicObject processRow) {
        if (dataEntity==null || processRow==null)
            return;
        DynamicObject obj = dataEntity.getDataEntity();
        if (obj==null)
            return;
        //查询工艺路线资源是否必录
        DynamicObject workcenter = obj.getDynamicObject("proroute");
        if (workcenter!=null && workcenter.containsProperty("ismustres")
                && workcenter.getBoolean("ismustres")) {
            DynamicObjectCollection actentryEntityDOC = processRow.getDynamicObjectCollection("activeentity");
            for (DynamicObject item : actentryEntityDOC) {
                String actname = "";
                DynamicObject activity = item.getDynamicObject("activenum");
                if (activity!=null)
                    actname = activity.getString("name");
                if (item.getBigDecimal("basicqty").compareTo(BigDecimal.ZERO) != 0 && item.get("resouce")==null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "工作中心“%1$s”的资源必录等于“是”，工序活动“%2$s”的工时不等于0时，综合资源字段不允许为空。",
                            "ProgrameDataValidator_91",
                            "mmc-fmm-opplugin"),workcenter.getString("name"),actname));
                }
            }
        }
    }
}
