/*
 * Holds shared error codes. The timeout pattern takes one argument, {0}.
 */
package kd.bos.exception;

public final class BosErrorCode {

    /**
     * 请求运行超过了时间限制
     */
    public static final ErrorCode govRequestTimeout = new ErrorCode("request timeout: {0}");

    private BosErrorCode() {
    }
}
