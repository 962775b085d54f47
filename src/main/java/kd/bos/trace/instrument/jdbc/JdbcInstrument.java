/*
 * Answers getDbType and traceInfo itself, gives prepareStatement and prepareCall the SQL rewritten
 * by SQLTraceId.wrapWithTraceId, and wraps each statement it creates in a second proxy. That proxy
 * puts JdbcTrace.executeBefore and executeAfter around each method whose name starts with execute.
 * Other calls reach the driver object unchanged.
 */
package kd.bos.trace.instrument.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDConnection;

/**
 * JDBC 埋点：把驱动的连接包装为 KDConnection，SQL 带上 traceId 提示，每次执行都经过 JdbcTrace
 */
public final class JdbcInstrument {

    private JdbcInstrument() {
    }

    public static KDConnection wrap(Connection connection) throws SQLException {
        // The URL is read once here; dbType and traceInfo stay fixed for the life of the proxy.
        String url = connection.getMetaData().getURL();
        KDConnection.TraceInfo traceInfo = new KDConnection.TraceInfo(url);
        // Example: "jdbc:h2:mem:example" gives DbType.H2; a URL that matches no prefix gives
        // DbType.Unknown.
        int dbType = url.startsWith("jdbc:h2:") ? DbType.H2
                : url.startsWith("jdbc:postgresql:") ? DbType.PostgreSQL
                : url.startsWith("jdbc:mysql:") ? DbType.MySQL : DbType.Unknown;
        return proxy(KDConnection.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getDbType":
                    return dbType;
                case "traceInfo":
                    return traceInfo;
                case "createStatement":
                    // A plain statement has no SQL yet, so null is passed; its execute calls
                    // supply the SQL.
                    return statement(Statement.class, (Statement) invoke(connection, method, args), null, (KDConnection) proxy);
                case "prepareStatement":
                case "prepareCall":
                    String sql = (String) args[0];
                    // The driver receives the rewritten text, while the statement proxy traces the
                    // original sql.
                    args[0] = SQLTraceId.wrapWithTraceId(sql);
                    // Proxying as CallableStatement keeps a cast to CallableStatement working on
                    // prepareCall results.
                    Class<? extends Statement> type = method.getName().equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
                    return statement(type, (Statement) invoke(connection, method, args), sql, (KDConnection) proxy);
                default:
                    // This includes close, so try-with-resources on the wrapper closes the driver
                    // connection.
                    return invoke(connection, method, args);
            }
        });
    }

    /**
     * Each execute runs between JdbcTrace.executeBefore and executeAfter; SQL given to it gets the
     * trace id hint.
     */
    private static <T extends Statement> T statement(Class<T> type, Statement statement, String preparedSql, KDConnection connection) {
        return proxy(type, (proxy, method, args) -> {
            if (!method.getName().startsWith("execute")) {
                return invoke(statement, method, args);
            }
            String sql = preparedSql;
            // Statement.execute(sql) passes the SQL here. PreparedStatement.execute() and
            // executeBatch() have no String argument, so the SQL from prepare, or null, is traced.
            if (args != null && args.length > 0 && args[0] instanceof String) {
                sql = (String) args[0];
                args[0] = SQLTraceId.wrapWithTraceId(sql);
            }
            JdbcTrace.executeBefore(sql, method.getName());
            Throwable error = null;
            try {
                return invoke(statement, method, args);
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                // Runs on success with error null, and on failure with the driver's exception.
                JdbcTrace.executeAfter(sql, error, connection);
            }
        });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers see the driver's SQLException; a checked
            // InvocationTargetException leaving the handler would reach them as
            // UndeclaredThrowableException.
            throw e.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(JdbcInstrument.class.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
