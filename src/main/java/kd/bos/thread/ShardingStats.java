/*
 * Fixed record of one sharded SQL and its shard count, read from this thread's ThreadTruck under
 * THREAD_KEY.
 */
package kd.bos.thread;

/**
 * 分片执行统计，由分片层放入当前线程
 */
public class ShardingStats {

    public static final String THREAD_KEY = "sharding.stats";

    private final String originalSQL;

    private final int shardingCount;

    public ShardingStats(String originalSQL, int shardingCount) {
        this.originalSQL = originalSQL;
        this.shardingCount = shardingCount;
    }

    public static ShardingStats get() {
        // Null when nothing is stored under the key; a value of another type there raises
        // ClassCastException.
        return (ShardingStats) ThreadTruck.get(THREAD_KEY);
    }

    public String getOriginalSQL() {
        return originalSQL;
    }

    public int getShardingCount() {
        return shardingCount;
    }
}
