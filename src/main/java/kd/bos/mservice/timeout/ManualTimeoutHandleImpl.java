/*
 * Timeout handle whose check returns at once, whatever the span's cost.
 */
package kd.bos.mservice.timeout;

import kd.bos.govern.timeout.TimeoutHandle;

public class ManualTimeoutHandleImpl implements TimeoutHandle {

    @Override
    public void handleTimeout() {
        // 自动超时处理关闭：不做检查，由业务自行处理
    }
}
