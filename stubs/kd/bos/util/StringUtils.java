/*
 * Stand-in for the host platform's second string utility class: only the members the plug-ins call.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
