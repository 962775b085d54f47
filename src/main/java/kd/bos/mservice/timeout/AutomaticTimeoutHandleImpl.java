/*
 * Compares the current trace span's elapsed time with a configured limit, and throws a KDException
 * when the span runs over it.
 */
package kd.bos.mservice.timeout;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.timeout.TimeoutHandle;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

/**
 * 请求超时自动处理：当前链路已超过时间限制时中断
 */
public class AutomaticTimeoutHandleImpl implements TimeoutHandle {

    @Override
    public void handleTimeout() {
        TraceSpan span = Tracer.getCurrentSpan();
        // Read on each call, default 60000 ms. Example: a cost of 61000 throws "request timeout:
        // cost 61000ms, limit 60000ms"; a cost of exactly 60000 passes.
        int limit = ConfigurationUtil.getInteger("web.request.timeout.millisecond", 60000);
        if (span != null && span.getCost() > limit) {
            // getCost is read again for the message, so an open span may show a slightly larger
            // cost than the one compared.
            throw new KDException(BosErrorCode.govRequestTimeout, "cost " + span.getCost() + "ms, limit " + limit + "ms");
        }
    }
}
