// Stand-in for the platform's LogFactory: warnings and errors go to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            // Empty in this stub, as is debug, so those messages are dropped, unlike the
            // platform's logger.
            public void info(String message, Object... args) {
            }

            public void debug(String message, Object... args) {
            }

            public void warn(String message, Object... args) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void error(String message, Object... args) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(Throwable e) {
                System.err.println("ERROR " + name + ": " + e);
            }

            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message + " " + e);
            }
        };
    }
}
