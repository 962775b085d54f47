/*
 * A JDBC Connection that also reports its database kind and the URL captured when JdbcInstrument
 * wrapped it.
 */
package kd.bos.ksql.shell;

import java.sql.Connection;

public interface KDConnection extends Connection {

    int getDbType();

    TraceInfo traceInfo();

    class TraceInfo {

        /**
         * 打开连接时使用的URL
         */
        public final String originalUrl;

        public TraceInfo(String originalUrl) {
            this.originalUrl = originalUrl;
        }
    }
}
