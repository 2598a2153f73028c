/*
 * Stand-in for the host platform's log factory: every log writes to standard error.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message) {
                System.err.println(level + " " + name + " - " + message);
            }

            @Override
            public void info(String message) {
                write("INFO", message);
            }

            @Override
            public void warn(String message) {
                write("WARN", message);
            }

            @Override
            public void error(String message) {
                write("ERROR", message);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message + ": " + t);
            }

            @Override
            public void debug(String message) {
                write("DEBUG", message);
            }
        };
    }

    static String format(String format, Object... args) {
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
