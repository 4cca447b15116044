// Stand-in for the platform's KDException: the message is the error code's pattern filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args), cause);
    }

    public KDException(String message) {
        super(message);
    }
}
