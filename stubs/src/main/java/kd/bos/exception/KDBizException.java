// Stand-in for the platform's KDBizException.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(BosErrorCode.bOS, message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
