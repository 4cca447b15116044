// Stand-in for the platform's BosErrorCode: the codes the project names.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode downloadFailed = new ErrorCode("downloadFailed", "%s");
    public static final ErrorCode sQL = new ErrorCode("sQL", "%s");
}
