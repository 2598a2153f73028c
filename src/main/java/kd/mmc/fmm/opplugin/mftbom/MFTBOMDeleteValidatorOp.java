/*
 * Blocks deleting a BOM whose replacement number is 0 when a stored pdm_mftbom record exists with
 * the same material, version, auxiliary property and type and a nonzero replacement number.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM删除校验逻辑
 */
public class MFTBOMDeleteValidatorOp extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] objs = this.getDataEntities();

        Set<Long> pkSet = new HashSet<>(100);
        // Maps each primary key to its entity, so an error found on a stored row is attached to
        // the entity being deleted.
        Map<Long, ExtendedDataEntity> entityByPk = new HashMap<>(100);
        for (ExtendedDataEntity obj : objs) {
            DynamicObject bom = obj.getDataEntity();
            long pkValue = Long.parseLong(bom.getPkValue().toString());
            pkSet.add(pkValue);
            entityByPk.put(pkValue , obj);
        }

        // The fields are reloaded from storage by id, so the check uses stored values rather than
        // the values in the deleted entities.
        DynamicObjectCollection storedBoms = QueryServiceHelper.query("pdm_mftbom",
                "id,material,version,newreplaceno,replaceno,auxproperty,type", new QFilter[]{new QFilter("id","in",pkSet)});

        for (int i = 0 ; i<storedBoms.size() ; i++){
            DynamicObject bomObj = storedBoms.get(i);

            long id = bomObj.getLong("id");
            long material = bomObj.getLong("material");
            long version = bomObj.getLong("version");
            long replaceno = bomObj.getLong("newreplaceno");
            long auxproperty = bomObj.getLong("auxproperty");
            long type = bomObj.getLong("type");
            //BOM已经被替代，不能删除
            if(replaceno == 0){
                QFilter materialQ = new QFilter("material" , "=" , material);
                QFilter versionQ = new QFilter("version" , "=" , version);
                QFilter auxpropertyQ = new QFilter("auxproperty" , "=" , auxproperty);
                // Any nonzero replacement number on another BOM with the same fields blocks the
                // delete.
                QFilter replacenoQ = new QFilter("newreplaceno" , "!=" , 0L);
                QFilter typeQ = new QFilter("type" , "=" , type);
                if (QueryServiceHelper.exists("pdm_mftbom", new QFilter[]{materialQ,versionQ,auxpropertyQ,replacenoQ,typeQ})){
                    addErrorMessage(entityByPk.get(id),ResManager.loadKDString("存在相同的BOM类型、物料、版本、辅助属性的替代数据，不能被删除。", "MFTBOMDeleteValidatorOp_0", "mmc-fmm-opplugin"));
                }
            }
        }

    }
}
