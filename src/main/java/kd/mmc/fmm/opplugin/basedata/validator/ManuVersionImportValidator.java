/*
 * Validates manufacturing version records. Every record must have a quantity range whose start
 * does not exceed its end. For save, submit and audit operations, the BOM given must also belong
 * to the record's material. Membership is checked by querying pdm_mftbom for BOMs whose material's
 * master id matches, then comparing BOM numbers.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManuVersionImportValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject manuVersion = dataEntities[i].getDataEntity();
            String operateKey = getOperateKey();
            // 校验：本次导入数量范围从不能大于至
            this.validateQty(dataEntities[i], manuVersion);

            // Any other operation key receives only the quantity check.
            switch (operateKey) {
                case "save":
                    this.checkMaterialAndBom(dataEntities[i], manuVersion);
                    break;
                case "submit":
                    this.checkMaterialAndBom(dataEntities[i], manuVersion);
                    break;
                case "audit":
                    this.checkMaterialAndBom(dataEntities[i], manuVersion);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 校验：本次导入数量范围从不能大于至
     * 
     * @param dataEntity
     */
    private void validateQty(ExtendedDataEntity dataEntity, DynamicObject manuVersion) {
        BigDecimal beginqty = manuVersion.getBigDecimal("beginqty");
        BigDecimal endqty = manuVersion.getBigDecimal("endqty");
        // Equal values pass. For example, beginqty 10 and endqty 5 give compareTo 1 and an error,
        // while 5 and 5 give 0 and no error.
        if (beginqty.compareTo(endqty) > 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("字段\"数量范围从\"不允许大于\"数量至\"，请修改。",
                "ManuVersionImportValidator_1", "mmc-fmm-opplugin"));
        }
    }

    /**
     * 校验：制造版本中的bom必须在物料中存在
     * 
     * @param dataEntity
     */
    private void checkMaterialAndBom(ExtendedDataEntity dataEntity, DynamicObject manuVersion) {
        DynamicObject material = manuVersion.getDynamicObject("material");
        DynamicObject bom = manuVersion.getDynamicObject("bom");
        // The check is skipped when either the material or the BOM is empty, and also when the
        // material has no masterid, so no error is raised in those cases.
        if (null != material && null != bom) {
            boolean checkFlag = false;
            material = material.getDynamicObject("masterid");
            if (null != material) {
                Long materialId = material.getLong("id");
                // One query runs per record, and only the number field is fetched, because
                // matching is done by BOM number.
                DynamicObjectCollection mftBoms =
                    QueryServiceHelper.query("pdm_mftbom", "number", new QFilter[] {
                        new QFilter("material.masterid.id", "=", materialId)});
                for (DynamicObject mftBom : mftBoms) {
                    if (null == mftBom) {
                        continue;
                    }
                    String bomNumber = mftBom.getString("number");
                    // The first match ends the loop. If nothing matches, checkFlag stays false and
                    // the error is added.
                    if (StringUtils.equals(bomNumber, bom.getString("number"))) {
                        checkFlag = true;
                        break;
                    }
                }
                if (!checkFlag) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("填写的bom与物料中的bom不一致，请确认。",
                            "ManuVersionImportValidator_0", "mmc-fmm-opplugin"));
                }
            }

        }

    }

}
