/*
 * Stand-in for the host platform's resource manager: returns the text it is given, formatted with
 * the arguments when there are any ({0} places, else %s ones).
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? java.text.MessageFormat.format(text, args) : String.format(text, args);
    }
}
