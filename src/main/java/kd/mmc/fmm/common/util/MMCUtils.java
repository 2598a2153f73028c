/*
 * Reads values from DynamicObjects through DynamicObjDataUtil and does null-tolerant decimal
 * division.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.fmm.opplugin.mftbom.helper.DynamicObjDataUtil;

/**
 * 制造公共工具：动态对象取值规则同 DynamicObjDataUtil（对象、属性为空或实体无此属性时返回 null）
 */
public class MMCUtils {

    public static Object getDynamicObjectData(DynamicObject dynObj, String param) {
        return DynamicObjDataUtil.getDynamicObjectData(dynObj, param);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject dynObj, String param) {
        return DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dynObj, param);
    }

    public static String getDynamicObjectStringData(DynamicObject dynObj, String param) {
        return DynamicObjDataUtil.getDynamicObjectStringData(dynObj, param);
    }

    public static Boolean getDynamicObjectBooleanData(DynamicObject dynObj, String param) {
        return DynamicObjDataUtil.getDynamicObjectBooleanData(dynObj, param);
    }

    /**
     * 获取单据某一属性值(获取的数据类型BigDecimal)，为空时返回0
     */
    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject dynObj, String param) {
        // A BigDecimal is returned as is, null gives 0, and any other value is parsed from its
        // text, so Integer 5 gives 5; text that is not a number throws NumberFormatException.
        Object value = getDynamicObjectData(dynObj, param);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public static Long getDynamicObjectPK(DynamicObject dynObj) {
        return DynamicObjDataUtil.getDynamicObjectPK(dynObj);
    }

    /**
     * 除法：分母为空或为零时结果为零，保留10位小数
     */
    public static BigDecimal divide(BigDecimal numerator, BigDecimal denominator) {
        // A null numerator also gives zero; for example 1 divided by 3 gives 0.3333333333, rounded
        // half-up.
        if (numerator == null || denominator == null || denominator.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return numerator.divide(denominator, 10, RoundingMode.HALF_UP);
    }
}
