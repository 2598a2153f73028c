/*
 * Validates the configuration number on manufacturing BOMs according to the purpose of the BOM
 * type, and backfills each component entry's configuration property from its material. validate
 * checks the header first: a missing type is an error, purpose "B" skips all checks, and purpose
 * "C" requires a header configuredcode. BOMs that pass these header checks go on to entryValidate
 * for row checks. The whole loop is timed and reported as a metric together with the BOM count.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsRecord;

/**
 * 配置号校验
 */
public class BOMConfigCodeValidator extends AbstractValidator {

    /** 实体编码 */
    private static final String ENTITY_NAME = "pdm_mftbom";
    /** 性能监控-操作编码-BOM配置号校验 */
    private static final String OP_NUMBER = "mftbom_configcode_validate";

    @Override
    public void validate() {
        ExtendedDataEntity[] objs = this.getDataEntities();

        // An empty or null batch returns before any metric record is created, so nothing is
        // reported for it.
        if (objs == null || objs.length <= 0) {
            return;
        }

        // 设置性能监控参数
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
        record.setEntity(ENTITY_NAME);
        record.setNumber(OP_NUMBER);
        record.recordStartTime();

        for (ExtendedDataEntity obj : objs) {
            DynamicObject bom = obj.getDataEntity();
            DynamicObject typeObj = bom.getDynamicObject("type");
            if (typeObj == null) {
                String errorMsg = String.format(ResManager.loadKDString("请填写BOM类型。",
                        "BOMConfigCodeValidator_5", "mmc-fmm-opplugin"));
                this.addErrorMessage(obj, errorMsg);
                // continue skips the remaining checks and the entry validation for this BOM only,
                // so at most one header error is reported per BOM.
                continue;
            }

            String purpose = typeObj.getString("purpose");
            // 用途为B时不校验
            if ("B".equals(purpose)) {
                continue;
            }
            DynamicObject configCodeObj = bom.getDynamicObject("configuredcode");

            // 用途=订单,必填配置号
            if ("C".equals(purpose) && configCodeObj == null) {
                String errorMsg = String.format(ResManager.loadKDString("BOM类型“%s”用途为“订单”，请填写“配置号”。",
                        "BOMConfigCodeValidator_6", "mmc-fmm-opplugin"), typeObj.getString("number"));
                this.addErrorMessage(obj, errorMsg);
                continue;
            }

            // 组件分录校验
            this.entryValidate(bom, obj);
        }

        record.setIdcount(String.valueOf(objs.length));
        // 性能监控
        IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), ENTITY_NAME, record.getLabels());
    }

    /**
     * 组件分录校验
     * 
     * @param bom
     * @param obj
     */
    public void entryValidate(DynamicObject bom, ExtendedDataEntity obj) {
        // Reads the type again and assumes it is non-null, which validate ensures before calling
        // this method.
        DynamicObject typeObj = bom.getDynamicObject("type");
        String purpose = typeObj.getString("purpose");

        DynamicObjectCollection entryCol = bom.getDynamicObjectCollection("entry");
        if (entryCol == null) {
            return;
        }

        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entry = entryCol.get(i);
            DynamicObject entryMatInfo = entry.getDynamicObject("entrymaterial");
            // When the entry type defines entrymaterialid, that property replaces entrymaterial as
            // the component's material.
            if (entry.getDataEntityType().getProperties().containsKey("entrymaterialid")) {
                entryMatInfo = entry.getDynamicObject("entrymaterialid");
            }
            // 物料为空
            if (entryMatInfo == null) {
                String messagePattern = ResManager.loadKDString("组件分录第%s行,组件编码为空，请填写组件编码。",
                        "BOMConfigCodeValidator_7", "mmc-fmm-opplugin");

                String errorMsg = String.format(messagePattern, i + 1);
                this.addErrorMessage(obj, errorMsg);
                // Stops at the first row without a material, so later rows are neither checked nor
                // backfilled. Row numbers are 1-based: index 0 is reported as row 1.
                break;
            }

            DynamicObject entryMatObj = null;
            // 物料生产信息，取主档物料
            if ("bd_materialmftinfo".equals(entryMatInfo.getDataEntityType().getName())) {
                entryMatObj = entryMatInfo.getDynamicObject("masterid");
            } else {
                // 物料主档
                entryMatObj = entryMatInfo;
            }
            String configproperties = entryMatObj.getString("configproperties");
            DynamicObject entryConfigCode = entry.getDynamicObject("entryconfiguredcode");

            // Under purpose "C" the two checks exclude each other: configproperties "2" requires
            // an entry configuration code, and any other value forbids one. Other purposes skip
            // both checks.
            if ("C".equals(purpose) && "2".equals(configproperties) && entryConfigCode == null) {
                String messagePattern =
                    ResManager.loadKDString("组件分录第“%1$s”行，组件编码“%2$s”对应物料为配置件，请填写“配置号”。",
                        "BOMConfigCodeValidator_8", "mmc-fmm-opplugin");
                String errorMsg = String.format(messagePattern, i + 1, entryMatObj.getString("number"));
                this.addErrorMessage(obj, errorMsg);
            }

            if ("C".equals(purpose) && !"2".equals(configproperties) && entryConfigCode != null) {
                String messagePattern = ResManager.loadKDString("组件分录第“%1$s”行,组件编码“%2$s”对应物料为通用件，不能填写“配置号”。",
                    "BOMConfigCodeValidator_9", "mmc-fmm-opplugin");
                String errorMsg = String.format(messagePattern, i + 1, entryMatObj.getString("number"));
                this.addErrorMessage(obj, errorMsg);
            }

            // 回填组件配置属性
            entry.set("configproperties", configproperties);
        }

    }

}
