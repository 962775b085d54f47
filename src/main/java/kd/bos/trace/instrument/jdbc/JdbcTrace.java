/*
 * Instruments JDBC statement execution. executeBefore opens a trace span and an in-memory span
 * tagged with the SQL, then starts a timer whose context is parked in ThreadTruck. executeAfter
 * must run on the same thread: it closes those spans, writes a slow-SQL log with a stack trace
 * when the statement crossed the configured threshold or matched a filter key, and tags the span
 * with the database address and type. It then sorts the elapsed time into slow meters. The last
 * distinct SQL per thread is remembered so slow logs can show the statement before it.
 */
package kd.bos.trace.instrument.jdbc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.govern.GovernConfigs;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.metric.Gauger;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.ShardingStats;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.util.JmxUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.util.hint.SQLHintUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcTrace {

    /**
     * Matches '@', '|' or '/' followed by up to 12 dot-separated labels and a ':port'. Inside the
     * brackets, '|' is a literal character.
     */
    private static final Pattern PATTERN_DB_URL = Pattern.compile("([@|/])([\\w-]{1,63}(\\.)?){1,12}:(\\d+)");
    /**
     * Caches the extracted host:port per full URL. URLs the pattern cannot parse map to
     * themselves.
     */
    private static final Map<String, String> urlMap = new ConcurrentHashMap<String, String>(8);
    private static final Logger logger = LoggerFactory.getLogger(JdbcTrace.class);
    private static final Timer timer = MetricSystem.timer("kd.metrics.sql.execute");
    /**
     * Key under which the timer context travels from executeBefore to executeAfter on the same
     * thread.
     */
    private static final String contextKey = "jdbc.timer.context";
    private static final Meter second1 = MetricSystem.meter("kd.metrics.sql.execute.slow1second");
    private static final Meter second5 = MetricSystem.meter("kd.metrics.sql.execute.slow5second");
    private static final Meter second10 = MetricSystem.meter("kd.metrics.sql.execute.slow10second");
    private static final Meter second30 = MetricSystem.meter("kd.metrics.sql.execute.slow30second");
    private static final Meter second60 = MetricSystem.meter("kd.metrics.sql.execute.slow60second");
    /**
     * Holds {sql, connection} for the last distinct statement run on this thread.
     */
    private static final ThreadLocal<Object[]> thPreviousSQL = ThreadLocals.create();
    private static final Class<?> kdconnectionCls;

    static {
        // Both gauges read the timer's Mean and Max through JMX, using the timer's registered
        // name, and report 0 when the attribute is absent.
        MetricSystem.gauge("kd.metrics.sql.execute.mean", () -> {
            Gauger<Object> metricsObj = new Gauger<>();
            metricsObj.setValueSupplier(() -> {
                Object mean = JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute,type=timers", "Mean");
                return null == mean ? 0 : mean;
            });
            return metricsObj;
        });
        MetricSystem.gauge("kd.metrics.sql.execute.max", () -> {
            Gauger<Object> metricsObj = new Gauger<>();
            metricsObj.setValueSupplier(() -> {
                Object max = JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute,type=timers", "Max");
                return null == max ? 0 : max;
            });
            return metricsObj;
        });
        try {
            // Resolved once at class load. If this fails, class initialization fails and every
            // call into JdbcTrace fails with it.
            kdconnectionCls = Class.forName("kd.bos.ksql.shell.KDConnection");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static void executeBefore(String sql, String method) {
        TimeoutHandleFactory.get().handleTimeout();
        TraceSpan traceSpan = Tracer.create("jdbc", method, true);
        ShardingStats shardingSql = ShardingStats.get();
        if (shardingSql != null) {
            traceSpan.addTag("originalSQL", shardingSql.getOriginalSQL(), false);
            traceSpan.addTag("shardingCount", shardingSql.getShardingCount() + "", false);
        }
        traceSpan.addTag("sql", SQLHintUtils.getSQLHints() + sql, false);
        // 设置MemSpan
        MemSpanTrace memSpan = MemSpanTrace.create("jdbc", method);
        if (shardingSql != null) {
            memSpan.addTag("originalSQL", shardingSql.getOriginalSQL());
            memSpan.addTag("shardingCount", shardingSql.getShardingCount() + "");
        }
        memSpan.addTag("sql", SQLHintUtils.getSQLHints() + sql);

        // The timer starts after both spans are built and tagged. Its context is stored
        // thread-locally for executeAfter to stop.
        Timer.Context context = timer.time();
        ThreadTruck.put(contextKey, context);

    }


    public static void executeAfter(String sql, Throwable error, Connection con) {
        //明细耗时日志
        MemSpanTrace span = MemSpanTrace.getCurrent();
        if (span != null) {
            span.close();
        }
        try {

            KDConnection kdConnection;
            if (con instanceof KDConnection) {
                kdConnection = (KDConnection) con;
            } else {
                // Any exception from here to the end of the block is logged once at the bottom and
                // skips every remaining step.
                kdConnection = (KDConnection) con.unwrap(kdconnectionCls);
            }
            if (sql != null) {
                // This runs while the trace span is still open, because outputSlowLogger reads its
                // cost from the current span.
                outputSlowLogger(kdConnection, sql);
            }
            setComponentTag(kdConnection);
            if (error != null) {
                Tracer.addTag("exception", error.getMessage(), true);
            }
            TraceSpan traceSpan = TraceSpanImpl.getCurrent();
            if (traceSpan != null) {
                traceSpan.close();
            }
            Timer.Context context = (Timer.Context) ThreadTruck.get(contextKey);
            if (null != context) {
                long elapse = context.stop();
                // Each elapsed value marks at most one meter: the highest threshold it strictly
                // exceeds. For example, 12000000000 skips the 60 and 30 checks and marks only
                // second10. Exactly 1000000000 marks none.
                if (elapse > 60000000000L) {
                    second60.mark();
                } else if (elapse > 30000000000L) {
                    second30.mark();
                } else if (elapse > 10000000000L) {
                    second10.mark();
                } else if (elapse > 5000000000L) {
                    second5.mark();
                } else if (elapse > 1000000000L) {
                    second1.mark();
                }
            }
        } catch (Exception e) {
            logger.warn("JdbcTrace.executeAfter error:" + e);
        }

    }

    /**
     * The SQL counts as the same only when the thread's previous record has this exact connection
     * and identical text. preSQL is filled whenever the connection matches, so a different
     * connection reports PreviousSQL as NONE.
     */
    private static void outputSlowLogger(Connection con, String sql) {
        boolean same = false;
        String preSQL = null;
        Object[] pres = thPreviousSQL.get();
        if (pres != null) {
            //必须是同一个Connection
            if (con == pres[1]) {
                preSQL = (String) pres[0];
                if (sql.equals(preSQL)) {
                    same = true;
                }
            }
        }
        // Only a different statement replaces the stored pair, so repeats keep the original
        // record.
        if (!same) {
            thPreviousSQL.set(new Object[] {sql, con});
        }

        int cost = 0;
        TraceSpan span = TraceSpanImpl.getCurrent();
        if (span != null) {
            cost = span.getCost();
        }

        boolean force = cost > SlowConfig.getSlowTime("jdbc");

        if (!force) {
            // Read on every call. After trimming and lowercasing, a non-empty key forces the slow
            // log for any SQL that contains it, compared case-insensitively.
            String filterSqlKey = System.getProperty("trace.sql.outstack.key");
            if (filterSqlKey != null) {
                filterSqlKey = filterSqlKey.trim().toLowerCase();
                if (filterSqlKey.length() > 0 && sql.toLowerCase().indexOf(filterSqlKey) != -1)
                    force = true;
            }
        }

        Tracer.addTag("sql", sql, force);
        outStack(force, sql, preSQL, cost, same);
    }

    private static void outStack(boolean force, String sql, String preSQL, int cost, boolean same) {
        if (force) {
            StringWriter stack = new StringWriter();
            // The exception is created only to capture the current call stack for the log. It is
            // never thrown.
            new Exception("Slow SQL trace").printStackTrace(new PrintWriter(stack));
            // Defaults to 4096. Longer SQL keeps max minus 3 characters plus "...". For example, a
            // 5000-character statement becomes 4093 characters plus "...", which totals 4096.
            int sqlMaxLength = Integer.parseInt(System.getProperty("trace.sql.slowlogger.max_length", "4096"));
            if (sql.length() > sqlMaxLength) {
                sql = sql.substring(0, sqlMaxLength - 3) + "...";
            }
            StringBuilder builder = new StringBuilder("SlowLogger-JDBC: sql cost ");
            builder.append(cost)
                   .append("ms,time is:")
                   .append(dateTimeFormatter.format(LocalDateTime.now()))
                   .append(",\r\nSQL: ")
                   .append(sql);
            // The PreviousSQL line is omitted when the statement repeats the previous one.
            if (!same) {
                builder.append("\r\nPreviousSQL: ").append(preSQL == null ? "NONE" : preSQL);
            }

            builder.append("\r\n").append(stack);
            // This goes through the level-selected SLF4J overload, not the pluggable instance.
            SlowLogger.log(builder.toString(), "SlowLogger", cost);
            SlowLogger.count("JDBC");
        }
    }

    private static void setComponentTag(Connection con) {
        try {
            // The cast assumes the caller already resolved a KDConnection. Any failure here is
            // logged and swallowed, so executeAfter continues.
            if (GovernConfigs.getTopologyEnable()) {
                KDConnection kdConnection = (KDConnection) con;
                String dbType = DbType.getName(kdConnection.getDbType());
                String ipAndPort = getIpFromUrl(kdConnection.traceInfo().originalUrl);
                TopologyTagInject.setCompentTag(Tracer.getCurrentSpan().getInnerSpan(), ipAndPort, dbType, "db");
            }
        } catch (Exception e) {
            logger.warn("JdbcTrace.setComponentTag error:" + e, e);
        }
    }

    private static String getIpFromUrl(String url) {
        // A blank URL yields a null address for the topology tag.
        if (StringUtils.isBlank(url)) {
            return null;
        }
        String parseUrl = urlMap.get(url);
        if (null != parseUrl) {
            return parseUrl;
        }
        Matcher m = PATTERN_DB_URL.matcher(url);
        if (m.find()) {
            parseUrl = m.group().replace("@", "").replace("/", "").replace("|", "");
            urlMap.put(url, parseUrl);
            return parseUrl;
        } else {
            // URLs that do not match are cached as themselves, so later lookups skip the regex.
            urlMap.put(url, url);
            return url;
        }
    }

}
