// Stand-in for the script SDK's ScriptException: the script engine could not do what was asked.
package kd.sdk.kingscript.exception;

public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }
}
