package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 制造公共工具
 */
public class MMCUtils {

    /**
     * 除法：分母为空或为零时结果为零，保留10位小数
     */
    public static BigDecimal divide(BigDecimal numerator, BigDecimal denominator) {
        if (numerator == null || denominator == null || denominator.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return numerator.divide(denominator, 10, RoundingMode.HALF_UP);
    }
}
