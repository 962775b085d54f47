/*
 * Hook called to check, or act on, a request's time limit.
 */
package kd.bos.govern.timeout;

public interface TimeoutHandle {

    void handleTimeout();
}
