// Stand-in of the platform type: hands out loggers writing to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        // 日志级别取系统属性 log.level（如 INFO），缺省只记警告以上，运行器与测试的输出只留用户看到的内容
        logger.setLevel(Level.parse(System.getProperty("log.level", "WARNING")));
        return new Log() {
            private String fmt(String format, Object... args) {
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

            public void info(String message) {
                logger.info(message);
            }

            public void info(String format, Object... args) {
                logger.info(fmt(format, args));
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void warn(String format, Object... args) {
                logger.warning(fmt(format, args));
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
            }

            public void error(String format, Object... args) {
                logger.severe(fmt(format, args));
            }

            public void debug(String message) {
                logger.fine(message);
            }

            public void debug(String format, Object... args) {
                logger.fine(fmt(format, args));
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }
}
