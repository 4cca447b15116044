// Stand-in for the script SDK's EnginePoolNotReadyException: no engine is ready yet. The stand-in's engine always is.
package kd.sdk.kingscript.exception;

public class EnginePoolNotReadyException extends RuntimeException {
}
