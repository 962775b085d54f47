package kd.bos.util.hint;

import kd.bos.thread.ThreadTruck;

/**
 * SQL hints of the current thread, placed in ThreadTruck under the keys below.
 */
public final class SQLHintUtils {

    /**
     * Hint text shown before the SQL in the trace tag.
     */
    public static final String SQL_HINTS_KEY = "sql.hints";

    /**
     * Hint text put in front of the SQL sent to the database.
     */
    public static final String WRAP_SQL_HINTS_KEY = "sql.wrap.hints";

    private SQLHintUtils() {
    }

    public static String getSQLHints() {
        return get(SQL_HINTS_KEY);
    }

    public static String getWrapSQLHints() {
        return get(WRAP_SQL_HINTS_KEY);
    }

    private static String get(String key) {
        Object hints = ThreadTruck.get(key);
        return hints == null ? "" : hints.toString();
    }
}
