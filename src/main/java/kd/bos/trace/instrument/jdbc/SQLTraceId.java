/*
 * Prefixes SQL with comment hints: the wrap hints from SQLHintUtils, plus the current request's
 * trace id when the db.sql.withTraceId system property is true. A leading dialect marker is kept
 * in front of all hints.
 */
package kd.bos.trace.instrument.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.thread.ThreadTruck;
import kd.bos.util.hint.SQLHintUtils;

final class SQLTraceId {

    private static final String dialect_prefix = "/*dialect*/";

    private static final int dialectPrefixLength = dialect_prefix.length();

    /**
     * A trace id is accepted only if it is 1 to 16 ASCII letters or digits.
     */
    private static final Pattern tracePattern = Pattern.compile("[a-zA-Z0-9]{1,16}");

    /**
     * Boolean.getBoolean reads the system property once, at class load.
     */
    private static final boolean appendTraceId = Boolean.getBoolean("db.sql.withTraceId");

    static String wrapWithTraceId(String sql) {
        List<String> hints = new ArrayList<>(2);
        String wrapQingHint = SQLHintUtils.getWrapSQLHints();
        hints.add(wrapQingHint);
        if (isAppendTraceId()) {
            String traceId = getTraceId();
            if (traceId != null && traceId.isEmpty() == false) {
                // An id that fails the pattern is left out of the SQL text.
                if (tracePattern.matcher(traceId).matches()) {
                    hints.add("/*+" + traceId + "*/");
                }
            }
        }
        return wrapWithHints(sql, hints);
    }

    static boolean isAppendTraceId() {
        return appendTraceId;
    }

    static String wrapWithHints(String sql, List<String> hints) {
        if (hints == null)
            return sql;

        // Null and empty hints are dropped. If none remain, the SQL is returned untouched, not
        // even trimmed.
        hints = hints.stream()
                     .filter(h -> Objects.nonNull(h) && h.isEmpty() == false)
                     .collect(Collectors.toList());
        if (hints.isEmpty())
            return sql;

        boolean isDialect = false;
        sql = sql.trim();
        if (sql.startsWith(SQLTraceId.dialect_prefix)) {
            isDialect = true;
            sql = sql.substring(SQLTraceId.dialectPrefixLength);
            while (sql.startsWith(SQLTraceId.dialect_prefix)) {
                sql = sql.substring(SQLTraceId.dialectPrefixLength);
            }
        }

        String dialectPrefix = isDialect ? SQLTraceId.dialect_prefix : "";
        return dialectPrefix + String.join("", hints) + sql;
    }

    static String getTraceId() {
        @SuppressWarnings("unchecked")
        Map<String, String> rcinfo = (Map<String, String>)ThreadTruck.get("rcinfo");
        if (rcinfo == null)
            return null;
        return rcinfo.get("traceId");
    }

}
