/*
 * Sends SQL through the JDBC instrument to an in-memory H2 database behind a local TCP server and
 * checks what the instrument produces: spans with SQL, sharding and component tags, the execute
 * timer, slow-SQL logs with the previous statement, a trace id hint in front of the SQL, and
 * request timeouts. All tests share one server and one wrapped connection, opened once for the
 * class. Behaviour is switched through system properties and ThreadTruck entries, and tearDown
 * resets both after each test so no setting leaks into the next.
 */
package kd.bos.trace.instrument.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

import kd.bos.TestSupport;
import kd.bos.exception.KDException;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.metric.MetricSystem;
import kd.bos.mservice.timeout.AutomaticTimeoutHandleImpl;
import kd.bos.mservice.timeout.ManualTimeoutHandleImpl;
import kd.bos.thread.ShardingStats;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JmxUtils;

import org.h2.tools.Server;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL through the JDBC instrument on an in-memory H2 database served over TCP on this machine.
 */
public class JdbcTraceTest {

    private static Server server;

    private static KDConnection connection;

    @BeforeClass
    public static void open() throws Exception {
        // Port 0 lets the system choose a free port, read back with getPort to build the URL;
        // -ifNotExists lets the remote client create the mem:trace database.
        server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        connection = JdbcInstrument.wrap(DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:trace"));
        // Maps an SQL alias sleep to Thread.sleep so a statement can be made to take a known time,
        // as with call sleep(1100).
        connection.createStatement().execute("create alias sleep for \"java.lang.Thread.sleep\"");
    }

    @AfterClass
    public static void close() throws Exception {
        connection.close();
        server.stop();
    }

    @After
    public void tearDown() {
        for (String key : new String[]{"trace.enable", "trace.topology.enable", "trace.slow.time.jdbc", "trace.sql.outstack.key"}) {
            System.clearProperty(key);
        }
        // Overwriting with null keeps a trace id or sharding stats set by one test away from the
        // next.
        ThreadTruck.put("rcinfo", null);
        ThreadTruck.put(ShardingStats.THREAD_KEY, null);
    }

    /**
     * Runs a one-column query and returns the first row's value; here it reads back the statement
     * text H2 reports for the current session.
     */
    private static String executingStatement(String sql) throws SQLException {
        try (ResultSet rs = connection.prepareStatement(sql).executeQuery()) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    public void sqlIsTracedTimedAndTagged() throws Exception {
        System.setProperty("trace.enable", "true");
        System.setProperty("trace.topology.enable", "true");
        // The sharding stats on the thread appear as originalSQL and shardingCount tags next to
        // the SQL actually run.
        ThreadTruck.put(ShardingStats.THREAD_KEY, new ShardingStats("select * from t_order", 2));
        long count = MetricSystem.timer("kd.metrics.sql.execute").getCount();
        String log = TestSupport.log(() -> connection.createStatement().execute("select 1"));
        assertTrue(log, log.contains("type=jdbc, name=execute"));
        assertTrue(log, log.contains("originalSQL=select * from t_order, shardingCount=2, sql=select 1"));
        assertTrue(log, log.contains("component.address=localhost:" + server.getPort() + ", component.name=H2, component.type=db"));
        assertEquals(count + 1, MetricSystem.timer("kd.metrics.sql.execute").getCount());
        // With no slow threshold property set, the quick select must not reach the slow log.
        assertFalse(log, log.contains("SlowLogger-JDBC"));

        log = TestSupport.log(() -> {
            try {
                connection.createStatement().executeQuery("select * from t_missing");
                fail();
            } catch (SQLException expected) {
            }
        });
        assertTrue(log, log.contains("exception=Table \"T_MISSING\" not found"));
    }

    @Test
    public void slowSqlIsLoggedCountedAndMetered() throws Exception {
        System.setProperty("trace.slow.time.jdbc", "1000");
        double slowCount = TestSupport.total("b_slow_logger_jdbc_total");
        long slow1second = MetricSystem.meter("kd.metrics.sql.execute.slow1second").getCount();
        // Run first so it becomes the PreviousSQL in the slow log of the next statement.
        connection.createStatement().execute("select 2");
        // Sleeping 1100 ms passes the 1000 ms threshold set above, so the call is slow-logged,
        // counted under JDBC, marked in the slow1second meter, and lifts the max gauge read
        // through JMX to at least 1100.
        String log = TestSupport.log(() -> connection.prepareStatement("call sleep(1100)").execute());
        assertTrue(log, log.contains("SlowLogger-JDBC: sql cost "));
        assertTrue(log, log.contains("SQL: call sleep(1100)\r\nPreviousSQL: select 2\r\njava.lang.Exception: Slow SQL trace"));
        assertEquals(slowCount + 1, TestSupport.total("b_slow_logger_jdbc_total"), 0);
        assertEquals(slow1second + 1, MetricSystem.meter("kd.metrics.sql.execute.slow1second").getCount());
        Number max = (Number) JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute.max,type=gauges", "Value");
        assertTrue("max " + max, max.doubleValue() >= 1100);
    }

    @Test
    public void keywordForcesSlowLogAndRepeatLeavesOutPreviousSQL() throws Exception {
        // The keyword is padded and upper case while the SQL is lower case, so matching trims it
        // and ignores case; SQL containing it is slow-logged however fast it runs.
        System.setProperty("trace.sql.outstack.key", " T_KEYWORD ");
        Statement statement = connection.createStatement();
        statement.execute("create table if not exists t_keyword(id int)");
        String log = TestSupport.log(() -> statement.execute("select count(*) from t_keyword"));
        assertTrue(log, log.contains("PreviousSQL: create table if not exists t_keyword(id int)"));
        // The same SQL again is still logged for the keyword, but PreviousSQL is left out when the
        // previous statement equals the current one.
        log = TestSupport.log(() -> statement.execute("select count(*) from t_keyword"));
        assertTrue(log, log.contains("SlowLogger-JDBC"));
        assertFalse(log, log.contains("PreviousSQL: "));
    }

    @Test
    public void databaseReceivesTraceIdHint() throws Exception {
        String sql = "select executing_statement from information_schema.sessions where session_id = session_id()";
        ThreadTruck.put("rcinfo", Collections.singletonMap("traceId", "1a2b3c"));
        // H2 shows the statement cut by the length of its leading comments, so only the start is compared.
        assertTrue(executingStatement(sql).startsWith("/*+1a2b3c*/select executing_statement"));
        assertTrue(executingStatement("/*dialect*//*dialect*/" + sql).startsWith("/*dialect*//*+1a2b3c*/select executing_statement"));

        // An id with a non-hex character gets no hint, so the statement reaches H2 unchanged.
        ThreadTruck.put("rcinfo", Collections.singletonMap("traceId", "1a2b-3c"));
        assertTrue(executingStatement(sql).startsWith("select executing_statement"));
    }

    @Test
    public void requestTimeoutStopsSqlWhenSwitchedOn() throws Exception {
        // Outside a request span and with the switch off, the factory hands out the manual handle.
        assertTrue(TimeoutHandleFactory.get() instanceof ManualTimeoutHandleImpl);
        ConfigurationUtil.setProperty("web.request.timeout.enable", "true");
        System.setProperty("web.request.timeout.millisecond", "50");
        // With the switch on, a 50 ms limit and an open WebRequest span, the factory returns the
        // automatic handle instead.
        TraceSpan request = Tracer.create("WebRequest", "/slow", true);
        try {
            assertTrue(TimeoutHandleFactory.get() instanceof AutomaticTimeoutHandleImpl);
            connection.createStatement().execute("select 3");
            // Sleeping 100 ms carries the request past its 50 ms limit, so select 3 runs but
            // select 4 fails with a request timeout KDException.
            Thread.sleep(100);
            connection.createStatement().execute("select 4");
            fail();
        } catch (KDException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("request timeout: cost "));
        } finally {
            // Closing the span and resetting both settings brings back the manual handle, checked
            // after the block.
            request.close();
            ConfigurationUtil.setProperty("web.request.timeout.enable", "false");
            System.clearProperty("web.request.timeout.millisecond");
        }
        assertTrue(TimeoutHandleFactory.get() instanceof ManualTimeoutHandleImpl);
    }
}
