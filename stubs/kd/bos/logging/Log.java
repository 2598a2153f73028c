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

    /** "{}" placeholders are filled with the arguments in order. */
    default void warn(String format, Object... args) {
        warn(LogFactory.format(format, args));
    }

    default void error(String format, Object... args) {
        error(LogFactory.format(format, args));
    }
}
