/*
 * Stand-in for the host platform's log.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);

    void debug(String message);

    /** With "{}" placeholders filled in order by the arguments. */
    default void info(String format, Object... args) {
        info(fill(format, args));
    }

    default void warn(String format, Object... args) {
        warn(fill(format, args));
    }

    default void debug(String format, Object... args) {
        debug(fill(format, args));
    }

    default void error(String format, Object... args) {
        error(fill(format, args));
    }

    static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
