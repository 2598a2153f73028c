/*
 * Save validator for replacement-number records. It rejects a blank number and a number used twice
 * under the same creating org, both among the records in this save and against stored records of
 * entityKey other than the record itself. Each problem becomes an error on the offending data
 * entity. Processing continues, so one save can report several records.
 */
package kd.mmc.fmm.business.replace;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * BOM替代号（替代关系）保存校验：BOM按创建组织和替代号编码引用替代号（见 BOMReplaceNoInfoUtils），
 * 所以替代号编码必录，且同一创建组织下不能重复（含本次保存的其他数据）。
 */
public abstract class AbstractBomReplacementSaveValidator extends AbstractValidator {

    /**
     * A record with a blank number gets one error and skips the duplicate checks.
     */
    @Override
    public void validate() {
        // key：创建组织id_替代号编码，value：本次保存中首个使用者的主键
        Map<String, Object> batchKeys = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject replacement = dataEntity.getDataEntity();
            String number = replacement.getString("number");
            if (StringUtils.isBlank(number)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“替代号”。",
                    "AbstractBomReplacementSaveValidator_0", "mmc-fmm-business"));
                continue;
            }
            DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(replacement, "createorg");
            // A record without a creating org is treated as org 0, so all such records share one
            // duplicate scope.
            Long orgId = orgObj == null ? 0L : orgObj.getLong("id");
            Object pk = replacement.getPkValue();
            QFilter filter = new QFilter("number", "=", number);
            filter.and(new QFilter("createorg", "=", orgId));
            // Excluding the record's own pk lets an existing record be saved again without
            // clashing with its stored copy.
            filter.and(new QFilter("id", "!=", pk));
            // putIfAbsent returns the earlier holder, so the first record with a key such as
            // "100_R01" passes the batch check and later ones are flagged. A batch hit skips the
            // database query.
            if (batchKeys.putIfAbsent(orgId + "_" + number, pk) != null
                || QueryServiceHelper.exists(entityKey, new QFilter[]{filter})) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("替代号“%s”在创建组织下已存在，请修改。",
                    "AbstractBomReplacementSaveValidator_1", "mmc-fmm-business"), number));
            }
        }
    }
}
