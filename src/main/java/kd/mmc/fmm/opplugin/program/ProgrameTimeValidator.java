/*
 * Reports an error for each input or output row whose validity dates fall outside the window given
 * by the first process row of the same program. A program with no rows in either entry is not
 * checked.
 */
package kd.mmc.fmm.opplugin.program;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 生失效时间校验
 **/
public class ProgrameTimeValidator extends AbstractValidator {
    @Override
    public void validate() {

        DynamicObject dataEntity;
        DynamicObjectCollection entryEntity;
        DynamicObjectCollection groupEntity;
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            dataEntity = extendedDataEntity.getDataEntity();
            entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            groupEntity = dataEntity.getDynamicObjectCollection("groupentity");

            doValidate(extendedDataEntity, groupEntity, entryEntity);
        }
    }

    private void doValidate(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection groupEntity, DynamicObjectCollection entryEntity) {

        if (groupEntity.isEmpty()){
            return;
        }
        if (entryEntity.isEmpty()){
            return;
        }

        DynamicObject groupObj;
        Date groupValidDate;
        Date groupInvalidDate;
        // Only the first process row sets the window, whatever process row a group row belongs to,
        // which is why the message always names process row 1.
        DynamicObject proEntryObj = entryEntity.get(0);
        Date proValidate = proEntryObj.getDate("validate");
        Date proInValidate = proEntryObj.getDate("invalidate");

        for (int i = 0; i < groupEntity.size(); i++) {
            groupObj = groupEntity.get(i);
            groupValidDate = groupObj.getDate("entryvaliddate");
            groupInvalidDate = groupObj.getDate("entryinvaliddate");

            // A row fails when it starts after the process end, ends after it, or starts before the
            // process start. With a process window of day 10 to day 20, rows from day 5 to day 15
            // and from day 15 to day 25 fail, while a row from day 10 to day 20 passes.
            if (groupValidDate.after(proInValidate) || groupInvalidDate.after(proInValidate)
                    || groupValidDate.before(proValidate)) {
                // i + 1 turns the zero-based index into the row number shown to the user.
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("工序投料及产出分录”第%1s行，“生/失效时间”不在分配的“工序分录”第%2s行的“生/失效时间”范围内，请调整。", "ProgrameTimeValidator_0", "mmc-fmm-opplugin"), i + 1, 1));
            }
        }
    }
}
