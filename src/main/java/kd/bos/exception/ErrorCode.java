/*
 * Holds one fixed message pattern, which KDException fills with arguments.
 */
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
