/*
 * Formats and parses dates with the fixed "yyyy-MM-dd HH:mm:ss" pattern, turning parse errors into
 * business exceptions.
 */
package kd.mmc.fmm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具：长日期格式 yyyy-MM-dd HH:mm:ss
 */
public class DateCommonUtils {

    private static final String LONG_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateCommonUtils() {
    }

    /**
     * 格式化为长日期文本
     */
    public static String formatLongDate(Date date) {
        // A new SimpleDateFormat on each call, because that class is not thread-safe.
        return new SimpleDateFormat(LONG_DATE_PATTERN).format(date);
    }

    /**
     * 解析长日期文本
     */
    public static Date parseLongDate(String text) {
        try {
            return new SimpleDateFormat(LONG_DATE_PATTERN).parse(text);
        } catch (ParseException e) {
            // The bad text becomes the exception message.
            throw new KDBizException(text);
        }
    }
}
