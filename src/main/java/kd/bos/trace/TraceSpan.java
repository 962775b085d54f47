package kd.bos.trace;

import java.util.Map;

public interface TraceSpan {

    void addTag(String key, String value, boolean force);

    /**
     * 耗时（毫秒），关闭后固定
     */
    int getCost();

    void close();

    /**
     * The record that reporting reads: the span's tags.
     */
    Map<String, String> getInnerSpan();
}
