/*
 * Static entry point for slow-request logging. Plain messages go to one pluggable instance. The
 * formatted overload writes through SLF4J at a level chosen by a system property. Separate
 * counters record how many slow web, RPC and JDBC events were reported.
 */
package kd.bos.slowlog;

import kd.bos.monitor.sdk.KDCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 慢请求日志提供的抽象
 */
public abstract class SlowLogger {

    private static final Logger logger = LoggerFactory.getLogger(SlowLogger.class);
    /**
     * Read once at class load. Any value other than warn, info or debug, compared
     * case-insensitively, makes the formatted overload log at error.
     */
    private static final String LEVEL = System.getProperty("slowlogger.level", "error");
    private static final KDCounter COUNTER_SLOW_WEB = KDCounter.build("slow_logger_web", "Number of web slow log");
    private static final KDCounter COUNTER_SLOW_RPC = KDCounter.build("slow_logger_rpc", "Number of rpc slow log");
    private static final KDCounter COUNTER_SLOW_JDBC = KDCounter.build("slow_logger_jdbc", "Number of jdbc slow log");
    private static SlowLogger instance;

    public static void setInstance(SlowLogger logger) {
        instance = logger;
    }

    /**
     * Until setInstance is called with a non-null logger, messages sent here are silently dropped.
     */
    public static void log(String message) {
        if (instance != null) {
            instance.log0(message);
        }
    }

    protected abstract void log0(String message);

    public static void log(String message, Object... args) {
        if ("warn".equalsIgnoreCase(LEVEL)) {
            logger.warn(message, args);
        } else if ("info".equalsIgnoreCase(LEVEL)) {
            logger.info(message, args);
        } else if ("debug".equalsIgnoreCase(LEVEL)) {
            logger.debug(message, args);
        } else {
            logger.error(message, args);
        }
    }

    public static void count(String type) {
        boolean enable = false;
        try {
            // Read on every call, so counting can be switched at runtime. It defaults to true, and
            // parseBoolean yields false for anything other than "true" in any case.
            String value = System.getProperty("SlowLogger.monitor.enable", "true");
            enable = Boolean.parseBoolean(value);
        } catch (IllegalArgumentException | NullPointerException e) {}

        if (enable) {
            // Only the exact strings WEB, RPC and JDBC increment a counter. Other values count
            // nothing, and a null type throws from the string switch.
            switch (type) {
                case "WEB":COUNTER_SLOW_WEB.inc();
                    break;
                case "RPC":COUNTER_SLOW_RPC.inc();
                    break;
                case "JDBC":COUNTER_SLOW_JDBC.inc();
                    break;
            }
        }
    }

}
