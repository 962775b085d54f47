/*
 * Numbers the database kinds and names them; JdbcInstrument picks one by URL prefix.
 */
package kd.bos.ksql;

public final class DbType {

    public static final int Unknown = 0;

    public static final int H2 = 1;

    public static final int PostgreSQL = 2;

    public static final int MySQL = 3;

    private DbType() {
    }

    /**
     * Example: getName(3) gives "MySQL"; 0 or any unlisted number gives "Unknown".
     */
    public static String getName(int dbType) {
        switch (dbType) {
            case H2:
                return "H2";
            case PostgreSQL:
                return "PostgreSQL";
            case MySQL:
                return "MySQL";
            default:
                return "Unknown";
        }
    }
}
