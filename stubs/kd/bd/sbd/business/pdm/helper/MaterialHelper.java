/*
 * Stand-in for the material application's helper: reads the material's flags from its stored
 * "bd_material" row (a production-info row is read through its "masterid").
 */
package kd.bd.sbd.business.pdm.helper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class MaterialHelper {

    /** Whether the material is managed by versions ("isenablematerialversion"). */
    public static Boolean isEnableMaterialVersion(DynamicObject material) {
        return master(material).getBoolean("isenablematerialversion");
    }

    /** Whether the material uses auxiliary properties ("isuseauxpty"). */
    public static Boolean isUseAuxpty(DynamicObject material) {
        return master(material).getBoolean("isuseauxpty");
    }

    private static DynamicObject master(DynamicObject material) {
        DynamicObject master = material.getDynamicObject("masterid");
        DynamicObject stored = Store.get(master != null ? master.getPkValue() : material.getPkValue());
        return stored != null ? stored : material;
    }
}
