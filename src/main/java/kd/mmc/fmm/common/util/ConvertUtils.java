/*
 * Static conversions that turn empty values into 0L or null.
 */
package kd.mmc.fmm.common.util;

/**
 * 类型转换工具
 */
public class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * 转为Long，空值为0
     */
    public static Long toLong(Object value) {
        // Whitespace-only text gives 0 as well; text that is not an integer makes Long.valueOf
        // throw NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        if (value instanceof Number) {
            // Fractions are cut off, so 2.9 becomes 2.
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    /**
     * 转为字符串，空值为null
     */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
