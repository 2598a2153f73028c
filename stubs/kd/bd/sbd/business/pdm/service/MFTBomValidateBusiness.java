/*
 * Stand-in for the supply chain base data's BOM validation service: whether the auxiliary
 * property must be entered for a material, read from the stored material (bd_material).
 */
package kd.bd.sbd.business.pdm.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MFTBomValidateBusiness {

    /** True when the material uses auxiliary properties ("isuseauxpty"); the type and org do not change it here. */
    public static boolean isAuxpMustInput(DynamicObject material, DynamicObject bomType, DynamicObject org) {
        if (material == null) {
            return false;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
        return (stored == null ? material : stored).getBoolean("isuseauxpty");
    }
}
