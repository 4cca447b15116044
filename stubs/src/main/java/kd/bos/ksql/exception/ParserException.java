// Stand-in for the platform's KSQL ParserException.
package kd.bos.ksql.exception;

public class ParserException extends RuntimeException {
    public ParserException(String message) {
        super(message);
    }
}
