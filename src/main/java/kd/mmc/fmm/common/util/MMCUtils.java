package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.fmm.opplugin.mftbom.helper.DynamicObjDataUtil;

/**
 * 动态对象取值工具：取值规则同 DynamicObjDataUtil（对象、属性为空或实体无此属性时返回 null）
 */
public class MMCUtils {

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject dynObj, String param) {
        return DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dynObj, param);
    }

    public static String getDynamicObjectStringData(DynamicObject dynObj, String param) {
        return DynamicObjDataUtil.getDynamicObjectStringData(dynObj, param);
    }

    public static Long getDynamicObjectPK(DynamicObject dynObj) {
        return DynamicObjDataUtil.getDynamicObjectPK(dynObj);
    }
}
