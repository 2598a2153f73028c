package kd.mmc.fmm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 单据属性读取工具：对象为空或没有该属性时不抛异常，返回空值（布尔为FALSE，数值为0）
 */
public class MMCUtils {

    /**
     * 获取单据某一属性值(获取数据类型Object)
     */
    public static Object getDynamicObjectData(DynamicObject dynObj, String param) {
        if (dynObj == null || param == null) {
            return null;
        }
        IDataEntityType det = dynObj.getDataEntityType();
        if (det == null || det.getProperties() == null || !det.getProperties().containsKey(param)) {
            return null;
        }
        return dynObj.get(param);
    }

    /**
     * 获取单据某一属性值(获取的数据类型DynamicObject)
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject dynObj, String param) {
        Object value = getDynamicObjectData(dynObj, param);
        return (value instanceof DynamicObject) ? (DynamicObject) value : null;
    }

    /**
     * 获取单据某一属性值(获取的数据类型String)
     */
    public static String getDynamicObjectStringData(DynamicObject dynObj, String param) {
        Object value = getDynamicObjectData(dynObj, param);
        return (value == null) ? null : value.toString();
    }

    /**
     * 获取单据参数的Boolean标识
     */
    public static Boolean getDynamicObjectBooleanData(DynamicObject dynObj, String param) {
        Object value = getDynamicObjectData(dynObj, param);
        return (value instanceof Boolean) ? (Boolean) value : Boolean.FALSE;
    }

    /**
     * 获取单据某一属性值(获取的数据类型BigDecimal)，为空时返回0
     */
    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject dynObj, String param) {
        Object value = getDynamicObjectData(dynObj, param);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
