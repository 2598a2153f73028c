/*
 * Validator that rejects a bill whose invoiceplan collection references the same invoiceplanentry
 * id on more than one row, reporting at most one error per bill.
 */
package kd.pmc.pmts.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工程项目 - 里程碑校验器
 * 校验目标: invoiceplan 开票计划页签中是否存在重复的开票计划分录行
 */
public class MilestoneInvoicePlanDuplicateValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Both the collection and its invoiceplanentry field are requested so the row values are
        // loaded before validate runs.
        Set<String> fields = super.preparePropertys();
        fields.add("invoiceplan");
        fields.add("invoiceplan.invoiceplanentry");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        if (entities == null || entities.length == 0) {
            return;
        }
        for (ExtendedDataEntity extEntity : entities) {
            validateDuplicateInvoicePlanEntries(extEntity);
        }
    }

    /**
     * 校验 invoiceplan 开票计划页签中是否存在重复的 invoiceplanentry(开票计划分录行) id
     */
    private void validateDuplicateInvoicePlanEntries(ExtendedDataEntity extEntity) {
        DynamicObject bill = extEntity.getDataEntity();
        DynamicObjectCollection invoicePlanEntries = bill.getDynamicObjectCollection("invoiceplan");
        // Zero or one row cannot hold a duplicate, so no set is built.
        if (invoicePlanEntries == null || invoicePlanEntries.size() <= 1) {
            return;
        }
        Set<Long> seenEntryIds = new HashSet<>(invoicePlanEntries.size());
        for (DynamicObject row : invoicePlanEntries) {
            Object entryIdObj = row.get("invoiceplanentry");
            // Only Long values are compared; rows holding another type, null, or 0 are ignored, so
            // two empty rows are never reported as duplicates.
            if (!(entryIdObj instanceof Long)) {
                continue;
            }
            Long entryId = (Long) entryIdObj;
            if (entryId == null || entryId == 0L) {
                continue;
            }
            // Set.add returns false on a repeat, so ids [5, 7, 5] fail on the third row; the
            // method returns after the first message.
            if (!seenEntryIds.add(entryId)) {
                addErrorMessage(extEntity,
                        ResManager.loadKDString("里程碑开票页签中存在重复的开票计划分录行，请检查。",
                                "MilestoneInvoicePlanDuplicateValidator_0", "mmc-fmm-opplugin"));
                return;
            }
        }
    }
}
